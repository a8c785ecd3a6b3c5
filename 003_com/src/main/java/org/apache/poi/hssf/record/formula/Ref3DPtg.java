package org.apache.poi.hssf.record.formula;

import org.apache.poi.util.LittleEndian;

/**
 * tRef3d: a reference to one cell on another sheet, through an index into the EXTERNSHEET table.
 */
public final class Ref3DPtg extends RefPtg {

    public static final byte sid = 0x3A;

    private int externSheetIndex;

    Ref3DPtg(byte[] data, int pos) {
        super(new RefPtg(shift(data, pos), 0));
        externSheetIndex = LittleEndian.getUShort(data, pos + 1);
    }

    public Ref3DPtg(int row, int column, boolean rowRelative, boolean colRelative, int externSheetIndex) {
        super(new RefPtg(row, column, rowRelative, colRelative));
        this.externSheetIndex = externSheetIndex;
    }

    /** The bytes of a tRef with the same row and column, for reading the common part. */
    private static byte[] shift(byte[] data, int pos) {
        byte[] ref = new byte[5];
        ref[0] = RefPtg.sid;
        System.arraycopy(data, pos + 3, ref, 1, 4);
        return ref;
    }

    public int getExternSheetIndex() {
        return externSheetIndex;
    }

    @Override
    public int getSize() {
        return 7;
    }

    @Override
    public void writeBytes(byte[] array, int offset) {
        byte[] ref = new byte[5];
        super.writeBytes(ref, 0);
        array[offset] = (byte) (sid + getPtgClass());
        LittleEndian.putUShort(array, offset + 1, externSheetIndex);
        System.arraycopy(ref, 1, array, offset + 3, 4);
    }

    public String toFormulaString(Context book) {
        return Area3DPtg.sheetPrefix(book, externSheetIndex) + super.toFormulaString();
    }

    @Override
    public String toFormulaString() {
        throw new RuntimeException("3D references need a workbook to be rendered");
    }
}
