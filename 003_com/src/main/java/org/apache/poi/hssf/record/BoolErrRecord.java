package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * BOOLERR: a cell holding TRUE, FALSE or an error value.
 */
public final class BoolErrRecord extends Record implements CellValueRecordInterface {

    public static final short sid = 0x205;

    /** the row, 0-based */
    private short field_1_row;

    /** the column, 0-based */
    private short field_2_col;

    /** the index of the cell style */
    private short field_3_xf;

    /** the boolean (1 true) or the error code */
    private byte field_4_bBoolErr;

    /** 1 for an error, 0 for a boolean */
    private byte field_5_fError;

    public BoolErrRecord() {
    }

    public BoolErrRecord(RecordInputStream in) {
        field_1_row = in.readShort();
        field_2_col = in.readShort();
        field_3_xf = in.readShort();
        field_4_bBoolErr = in.readByte();
        field_5_fError = in.readByte();
        if (in.available() > 0) {
            // BIFF8 pads the record to 8 bytes
            in.skip(in.available());
        }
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

    /**
     * @return the boolean value
     */
    public boolean asz() {
        return field_4_bBoolErr != 0;
    }

    /** the error code */
    public byte aVZ() {
        return field_4_bBoolErr;
    }

    /** Stores a boolean. */
    public void setValue(boolean value) {
        field_4_bBoolErr = (byte) (value ? 1 : 0);
        field_5_fError = 0;
    }

    /** Stores an error code. */
    public void setValue(byte errorCode) {
        field_4_bBoolErr = errorCode;
        field_5_fError = 1;
    }

    /**
     * @return whether the cell holds an error value
     */
    public boolean isError() {
        return field_5_fError != 0;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        LittleEndian.putShort(data, 4 + offset, field_1_row);
        LittleEndian.putShort(data, 6 + offset, field_2_col);
        LittleEndian.putShort(data, 8 + offset, field_3_xf);
        data[10 + offset] = field_4_bBoolErr;
        data[11 + offset] = field_5_fError;
        return getRecordSize();
    }

    @Override
    public int getRecordSize() {
        return 4 + 8;
    }

    @Override
    public short getSid() {
        return sid;
    }

    @Override
    public BoolErrRecord aVX() {
        BoolErrRecord rec = new BoolErrRecord();
        rec.field_1_row = field_1_row;
        rec.field_2_col = field_2_col;
        rec.field_3_xf = field_3_xf;
        rec.field_4_bBoolErr = field_4_bBoolErr;
        rec.field_5_fError = field_5_fError;
        return rec;
    }

    @Override
    public Record aUk() {
        return aVX();
    }

}
