package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * SHRFMLA (0x4BC): a formula shared by a range of cells. It follows the FORMULA record of the
 * range's first cell; its tokens use references relative to each cell.
 */
public final class SharedFormulaRecord extends Record {

    public static final short sid = 0x4BC;

    private final int firstRow;
    private final int lastRow;
    private final int firstCol;
    private final int lastCol;
    private final int reserved;
    /** the formula: its token size, the tokens and any extra data */
    private final byte[] formula;

    public SharedFormulaRecord(RecordInputStream in) {
        firstRow = in.readUShort();
        lastRow = in.readUShort();
        firstCol = in.readByte() & 0xFF;
        lastCol = in.readByte() & 0xFF;
        reserved = in.readUShort();
        formula = in.bcm();
    }

    /** Whether the cell lies in the range this formula covers. */
    public boolean isInRange(int row, int col) {
        return row >= firstRow && row <= lastRow && col >= firstCol && col <= lastCol;
    }

    public boolean isFirstCell(int row, int col) {
        return row == firstRow && col == firstCol;
    }

    /** The formula bytes: a 2-byte token size, the tokens and any extra data. */
    public byte[] getFormulaBytes() {
        return formula;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        int size = getRecordSize();
        LittleEndian.putShort(data, offset, sid);
        LittleEndian.putShort(data, offset + 2, (short) (size - 4));
        LittleEndian.putUShort(data, offset + 4, firstRow);
        LittleEndian.putUShort(data, offset + 6, lastRow);
        data[offset + 8] = (byte) firstCol;
        data[offset + 9] = (byte) lastCol;
        LittleEndian.putUShort(data, offset + 10, reserved);
        System.arraycopy(formula, 0, data, offset + 12, formula.length);
        return size;
    }

    @Override
    public int getRecordSize() {
        return 4 + 8 + formula.length;
    }

    @Override
    public short getSid() {
        return sid;
    }
}
