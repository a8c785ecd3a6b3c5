// Stand-in for the sfntly font library: a cmap subtable mapping characters to glyphs, as Apache FontBox reads it
// (CmapLookup).
package com.google.typography.font.sfntly.table.core;

import org.apache.fontbox.ttf.CmapLookup;

public class CMap {
    private final CmapLookup lookup;

    CMap(CmapLookup lookup) {
        this.lookup = lookup;
    }

    /** The glyph of a character, 0 when the font has none. */
    public int glyphId(int character) {
        return lookup.getGlyphId(character);
    }
}
