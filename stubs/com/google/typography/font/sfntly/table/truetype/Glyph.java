// Stand-in for the sfntly font library: one glyph of the glyf table.
package com.google.typography.font.sfntly.table.truetype;

public class Glyph {
    public enum GlyphType {
        Simple, Composite
    }

    protected final byte[] data;

    Glyph(byte[] data) {
        this.data = data;
    }

    public GlyphType glyphType() {
        return GlyphType.Simple;
    }

    public byte[] data() {
        return data;
    }

    protected int u16(int offset) {
        return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
    }
}
