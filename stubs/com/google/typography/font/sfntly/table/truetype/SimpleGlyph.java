// Stand-in for the sfntly font library: a glyph drawn by its own contours.
package com.google.typography.font.sfntly.table.truetype;

public class SimpleGlyph extends Glyph {
    SimpleGlyph(byte[] data) {
        super(data);
    }

    /** A copy without hinting instructions. */
    public byte[] withoutInstructions() {
        int contours = (short) u16(0);
        int lengthOffset = 10 + 2 * contours;
        if (lengthOffset + 2 > data.length)
            return data;
        int instructions = u16(lengthOffset);
        byte[] copy = new byte[data.length - instructions];
        System.arraycopy(data, 0, copy, 0, lengthOffset);
        copy[lengthOffset] = 0;
        copy[lengthOffset + 1] = 0;
        System.arraycopy(data, lengthOffset + 2 + instructions, copy, lengthOffset + 2, data.length - lengthOffset - 2 - instructions);
        return copy;
    }
}
