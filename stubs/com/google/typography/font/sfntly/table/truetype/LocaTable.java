// Stand-in for the sfntly font library: the loca table (it needs head's format and maxp's glyph count).
package com.google.typography.font.sfntly.table.truetype;

import com.google.typography.font.sfntly.Tag;
import com.google.typography.font.sfntly.table.g;

public class LocaTable extends g {
    private final boolean longFormat;
    private final int numGlyphs;

    public LocaTable(byte[] data, boolean longFormat, int numGlyphs) {
        super(Tag.loca, data);
        this.longFormat = longFormat;
        this.numGlyphs = numGlyphs;
    }

    private int loca(int index) {
        return longFormat ? (int) u32(4 * index) : 2 * u16(2 * index);
    }

    public int numGlyphs() {
        return numGlyphs;
    }

    public int glyphOffset(int glyphId) {
        return glyphId < 0 || glyphId >= numGlyphs ? 0 : loca(glyphId);
    }

    public int glyphLength(int glyphId) {
        return glyphId < 0 || glyphId >= numGlyphs ? 0 : loca(glyphId + 1) - loca(glyphId);
    }
}
