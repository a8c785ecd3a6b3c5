// Stand-in for the sfntly font library: a table directory record (tag, checksum, offset, length).
package com.google.typography.font.sfntly.table;

public class d {
    private final int tag;
    private final long checksum;
    private final int offset;
    private final int length;

    public d(int tag, long checksum, int offset, int length) {
        this.tag = tag;
        this.checksum = checksum;
        this.offset = offset;
        this.length = length;
    }

    public int tag() {
        return tag;
    }

    public long checksum() {
        return checksum;
    }

    /** offset of the table from the start of the font */
    public int ft() {
        return offset;
    }

    public int length() {
        return length;
    }
}
