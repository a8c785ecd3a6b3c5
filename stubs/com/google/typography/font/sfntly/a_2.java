// Stand-in for the sfntly font library: table tags under the names this build's font code uses (tables read, and tables a subset leaves out).
package com.google.typography.font.sfntly;

public final class a_2 {
    public static final int rW = Tag.cmap;
    public static final int rX = Tag.head;
    public static final int sb = Tag.OS_2;
    // layout, kerning and device tables, which an embedded subset does not need
    public static final int sn = Tag.intValue("GDEF");
    public static final int so = Tag.intValue("GPOS");
    public static final int sp = Tag.intValue("GSUB");
    public static final int su = Tag.intValue("kern");
    public static final int st = Tag.intValue("hdmx");
    public static final int sz = Tag.intValue("vmtx");
    public static final int sx = Tag.intValue("VDMX");
    public static final int sv = Tag.intValue("LTSH");
    public static final int sr = Tag.intValue("DSIG");
    public static final int sD = Tag.intValue("vhea");
    // hinting tables
    public static final int se = Tag.fpgm;
    public static final int sh = Tag.prep;
    public static final int sd = Tag.cvt;

    public static int g(byte[] tag) {
        return Tag.intValue(tag);
    }
}
