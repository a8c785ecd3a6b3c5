/*
 * A one-byte singleton token for an omitted argument; it renders as empty text, so the function's
 * separators alone show the gap.
 */
package org.apache.poi.hssf.record.formula;

/**
 * An argument left out of a function call, as in IF(A1,,2).
 */
public final class MissingArgPtg extends as {

    public static final byte sid = 0x16;
    /**
     * Every formula shares this instance, and the reader returns it instead of creating a new one;
     * it holds no state.
     */
    public static final MissingArgPtg instance = new MissingArgPtg();

    private MissingArgPtg() {
    }

    @Override
    public boolean isBaseToken() {
        return true;
    }

    @Override
    public int getSize() {
        return 1;
    }

    @Override
    public void writeBytes(byte[] array, int offset) {
        array[offset] = sid;
    }

    @Override
    public String toFormulaString() {
        return "";
    }

    @Override
    public byte getDefaultOperandClass() {
        return CLASS_VALUE;
    }
}
