// Stand-in for the sfntly font library: the Unicode subtable of a font's cmap table, which Apache FontBox picks
// (TrueTypeFont.getUnicodeCmapLookup: full Unicode before the BMP one).
package com.google.typography.font.sfntly.table.core;

import com.google.typography.font.sfntly.data.c;

import org.apache.fontbox.ttf.CmapLookup;

import java.io.IOException;

public class j {
    /** The cmap of the font that the reader reads; null when the font has no cmap. */
    public static CMap b(c in) throws IOException {
        CmapLookup lookup = in.font().trueTypeFont().getUnicodeCmapLookup(false);
        return lookup != null ? new CMap(lookup) : null;
    }
}
