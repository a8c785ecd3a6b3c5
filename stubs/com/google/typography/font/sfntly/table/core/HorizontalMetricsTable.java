// Stand-in for the sfntly font library: the hmtx table, as Apache FontBox reads it (HorizontalMetricsTable).
package com.google.typography.font.sfntly.table.core;

import com.google.typography.font.sfntly.Tag;
import com.google.typography.font.sfntly.table.g;

public class HorizontalMetricsTable extends g {
    private final org.apache.fontbox.ttf.HorizontalMetricsTable hmtx;

    public HorizontalMetricsTable(org.apache.fontbox.ttf.HorizontalMetricsTable hmtx) {
        super(Tag.hmtx);
        this.hmtx = hmtx;
    }

    /** Glyphs after the last metric share its advance. */
    public int advanceWidth(int glyphId) {
        return hmtx.getAdvanceWidth(glyphId);
    }
}
