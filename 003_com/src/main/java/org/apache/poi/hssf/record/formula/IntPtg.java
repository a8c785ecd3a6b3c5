/*
 * An integer constant token made of one id byte and an unsigned little-endian short; it is always
 * written without class bits.
 */
package org.apache.poi.hssf.record.formula;

import org.apache.poi.util.LittleEndian;

/**
 * A whole number constant from 0 to 65535.
 */
public final class IntPtg extends as {

    public static final byte sid = 0x1E;

    private final int value;

    public IntPtg(int value) {
        // Values outside 0..65535 cannot fit the two-byte field, so 65536 or -1 throws here;
        // callers can test isInRange first.
        if (!isInRange(value))
            throw new IllegalArgumentException("value is out of range: " + value);
        this.value = value;
    }

    public static boolean isInRange(int i) {
        return i >= 0 && i <= 0xFFFF;
    }

    public int getValue() {
        return value;
    }

    @Override
    public boolean isBaseToken() {
        return true;
    }

    @Override
    public int getSize() {
        return 3;
    }

    @Override
    public void writeBytes(byte[] array, int offset) {
        // The plain sid is written because the token is a base token and carries no class.
        array[offset] = sid;
        LittleEndian.putUShort(array, offset + 1, value);
    }

    @Override
    public String toFormulaString() {
        return String.valueOf(value);
    }

    @Override
    public byte getDefaultOperandClass() {
        return CLASS_VALUE;
    }
}
