// Stand-in for the sfntly font library: the hmtx table (it needs hhea's numberOfHMetrics).
package com.google.typography.font.sfntly.table.core;

import com.google.typography.font.sfntly.Tag;
import com.google.typography.font.sfntly.table.g;

public class HorizontalMetricsTable extends g {
    private final int numberOfHMetrics;

    public HorizontalMetricsTable(byte[] data, int numberOfHMetrics) {
        super(Tag.hmtx, data);
        this.numberOfHMetrics = Math.max(1, numberOfHMetrics);
    }

    /** Glyphs after the last metric share its advance. */
    public int advanceWidth(int glyphId) {
        return u16(4 * Math.min(glyphId, numberOfHMetrics - 1));
    }

    public int leftSideBearing(int glyphId) {
        if (glyphId < numberOfHMetrics)
            return s16(4 * glyphId + 2);
        return s16(4 * numberOfHMetrics + 2 * (glyphId - numberOfHMetrics));
    }
}
