// Stand-in for the sfntly font library: the glyf table.
package com.google.typography.font.sfntly.table.truetype;

import com.google.typography.font.sfntly.Tag;
import com.google.typography.font.sfntly.table.g;

public class GlyphTable extends g {
    public GlyphTable(byte[] data) {
        super(Tag.glyf, data);
    }

    /** The glyph at offset; null for an empty glyph (no outline). */
    public Glyph glyph(int offset, int length) {
        if (length <= 0 || offset < 0 || offset + length > data.length)
            return null;
        byte[] bytes = new byte[length];
        System.arraycopy(data, offset, bytes, 0, length);
        return s16(offset) < 0 ? new CompositeGlyph(bytes) : new SimpleGlyph(bytes);
    }
}
