// Stand-in for the sfntly font library: a cmap subtable (format 4 or 12) mapping characters to glyphs.
package com.google.typography.font.sfntly.table.core;

public class CMap {
    private final int format;
    private final byte[] data;

    CMap(int format, byte[] data) {
        this.format = format;
        this.data = data;
    }

    private int u16(int offset) {
        return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
    }

    private long u32(int offset) {
        return ((long) u16(offset) << 16) | u16(offset + 2);
    }

    /** The glyph of a character, 0 when the font has none. */
    public int glyphId(int character) {
        if (format == 12) {
            long groups = u32(12);
            for (int i = 0; i < groups; i++) {
                int group = 16 + 12 * i;
                long start = u32(group);
                long end = u32(group + 4);
                if (character >= start && character <= end)
                    return (int) (u32(group + 8) + character - start);
            }
            return 0;
        }
        if (format != 4 || character > 0xffff)
            return 0;
        int segments = u16(6) / 2;
        int endCodes = 14;
        int startCodes = endCodes + 2 * segments + 2;
        int deltas = startCodes + 2 * segments;
        int rangeOffsets = deltas + 2 * segments;
        for (int i = 0; i < segments; i++) {
            int end = u16(endCodes + 2 * i);
            if (character > end)
                continue;
            int start = u16(startCodes + 2 * i);
            if (character < start)
                return 0;
            int delta = u16(deltas + 2 * i);
            int rangeOffset = u16(rangeOffsets + 2 * i);
            if (rangeOffset == 0)
                return (character + delta) & 0xffff;
            int glyphOffset = rangeOffsets + 2 * i + rangeOffset + 2 * (character - start);
            if (glyphOffset + 1 >= data.length)
                return 0;
            int glyph = u16(glyphOffset);
            return glyph == 0 ? 0 : (glyph + delta) & 0xffff;
        }
        return 0;
    }
}
