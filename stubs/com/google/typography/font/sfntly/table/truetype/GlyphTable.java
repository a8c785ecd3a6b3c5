// Stand-in for the sfntly font library: the glyf table, as Apache FontBox reads it (GlyphTable), which gives a
// glyph by its number: the glyph at an offset is the one that loca places there.
package com.google.typography.font.sfntly.table.truetype;

import com.google.typography.font.sfntly.Tag;
import com.google.typography.font.sfntly.table.g;

import org.apache.fontbox.ttf.GlyphData;
import org.apache.fontbox.ttf.IndexToLocationTable;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;

public class GlyphTable extends g {
    private final org.apache.fontbox.ttf.GlyphTable glyf;
    private final long[] offsets;

    public GlyphTable(org.apache.fontbox.ttf.GlyphTable glyf, IndexToLocationTable loca) {
        super(Tag.glyf);
        this.glyf = glyf;
        this.offsets = loca.getOffsets();
    }

    /** The glyph at offset; null for an empty glyph (no outline). */
    public Glyph glyph(int offset, int length) {
        // loca's offsets ascend; of the glyphs at one offset only the last can have an outline
        int gid = Arrays.binarySearch(offsets, offset);
        while (gid >= 0 && gid + 1 < offsets.length && offsets[gid + 1] == offset)
            gid++;
        if (length <= 0 || gid < 0 || gid + 1 >= offsets.length || offsets[gid + 1] - offset != length)
            return null;
        try {
            GlyphData data = glyf.getGlyph(gid);
            if (data == null)
                return null;
            return data.getDescription().isComposite() ? new CompositeGlyph(data) : new Glyph(data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
