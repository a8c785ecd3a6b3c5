// Stand-in for the sfntly font library: a glyph made of other glyphs.
package com.google.typography.font.sfntly.table.truetype;

import java.util.ArrayList;
import java.util.List;

public class CompositeGlyph extends Glyph {
    static final int ARG_1_AND_2_ARE_WORDS = 0x1;
    static final int WE_HAVE_A_SCALE = 0x8;
    static final int MORE_COMPONENTS = 0x20;
    static final int WE_HAVE_AN_X_AND_Y_SCALE = 0x40;
    static final int WE_HAVE_A_TWO_BY_TWO = 0x80;
    static final int WE_HAVE_INSTRUCTIONS = 0x100;

    /** Offsets of the components' glyph index fields. */
    private final List<Integer> indexOffsets = new ArrayList<Integer>();
    private int lastFlagsOffset;
    private int componentsEnd;

    CompositeGlyph(byte[] data) {
        super(data);
        int offset = 10;
        int flags;
        do {
            lastFlagsOffset = offset;
            flags = u16(offset);
            indexOffsets.add(offset + 2);
            offset += 4 + ((flags & ARG_1_AND_2_ARE_WORDS) != 0 ? 4 : 2);
            if ((flags & WE_HAVE_A_SCALE) != 0)
                offset += 2;
            else if ((flags & WE_HAVE_AN_X_AND_Y_SCALE) != 0)
                offset += 4;
            else if ((flags & WE_HAVE_A_TWO_BY_TWO) != 0)
                offset += 8;
        } while ((flags & MORE_COMPONENTS) != 0 && offset + 4 <= data.length);
        componentsEnd = offset;
    }

    @Override
    public GlyphType glyphType() {
        return GlyphType.Composite;
    }

    public int numGlyphs() {
        return indexOffsets.size();
    }

    public int glyphIndex(int component) {
        return u16(indexOffsets.get(component));
    }

    /** A copy whose components point at other glyph numbers. */
    public byte[] renumbered(int[] newIndexes) {
        byte[] copy = data.clone();
        for (int i = 0; i < indexOffsets.size(); i++) {
            int offset = indexOffsets.get(i);
            copy[offset] = (byte) (newIndexes[i] >> 8);
            copy[offset + 1] = (byte) newIndexes[i];
        }
        return copy;
    }

    /** A copy without the instructions at the end. */
    public byte[] withoutInstructions() {
        if ((u16(lastFlagsOffset) & WE_HAVE_INSTRUCTIONS) == 0)
            return data;
        byte[] copy = new byte[componentsEnd];
        System.arraycopy(data, 0, copy, 0, componentsEnd);
        int flags = u16(lastFlagsOffset) & ~WE_HAVE_INSTRUCTIONS;
        copy[lastFlagsOffset] = (byte) (flags >> 8);
        copy[lastFlagsOffset + 1] = (byte) flags;
        return copy;
    }
}
