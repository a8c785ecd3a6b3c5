package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * BLANK: a cell with a style but no value.
 */
public final class BlankRecord extends Record implements CellValueRecordInterface {

    public static final short sid = 0x201;

    /** the row, 0-based */
    private short field_1_row;

    /** the column, 0-based */
    private short field_2_col;

    /** the index of the cell style */
    private short field_3_xf;

    public BlankRecord() {
    }

    public BlankRecord(RecordInputStream in) {
        field_1_row = in.readShort();
        field_2_col = in.readShort();
        field_3_xf = in.readShort();
    }

    public int getRow() {
        return field_1_row & 0xFFFF;
    }

    /** sets the row */
    public void hR(int value) {
        field_1_row = (short) value;
    }

    /** the column */
    public short aVU() {
        return field_2_col;
    }

    /** sets the column */
    public void aA(short value) {
        field_2_col = value;
    }

    /** the index of the cell style */
    public short aVV() {
        return field_3_xf;
    }

    /** sets the index of the cell style */
    public void aQ(short value) {
        field_3_xf = value;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        LittleEndian.putShort(data, 4 + offset, field_1_row);
        LittleEndian.putShort(data, 6 + offset, field_2_col);
        LittleEndian.putShort(data, 8 + offset, field_3_xf);
        return getRecordSize();
    }

    @Override
    public int getRecordSize() {
        return 4 + 6;
    }

    @Override
    public short getSid() {
        return sid;
    }

    @Override
    public BlankRecord aVX() {
        BlankRecord rec = new BlankRecord();
        rec.field_1_row = field_1_row;
        rec.field_2_col = field_2_col;
        rec.field_3_xf = field_3_xf;
        return rec;
    }

    @Override
    public Record aUk() {
        return aVX();
    }

}
