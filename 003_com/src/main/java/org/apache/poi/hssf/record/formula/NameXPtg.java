package org.apache.poi.hssf.record.formula;

import org.apache.poi.util.LittleEndian;

/**
 * tNameX: a name in another workbook or an add-in function, through an EXTERNSHEET index and a
 * 1-based name index in that book's EXTERNNAME list.
 */
public final class NameXPtg extends as {

    public static final byte sid = 0x39;

    private final int sheetRefIndex;
    private final int nameNumber;
    private final int reserved;

    NameXPtg(byte[] data, int pos) {
        sheetRefIndex = LittleEndian.getUShort(data, pos + 1);
        nameNumber = LittleEndian.getUShort(data, pos + 3);
        reserved = LittleEndian.getUShort(data, pos + 5);
    }

    /** @param nameIndex the 0-based index in the EXTERNNAME list */
    public NameXPtg(int sheetRefIndex, int nameIndex) {
        this.sheetRefIndex = sheetRefIndex;
        this.nameNumber = nameIndex + 1;
        this.reserved = 0;
    }

    public int getSheetRefIndex() {
        return sheetRefIndex;
    }

    /** The 0-based index in the EXTERNNAME list. */
    public int getNameIndex() {
        return nameNumber - 1;
    }

    @Override
    public int getSize() {
        return 7;
    }

    @Override
    public void writeBytes(byte[] array, int offset) {
        array[offset] = (byte) (sid + getPtgClass());
        LittleEndian.putUShort(array, offset + 1, sheetRefIndex);
        LittleEndian.putUShort(array, offset + 3, nameNumber);
        LittleEndian.putUShort(array, offset + 5, reserved);
    }

    public String toFormulaString(Context book) {
        return book.resolveNameXText(this);
    }

    @Override
    public String toFormulaString() {
        throw new RuntimeException("external names need a workbook to be rendered");
    }

    @Override
    public byte getDefaultOperandClass() {
        return CLASS_VALUE;
    }
}
