package org.apache.poi.hssf.record.formula;

import org.apache.poi.util.LittleEndian;

/**
 * tExp and tTbl: the cell takes part in a shared formula, an array formula or a data table whose
 * first cell is at the given row and column.
 */
public final class ExpPtg extends as {

    public static final byte sid = 0x01;
    public static final byte sidTbl = 0x02;

    private final byte id;
    private final int firstRow;
    private final int firstColumn;

    ExpPtg(byte[] data, int pos) {
        id = data[pos];
        firstRow = LittleEndian.getUShort(data, pos + 1);
        firstColumn = LittleEndian.getUShort(data, pos + 3);
    }

    public int getRow() {
        return firstRow;
    }

    public int getColumn() {
        return firstColumn;
    }

    @Override
    public boolean isBaseToken() {
        return true;
    }

    @Override
    public int getSize() {
        return 5;
    }

    @Override
    public void writeBytes(byte[] array, int offset) {
        array[offset] = id;
        LittleEndian.putUShort(array, offset + 1, firstRow);
        LittleEndian.putUShort(array, offset + 3, firstColumn);
    }

    @Override
    public String toFormulaString() {
        throw new RuntimeException("Coding Error: Expected ExpPtg to be converted from Shared to Non-Shared Formula");
    }

    @Override
    public byte getDefaultOperandClass() {
        return CLASS_VALUE;
    }
}
