// Stand-in for the sfntly font library (not on Maven Central): the four-byte table tags of an OpenType font as
// ints; Apache FontBox, which parses the fonts, names its tables by the same four letters.
package com.google.typography.font.sfntly;

import java.nio.charset.StandardCharsets;

public class Tag {
    public static final int head = intValue("head");
    public static final int hmtx = intValue("hmtx");
    public static final int name = intValue("name");
    public static final int OS_2 = intValue("OS/2");
    public static final int post = intValue("post");
    public static final int loca = intValue("loca");
    public static final int glyf = intValue("glyf");
    public static final int cmap = intValue("cmap");
    public static final int hhea = intValue("hhea");
    public static final int maxp = intValue("maxp");
    public static final int cvt = intValue("cvt ");
    public static final int fpgm = intValue("fpgm");
    public static final int prep = intValue("prep");

    public static int intValue(byte[] tag) {
        return ((tag[0] & 0xff) << 24) | ((tag[1] & 0xff) << 16) | ((tag[2] & 0xff) << 8) | (tag[3] & 0xff);
    }

    public static int intValue(String tag) {
        return intValue(tag.getBytes(StandardCharsets.US_ASCII));
    }

    /** The tag as FontBox names the table. */
    public static String stringValue(int tag) {
        return new String(new byte[] {(byte) (tag >> 24), (byte) (tag >> 16), (byte) (tag >> 8), (byte) tag},
                StandardCharsets.US_ASCII);
    }
}
