/*
 * A one-byte singleton token that leaves the value unchanged; a renderer wraps the operand it has
 * already rendered through toFormulaString(String).
 */
package org.apache.poi.hssf.record.formula;

/**
 * Parentheses that the user typed around an expression; they keep the formula text as written.
 */
public final class ParenthesisPtg extends as {

    public static final byte sid = 0x15;
    public static final ParenthesisPtg instance = new ParenthesisPtg();

    private ParenthesisPtg() {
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
        // Without its operand, the token only shows as an empty pair of parentheses.
        return "()";
    }

    public String toFormulaString(String operand) {
        return "(" + operand + ")";
    }

    @Override
    public byte getDefaultOperandClass() {
        return CLASS_VALUE;
    }
}
