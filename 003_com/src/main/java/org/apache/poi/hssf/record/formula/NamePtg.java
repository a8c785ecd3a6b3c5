/*
 * A five-byte token that refers to a defined name, holding the 1-based name index and a reserved
 * short. The public constructor and getIndex convert between 0-based and the stored 1-based form,
 * so index 0 is stored as 1. Rendering needs a Context, which gives the text for the 0-based
 * index; the no-argument form throws.
 */
package org.apache.poi.hssf.record.formula;

import org.apache.poi.util.LittleEndian;

/**
 * tName: a defined name of the workbook, by its 1-based index.
 */
public final class NamePtg extends as {

    public static final byte sid = 0x23;

    private final int nameIndex;
    private final int reserved;

    NamePtg(byte[] data, int pos) {
        nameIndex = LittleEndian.getUShort(data, pos + 1);
        // The reserved field is kept so that writeBytes gives back the bytes that were read.
        reserved = LittleEndian.getUShort(data, pos + 3);
    }

    /** @param nameIndex the 0-based index of the name */
    public NamePtg(int nameIndex) {
        this.nameIndex = nameIndex + 1;
        this.reserved = 0;
    }

    /** The 0-based index of the name. */
    public int getIndex() {
        return nameIndex - 1;
    }

    @Override
    public int getSize() {
        return 5;
    }

    @Override
    public void writeBytes(byte[] array, int offset) {
        array[offset] = (byte) (sid + getPtgClass());
        LittleEndian.putUShort(array, offset + 1, nameIndex);
        LittleEndian.putUShort(array, offset + 3, reserved);
    }

    public String toFormulaString(Context book) {
        return book.getNameText(getIndex());
    }

    @Override
    public String toFormulaString() {
        throw new RuntimeException("names need a workbook to be rendered");
    }

    @Override
    public byte getDefaultOperandClass() {
        return CLASS_REF;
    }
}
