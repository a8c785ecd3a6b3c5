package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * LABELSST: a cell holding text, as an index into the shared string table.
 */
public final class LabelSSTRecord extends Record implements CellValueRecordInterface {

    public static final short sid = 0xFD;

    /** the row, 0-based */
    private short field_1_row;

    /** the column, 0-based */
    private short field_2_col;

    /** the index of the cell style */
    private short field_3_xf;

    /** the index into the shared string table */
    private int field_4_sst_index;

    public LabelSSTRecord() {
    }

    public LabelSSTRecord(RecordInputStream in) {
        field_1_row = in.readShort();
        field_2_col = in.readShort();
        field_3_xf = in.readShort();
        field_4_sst_index = in.readInt();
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

    /** the index into the shared string table */
    public int bae() {
        return field_4_sst_index;
    }

    /** sets the index into the shared string table */
    public void CV(int value) {
        field_4_sst_index = value;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        LittleEndian.putShort(data, 4 + offset, field_1_row);
        LittleEndian.putShort(data, 6 + offset, field_2_col);
        LittleEndian.putShort(data, 8 + offset, field_3_xf);
        LittleEndian.putInt(data, 10 + offset, field_4_sst_index);
        return getRecordSize();
    }

    @Override
    public int getRecordSize() {
        return 4 + 10;
    }

    @Override
    public short getSid() {
        return sid;
    }

    @Override
    public LabelSSTRecord aVX() {
        LabelSSTRecord rec = new LabelSSTRecord();
        rec.field_1_row = field_1_row;
        rec.field_2_col = field_2_col;
        rec.field_3_xf = field_3_xf;
        rec.field_4_sst_index = field_4_sst_index;
        return rec;
    }

    @Override
    public Record aUk() {
        return aVX();
    }

}
