/*
 * A function call token whose four bytes also carry the argument count, so a call with optional
 * arguments keeps its own count instead of the table minimum.
 */
package org.apache.poi.hssf.record.formula;

import org.apache.poi.util.LittleEndian;

/**
 * tFuncVar: a function with a variable number of arguments; the token holds the count.
 */
public final class FuncVarPtg extends FuncPtg {

    public static final byte sid = 0x22;

    FuncVarPtg(byte[] data, int pos) {
        // Byte pos+1 holds the count in its low seven bits and the next short holds the index in
        // its low fifteen bits; the top bits are dropped, so 0x83 gives 3 arguments.
        super(LittleEndian.getUShort(data, pos + 2) & 0x7FFF, data[pos + 1] & 0x7F);
    }

    public FuncVarPtg(int functionIndex, int numberOfArgs) {
        super(functionIndex, numberOfArgs);
    }

    @Override
    public int getSize() {
        return 4;
    }

    @Override
    public void writeBytes(byte[] array, int offset) {
        array[offset] = (byte) (sid + getPtgClass());
        array[offset + 1] = (byte) numberOfArgs;
        LittleEndian.putUShort(array, offset + 2, functionIndex);
    }
}
