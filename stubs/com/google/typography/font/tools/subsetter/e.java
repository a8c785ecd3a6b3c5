// Stand-in for the sfntly font tools: removes hinting (the given tables, and the glyphs' instructions).
package com.google.typography.font.tools.subsetter;

import com.google.typography.font.sfntly.Font;
import com.google.typography.font.sfntly.FontFactory;
import com.google.typography.font.sfntly.Tag;
import com.google.typography.font.sfntly.table.truetype.CompositeGlyph;
import com.google.typography.font.sfntly.table.truetype.Glyph;
import com.google.typography.font.sfntly.table.truetype.GlyphTable;
import com.google.typography.font.sfntly.table.truetype.LocaTable;
import com.google.typography.font.sfntly.table.truetype.SimpleGlyph;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class e extends k {
    public e(Font font, FontFactory factory) {
        super(font, factory);
    }

    @Override
    protected void transform(Map<Integer, byte[]> tables) {
        LocaTable loca = (LocaTable) font.getTable(Tag.loca);
        GlyphTable glyf = (GlyphTable) font.getTable(Tag.glyf);
        if (loca == null || glyf == null)
            return;
        List<byte[]> data = new ArrayList<byte[]>();
        for (int gid = 0; gid < loca.numGlyphs(); gid++) {
            Glyph glyph = glyf.glyph(loca.glyphOffset(gid), loca.glyphLength(gid));
            if (glyph instanceof SimpleGlyph)
                data.add(((SimpleGlyph) glyph).withoutInstructions());
            else if (glyph instanceof CompositeGlyph)
                data.add(((CompositeGlyph) glyph).withoutInstructions());
            else
                data.add(null);
        }
        putGlyphs(tables, data);
    }
}
