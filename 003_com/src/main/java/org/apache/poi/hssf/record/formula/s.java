/*
 * Represents an error constant token as two bytes, the id 0x1C followed by the error code. One
 * shared instance exists for each standard code, valueOf maps a code back to it, and the formula
 * text comes from the evaluation error text table.
 */
package org.apache.poi.hssf.record.formula;

/**
 * An error constant, as in =#N/A.
 */
public final class s extends as {

    public static final byte sid = 0x1C;

    public static final s NULL_INTERSECTION = new s(0x00);
    public static final s DIV_ZERO = new s(0x07);
    public static final s VALUE_INVALID = new s(0x0F);
    /** #REF!, for a reference that no longer points at a cell */
    public static final s eAy = new s(0x17);
    public static final s NAME_INVALID = new s(0x1D);
    public static final s NUM_ERROR = new s(0x24);
    public static final s N_A = new s(0x2A);

    private final int errorCode;

    private s(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Any code outside the seven listed throws, rather than building a new token.
     */
    public static s valueOf(int code) {
        switch (code) {
            case 0x00: return NULL_INTERSECTION;
            case 0x07: return DIV_ZERO;
            case 0x0F: return VALUE_INVALID;
            case 0x17: return eAy;
            case 0x1D: return NAME_INVALID;
            case 0x24: return NUM_ERROR;
            case 0x2A: return N_A;
        }
        throw new RuntimeException("Unexpected error code (" + code + ")");
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public boolean isBaseToken() {
        return true;
    }

    @Override
    public int getSize() {
        // One byte for the id and one for the code, matching writeBytes.
        return 2;
    }

    @Override
    public void writeBytes(byte[] array, int offset) {
        array[offset] = sid;
        array[offset + 1] = (byte) errorCode;
    }

    @Override
    public String toFormulaString() {
        return org.apache.poi.hssf.record.formula.eval.j.getText(errorCode);
    }

    @Override
    public byte getDefaultOperandClass() {
        // An error constant is a plain value, not a reference.
        return CLASS_VALUE;
    }
}
