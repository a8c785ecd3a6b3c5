/*
 * Reads, writes and renders a 3D area reference: one id byte with the operand class added, a
 * two-byte EXTERNSHEET index, then the rectangle coordinates handled by the parent class.
 * Rendering needs a Context to turn the index into a sheet name, so the form without one throws.
 */
package org.apache.poi.hssf.record.formula;

import org.apache.poi.util.LittleEndian;

/**
 * tArea3d: a rectangle of cells on another sheet, through an index into the EXTERNSHEET table.
 */
public final class Area3DPtg extends i {

    public static final byte sid = 0x3B;

    private int externSheetIndex;

    Area3DPtg(byte[] data, int pos) {
        externSheetIndex = LittleEndian.getUShort(data, pos + 1);
        readCoordinates(data, pos + 3);
    }

    public Area3DPtg(int firstRow, int lastRow, int firstColumn, int lastColumn, boolean firstRowRelative,
            boolean lastRowRelative, boolean firstColRelative, boolean lastColRelative, int externSheetIndex) {
        super(firstRow, lastRow, firstColumn, lastColumn, firstRowRelative, lastRowRelative, firstColRelative,
                lastColRelative);
        this.externSheetIndex = externSheetIndex;
    }

    public int getExternSheetIndex() {
        return externSheetIndex;
    }

    @Override
    public int getSize() {
        // 1 id byte, 2 index bytes and 8 coordinate bytes.
        return 11;
    }

    @Override
    public void writeBytes(byte[] array, int offset) {
        array[offset] = (byte) (sid + getPtgClass());
        LittleEndian.putUShort(array, offset + 1, externSheetIndex);
        writeCoordinates(array, offset + 3);
    }

    public String toFormulaString(Context book) {
        return sheetPrefix(book, externSheetIndex) + formatArea();
    }

    /** The sheet name and '!', quoted when the name needs it. */
    static String sheetPrefix(Context book, int externSheetIndex) {
        String name = book.getSheetNameByExternSheet(externSheetIndex);
        // An unknown sheet gives #REF!, and the area text is still appended after it.
        if (name == null)
            return "#REF!";
        boolean quote = false;
        for (int k = 0; k < name.length(); k++) {
            char c = name.charAt(k);
            // A name is quoted when it holds any character other than a letter, digit, underscore
            // or dot, or starts with a digit; inner quotes are doubled, so My Sheet gives 'My
            // Sheet'! and it's gives 'it''s'!.
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '.')
                quote = true;
        }
        if (name.length() > 0 && Character.isDigit(name.charAt(0)))
            quote = true;
        if (quote)
            return "'" + name.replace("'", "''") + "'!";
        return name + "!";
    }

    @Override
    public String toFormulaString() {
        throw new RuntimeException("3D references need a workbook to be rendered");
    }
}
