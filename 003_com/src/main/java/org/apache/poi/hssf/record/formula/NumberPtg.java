/*
 * A floating-point constant token made of one id byte and an eight-byte little-endian double.
 */
package org.apache.poi.hssf.record.formula;

import org.apache.poi.util.LittleEndian;

/**
 * A number constant.
 */
public final class NumberPtg extends as {

    public static final byte sid = 0x1F;

    private final double value;

    public NumberPtg(double value) {
        this.value = value;
    }

    public double getValue() {
        return value;
    }

    @Override
    public boolean isBaseToken() {
        return true;
    }

    @Override
    public int getSize() {
        return 9;
    }

    @Override
    public void writeBytes(byte[] array, int offset) {
        array[offset] = sid;
        LittleEndian.putDouble(array, offset + 1, value);
    }

    @Override
    public String toFormulaString() {
        // Whole values below 1e15 in magnitude print without a fraction, so 3.0 gives "3". Values
        // such as 2.5 and 1e15 go through String.valueOf(double) and give "2.5" and "1.0E15".
        if (value == Math.rint(value) && Math.abs(value) < 1e15)
            return String.valueOf((long) value);
        return String.valueOf(value);
    }

    @Override
    public byte getDefaultOperandClass() {
        return CLASS_VALUE;
    }
}
