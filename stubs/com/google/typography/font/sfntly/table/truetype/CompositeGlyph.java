// Stand-in for the sfntly font library: a glyph made of other glyphs, as Apache FontBox reads it
// (GlyfCompositeDescript).
package com.google.typography.font.sfntly.table.truetype;

import org.apache.fontbox.ttf.GlyfCompositeComp;
import org.apache.fontbox.ttf.GlyfCompositeDescript;
import org.apache.fontbox.ttf.GlyphData;

import java.util.List;

public class CompositeGlyph extends Glyph {
    private final List<GlyfCompositeComp> components;

    CompositeGlyph(GlyphData data) {
        super(data);
        components = ((GlyfCompositeDescript) data.getDescription()).getComponents();
    }

    @Override
    public GlyphType glyphType() {
        return GlyphType.Composite;
    }

    public int numGlyphs() {
        return components.size();
    }

    public int glyphIndex(int component) {
        return components.get(component).getGlyphIndex();
    }
}
