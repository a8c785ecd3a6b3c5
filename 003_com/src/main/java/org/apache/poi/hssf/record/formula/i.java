/*
 * Keeps the bounds of a rectangular area token as two row numbers and two column fields, where
 * each column field also carries that corner's row-relative and column-relative flags. The bounds
 * travel as four unsigned little-endian 16-bit values, and subclasses choose when to read, write,
 * convert offsets or format the area.
 */
package org.apache.poi.hssf.record.formula;

import org.apache.poi.util.LittleEndian;

/**
 * Base of the area tokens: a rectangle from a first to a last row and column, each part absolute
 * or relative.
 */
public abstract class i extends as {

    /**
     * Bit 15 of a column field flags a relative row and bit 14 a relative column; the column
     * itself uses the low 8 bits, so it ranges from 0 to 255.
     */
    private static final int ROW_RELATIVE = 0x8000;
    private static final int COL_RELATIVE = 0x4000;
    private static final int COLUMN_MASK = 0x00FF;

    /**
     * Rows are unsigned 16-bit values; in offset form they hold signed offsets until
     * offsetsToAbsolute turns them into rows.
     */
    private int firstRow;
    private int lastRow;
    private int firstColumn;
    private int lastColumn;

    protected i() {
    }

    protected i(int firstRow, int lastRow, int firstColumn, int lastColumn, boolean firstRowRelative,
            boolean lastRowRelative, boolean firstColRelative, boolean lastColRelative) {
        this.firstRow = firstRow;
        this.lastRow = lastRow;
        this.firstColumn = encode(firstColumn, firstRowRelative, firstColRelative);
        this.lastColumn = encode(lastColumn, lastRowRelative, lastColRelative);
    }

    private static int encode(int col, boolean rowRelative, boolean colRelative) {
        return (col & COLUMN_MASK) | (rowRelative ? ROW_RELATIVE : 0) | (colRelative ? COL_RELATIVE : 0);
    }

    /**
     * Reads 8 bytes starting at pos; the column fields keep their flag bits exactly as stored.
     */
    protected final void readCoordinates(byte[] data, int pos) {
        firstRow = LittleEndian.getUShort(data, pos);
        lastRow = LittleEndian.getUShort(data, pos + 2);
        firstColumn = LittleEndian.getUShort(data, pos + 4);
        lastColumn = LittleEndian.getUShort(data, pos + 6);
    }

    protected final void writeCoordinates(byte[] array, int pos) {
        LittleEndian.putUShort(array, pos, firstRow);
        LittleEndian.putUShort(array, pos + 2, lastRow);
        LittleEndian.putUShort(array, pos + 4, firstColumn);
        LittleEndian.putUShort(array, pos + 6, lastColumn);
    }

    /** The first row. */
    public int aXz() {
        return firstRow;
    }

    /** The last row. */
    public int aXA() {
        return lastRow;
    }

    /** The first column. */
    public int aWD() {
        return firstColumn & COLUMN_MASK;
    }

    /** The last column. */
    public int aWE() {
        return lastColumn & COLUMN_MASK;
    }

    public void setFirstRow(int row) {
        firstRow = row;
    }

    public void setLastRow(int row) {
        lastRow = row;
    }

    public void setFirstColumn(int col) {
        // Only the low 8 bits change, so the flags survive and a column of 256 would be stored as
        // 0.
        firstColumn = (firstColumn & ~COLUMN_MASK) | (col & COLUMN_MASK);
    }

    public void setLastColumn(int col) {
        lastColumn = (lastColumn & ~COLUMN_MASK) | (col & COLUMN_MASK);
    }

    public boolean isFirstRowRelative() {
        return (firstColumn & ROW_RELATIVE) != 0;
    }

    public boolean isLastRowRelative() {
        return (lastColumn & ROW_RELATIVE) != 0;
    }

    public boolean isFirstColRelative() {
        return (firstColumn & COL_RELATIVE) != 0;
    }

    public boolean isLastColRelative() {
        return (lastColumn & COL_RELATIVE) != 0;
    }

    /** Turns offsets from the formula's cell (tAreaN) into the cells they point at. */
    protected final void offsetsToAbsolute(int formulaRow, int formulaColumn) {
        if (isFirstRowRelative())
            firstRow = (formulaRow + (short) firstRow) & 0xFFFF;
        if (isLastRowRelative())
            lastRow = (formulaRow + (short) lastRow) & 0xFFFF;
        if (isFirstColRelative())
            setFirstColumn((formulaColumn + (byte) aWD()) & 0xFF);
        if (isLastColRelative())
            setLastColumn((formulaColumn + (byte) aWE()) & 0xFF);
    }

    protected final String formatArea() {
        String first = RefPtg.formatReference(aXz(), aWD(), isFirstRowRelative(), isFirstColRelative());
        String last = RefPtg.formatReference(aXA(), aWE(), isLastRowRelative(), isLastColRelative());
        // whole columns and whole rows are written as A:B and 1:2
        if (aXz() == 0 && aXA() == 0xFFFF)
            return first.replaceAll("\\$?[0-9]+$", "") + ":" + last.replaceAll("\\$?[0-9]+$", "");
        return first + ":" + last;
    }

    @Override
    public byte getDefaultOperandClass() {
        return CLASS_REF;
    }
}
