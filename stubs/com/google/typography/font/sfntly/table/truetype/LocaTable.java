// Stand-in for the sfntly font library: the loca table, as Apache FontBox reads it (IndexToLocationTable).
package com.google.typography.font.sfntly.table.truetype;

import com.google.typography.font.sfntly.Tag;
import com.google.typography.font.sfntly.table.g;

import org.apache.fontbox.ttf.IndexToLocationTable;

public class LocaTable extends g {
    private final long[] offsets;

    public LocaTable(IndexToLocationTable loca) {
        super(Tag.loca);
        this.offsets = loca.getOffsets();
    }

    public int glyphOffset(int glyphId) {
        return glyphId < 0 || glyphId + 1 >= offsets.length ? 0 : (int) offsets[glyphId];
    }

    public int glyphLength(int glyphId) {
        return glyphId < 0 || glyphId + 1 >= offsets.length ? 0 : (int) (offsets[glyphId + 1] - offsets[glyphId]);
    }
}
