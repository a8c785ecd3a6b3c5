// Stand-in for the sfntly font library: one glyph of the glyf table, as Apache FontBox reads it (GlyphData).
package com.google.typography.font.sfntly.table.truetype;

import org.apache.fontbox.ttf.GlyphData;

public class Glyph {
    public enum GlyphType {
        Simple, Composite
    }

    protected final GlyphData data;

    Glyph(GlyphData data) {
        this.data = data;
    }

    public GlyphType glyphType() {
        return GlyphType.Simple;
    }
}
