package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * DIMENSIONS: the range of used cells: the first row and column, and one past the last.
 */
public final class DimensionsRecord extends Record {

    public static final short sid = 0x200;

    private int field_1_first_row;

    /** one past the last used row */
    private int field_2_last_row;

    private short field_3_first_col;

    /** one past the last used column */
    private short field_4_last_col;

    /** reserved */
    private short field_5_zero;

    public DimensionsRecord() {
    }

    public DimensionsRecord(RecordInputStream in) {
        field_1_first_row = in.readInt();
        field_2_last_row = in.readInt();
        field_3_first_col = in.readShort();
        field_4_last_col = in.readShort();
        field_5_zero = in.readShort();
    }

    /** sets the first row */
    public void CE(int value) {
        field_1_first_row = value;
    }

    /** sets the last row */
    public void CF(int value) {
        field_2_last_row = value;
    }

    /** sets the first column */
    public void bj(short value) {
        field_3_first_col = value;
    }

    /** sets the last column */
    public void bk(short value) {
        field_4_last_col = value;
    }

    /** the first row */
    public int aXz() {
        return field_1_first_row;
    }

    /** the last row */
    public int aXA() {
        return field_2_last_row;
    }

    /** the first column */
    public short getFirstCol() {
        return field_3_first_col;
    }

    /** the last column */
    public short getLastCol() {
        return field_4_last_col;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        LittleEndian.putInt(data, 4 + offset, field_1_first_row);
        LittleEndian.putInt(data, 8 + offset, field_2_last_row);
        LittleEndian.putShort(data, 12 + offset, field_3_first_col);
        LittleEndian.putShort(data, 14 + offset, field_4_last_col);
        LittleEndian.putShort(data, 16 + offset, field_5_zero);
        return getRecordSize();
    }

    @Override
    public int getRecordSize() {
        return 4 + 14;
    }

    @Override
    public short getSid() {
        return sid;
    }

    @Override
    public DimensionsRecord aUk() {
        DimensionsRecord rec = new DimensionsRecord();
        rec.field_1_first_row = field_1_first_row;
        rec.field_2_last_row = field_2_last_row;
        rec.field_3_first_col = field_3_first_col;
        rec.field_4_last_col = field_4_last_col;
        rec.field_5_zero = field_5_zero;
        return rec;
    }

}
