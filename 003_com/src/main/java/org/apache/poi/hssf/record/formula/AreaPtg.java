/*
 * Reads, writes and renders a same-sheet area reference in its plain form or its offset form; the
 * shared formula manager calls toAbsolute to turn the offset form into the plain one for each
 * cell.
 */
package org.apache.poi.hssf.record.formula;

/**
 * tArea and tAreaN: a rectangle of cells on the formula's own sheet, e.g. A1:C3.
 */
public final class AreaPtg extends i {

    public static final byte sid = 0x25;
    public static final byte sidN = 0x2D;

    private boolean offsetForm;

    AreaPtg(byte[] data, int pos) {
        // Masking drops the operand class bits and or-ing 0x20 restores the base, so 0x2D, 0x4D
        // and 0x6D all match sidN while 0x25 and 0x45 do not.
        offsetForm = (data[pos] & 0x1F | 0x20) == sidN;
        readCoordinates(data, pos + 1);
    }

    public AreaPtg(int firstRow, int lastRow, int firstColumn, int lastColumn, boolean firstRowRelative,
            boolean lastRowRelative, boolean firstColRelative, boolean lastColRelative) {
        super(firstRow, lastRow, firstColumn, lastColumn, firstRowRelative, lastRowRelative, firstColRelative,
                lastColRelative);
    }

    public boolean isOffsetForm() {
        return offsetForm;
    }

    public void toAbsolute(int formulaRow, int formulaColumn) {
        if (!offsetForm)
            return;
        offsetsToAbsolute(formulaRow, formulaColumn);
        // Clearing the flag makes writeBytes emit sid from then on, and a second call does
        // nothing.
        offsetForm = false;
    }

    @Override
    public int getSize() {
        return 9;
    }

    @Override
    public void writeBytes(byte[] array, int offset) {
        array[offset] = (byte) ((offsetForm ? sidN : sid) + getPtgClass());
        writeCoordinates(array, offset + 1);
    }

    @Override
    public String toFormulaString() {
        return formatArea();
    }
}
