/*
 * Holds a call to a built-in function whose argument count is fixed. It is read from a three-byte
 * token or built from an index and a count. The reading constructor takes the count from the
 * minimum parameter count of the entry found for the index, and it rejects an index that has no
 * entry. When rendered with operands, the arguments follow the name; for the external index the
 * first operand is the name itself and is not repeated among the arguments.
 */
package org.apache.poi.hssf.record.formula;

import org.apache.poi.util.LittleEndian;

/**
 * tFunc: a function with a fixed number of arguments, by its index in the function table.
 */
public class FuncPtg extends as {

    public static final byte sid = 0x21;

    protected final int functionIndex;
    protected final int numberOfArgs;

    /**
     * Byte pos is the token id, and the index is the little-endian short after it.
     */
    FuncPtg(byte[] data, int pos) {
        functionIndex = LittleEndian.getUShort(data, pos + 1);
        org.apache.poi.hssf.record.formula.b.b fm = org.apache.poi.hssf.record.formula.b.d.getFunctionByIndex(functionIndex);
        if (fm == null)
            throw new RuntimeException("Invalid built-in function index (" + functionIndex + ")");
        // The token does not store the fixed count, so the count comes from the function entry.
        numberOfArgs = fm.getMinParams();
    }

    public FuncPtg(int functionIndex, int numberOfArgs) {
        this.functionIndex = functionIndex;
        this.numberOfArgs = numberOfArgs;
    }

    public int getFunctionIndex() {
        return functionIndex;
    }

    public int getNumberOfOperands() {
        return numberOfArgs;
    }

    /** The function name; add-in functions (index 255) are named by their first argument. */
    public String getName() {
        org.apache.poi.hssf.record.formula.b.b fm = org.apache.poi.hssf.record.formula.b.d.getFunctionByIndex(functionIndex);
        return fm == null ? "UNKNOWN" : fm.getName();
    }

    public boolean isExternalFunction() {
        return functionIndex == org.apache.poi.hssf.record.formula.b.d.FUNCTION_INDEX_EXTERNAL;
    }

    /** The formula text of the call with its arguments. */
    public String toFormulaString(String[] operands) {
        StringBuilder buf = new StringBuilder();
        int start = 0;
        // For index 255, operands[0] supplies the name and the argument list starts at 1, so
        // operands {"MYFN","A1","2"} render as MYFN(A1,2).
        if (isExternalFunction()) {
            buf.append(operands[0]);
            start = 1;
        } else {
            buf.append(getName());
        }
        buf.append('(');
        for (int i = start; i < operands.length; i++) {
            if (i > start)
                buf.append(',');
            buf.append(operands[i]);
        }
        return buf.append(')').toString();
    }

    @Override
    public int getSize() {
        return 3;
    }

    @Override
    public void writeBytes(byte[] array, int offset) {
        // The id carries the operand class set through setClass, so a value-class token writes
        // 0x21 + 0x20 = 0x41.
        array[offset] = (byte) (sid + getPtgClass());
        LittleEndian.putUShort(array, offset + 1, functionIndex);
    }

    @Override
    public String toFormulaString() {
        return getName();
    }

    @Override
    public byte getDefaultOperandClass() {
        return CLASS_VALUE;
    }
}
