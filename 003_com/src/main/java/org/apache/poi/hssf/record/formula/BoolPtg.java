/*
 * Reads and writes a boolean constant as two bytes, the id then 1 for TRUE or 0 for FALSE, and
 * renders it as TRUE or FALSE.
 */
package org.apache.poi.hssf.record.formula;

/**
 * A boolean constant, TRUE or FALSE.
 */
public final class BoolPtg extends as {

    public static final byte sid = 0x1D;

    private final boolean value;

    public BoolPtg(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

    @Override
    public boolean isBaseToken() {
        return true;
    }

    @Override
    public int getSize() {
        return 2;
    }

    @Override
    public void writeBytes(byte[] array, int offset) {
        // As a base token the id byte is written without an operand class added.
        array[offset] = sid;
        array[offset + 1] = (byte) (value ? 1 : 0);
    }

    @Override
    public String toFormulaString() {
        return value ? "TRUE" : "FALSE";
    }

    @Override
    public byte getDefaultOperandClass() {
        return CLASS_VALUE;
    }
}
