/*
 * A five-byte single-cell reference token. The row is an unsigned short, followed by a short whose
 * low byte is the column and whose top two bits mark the row and column as relative. Because the
 * flags share the column field, the column getters and setters mask around them. toAbsolute turns
 * an offset-form token into a plain one for a given formula cell, and Ref3DPtg builds on the copy
 * constructor.
 */
package org.apache.poi.hssf.record.formula;

import org.apache.poi.util.LittleEndian;

/**
 * tRef and tRefN: a reference to one cell. In tRefN, used by shared formulas, the relative parts
 * are offsets from the cell the formula is in.
 */
public class RefPtg extends as {

    public static final byte sid = 0x24;
    public static final byte sidN = 0x2C;

    /**
     * Bit 15 marks a relative row and bit 14 a relative column; only the low eight bits hold the
     * column.
     */
    private static final int ROW_RELATIVE = 0x8000;
    private static final int COL_RELATIVE = 0x4000;
    private static final int COLUMN_MASK = 0x00FF;

    private boolean offsetForm;
    private int row;
    private int column;

    RefPtg(byte[] data, int pos) {
        offsetForm = (data[pos] & 0x1F | 0x20) == sidN;
        row = LittleEndian.getUShort(data, pos + 1);
        column = LittleEndian.getUShort(data, pos + 3);
    }

    public RefPtg(int row, int column, boolean rowRelative, boolean colRelative) {
        this.row = row;
        // Packs the column with the flags, so column 2 with both parts relative gives 0x0002 |
        // 0x8000 | 0x4000 = 0xC002; the token starts in plain form, not offset form.
        this.column = (column & COLUMN_MASK) | (rowRelative ? ROW_RELATIVE : 0) | (colRelative ? COL_RELATIVE : 0);
    }

    protected RefPtg(RefPtg other) {
        offsetForm = other.offsetForm;
        row = other.row;
        column = other.column;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getColumn() {
        return column & COLUMN_MASK;
    }

    public void setColumn(int col) {
        // Keeps the flag bits and replaces only the column byte.
        column = (column & ~COLUMN_MASK) | (col & COLUMN_MASK);
    }

    public boolean isRowRelative() {
        return (column & ROW_RELATIVE) != 0;
    }

    public boolean isColRelative() {
        return (column & COL_RELATIVE) != 0;
    }

    /** Whether the relative parts are offsets from the formula's cell (tRefN). */
    public boolean isOffsetForm() {
        return offsetForm;
    }

    /** Turns the offsets of a tRefN into the cell they point at from the given cell. */
    public void toAbsolute(int formulaRow, int formulaColumn) {
        // A token that is already absolute is left unchanged.
        if (!offsetForm)
            return;
        if (isRowRelative())
            row = (formulaRow + (short) row) & 0xFFFF;
        if (isColRelative())
            setColumn((formulaColumn + (byte) getColumn()) & 0xFF);
        offsetForm = false;
    }

    @Override
    public int getSize() {
        return 5;
    }

    @Override
    public void writeBytes(byte[] array, int offset) {
        // The id follows the current form, so after toAbsolute the token is written as 0x24 plus
        // the class instead of 0x2C plus the class.
        array[offset] = (byte) ((offsetForm ? sidN : sid) + getPtgClass());
        LittleEndian.putUShort(array, offset + 1, row);
        LittleEndian.putUShort(array, offset + 3, column);
    }

    @Override
    public String toFormulaString() {
        return formatReference(getRow(), getColumn(), isRowRelative(), isColRelative());
    }

    static String formatReference(int row, int col, boolean rowRelative, boolean colRelative) {
        // The row is 0-based, which is why 1 is added, so row 0 shows as 1; a $ goes before each
        // part that is absolute.
        return (colRelative ? "" : "$") + org.apache.poi.hssf.b.d.getColumnName(col)
                + (rowRelative ? "" : "$") + (row + 1);
    }

    @Override
    public byte getDefaultOperandClass() {
        return CLASS_REF;
    }
}
