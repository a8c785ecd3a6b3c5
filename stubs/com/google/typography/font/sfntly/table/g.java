// Stand-in for the sfntly font library: a font table over its bytes, with big-endian readers.
package com.google.typography.font.sfntly.table;

import com.google.typography.font.sfntly.Tag;
import com.google.typography.font.sfntly.data.h;
import com.google.typography.font.sfntly.table.core.FontHeaderTable;
import com.google.typography.font.sfntly.table.core.NameTable;
import com.google.typography.font.sfntly.table.core.OS2Table;
import com.google.typography.font.sfntly.table.core.PostScriptTable;

public class g {
    protected final int tag;
    protected final byte[] data;

    public g(int tag, byte[] data) {
        this.tag = tag;
        this.data = data;
    }

    public byte[] data() {
        return data;
    }

    protected int u8(int offset) {
        return offset < data.length ? data[offset] & 0xff : 0;
    }

    protected int u16(int offset) {
        return (u8(offset) << 8) | u8(offset + 1);
    }

    protected int s16(int offset) {
        return (short) u16(offset);
    }

    protected int s32(int offset) {
        return (u16(offset) << 16) | u16(offset + 2);
    }

    protected long u32(int offset) {
        return s32(offset) & 0xffffffffL;
    }

    /** The table of a tag that needs no other table. */
    public static g create(int tag, byte[] data) {
        if (tag == Tag.head)
            return new FontHeaderTable(data);
        if (tag == Tag.OS_2)
            return new OS2Table(data);
        if (tag == Tag.post)
            return new PostScriptTable(data);
        if (tag == Tag.name)
            return new NameTable(data);
        return new g(tag, data);
    }

    /** Builds a table from its directory record and data. */
    public static class a {
        private final d header;
        private final h data;

        private a(d header, h data) {
            this.header = header;
            this.data = data;
        }

        public static a c(d header, h data) {
            return new a(header, data);
        }

        public g ff() {
            return create(header.tag(), data.bytes());
        }
    }
}
