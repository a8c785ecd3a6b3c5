// Stand-in for the sfntly font tools: a subsetter makes a new font from some glyphs and tables of a font. This
// base one keeps the glyphs and leaves out the given tables; j hands the glyph subset on to Apache FontBox.
package com.google.typography.font.tools.subsetter;

import com.google.typography.font.sfntly.Font;
import com.google.typography.font.sfntly.FontFactory;
import com.google.typography.font.sfntly.table.core.CMapTable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class k {
    protected final Font font;
    protected final FontFactory factory;
    protected List<Integer> glyphs;
    protected List<CMapTable.c> cmaps = new ArrayList<CMapTable.c>();
    protected Set<Integer> removeTables = new HashSet<Integer>();

    public k(Font font, FontFactory factory) {
        this.font = font;
        this.factory = factory;
    }

    /** The cmaps that the callers ask for, at most count of them (j's subset has none: see there). */
    public void a(List<CMapTable.c> cmapIds, int count) {
        cmaps = new ArrayList<CMapTable.c>(cmapIds.subList(0, Math.min(count, cmapIds.size())));
    }

    /** The glyphs of the subset. */
    public void j(List<Integer> glyphIds) {
        glyphs = new ArrayList<Integer>(glyphIds);
    }

    /** The tables that the subset leaves out. */
    public void b(Set<Integer> tags) {
        removeTables = new HashSet<Integer>(tags);
    }

    /** Builds the subset. */
    public Font.Builder hf() throws IOException {
        Font.Builder builder = new Font.Builder(font);
        for (Integer tag : removeTables)
            builder.removeTableBuilder(tag);
        return builder;
    }
}
