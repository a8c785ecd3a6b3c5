/*
 * Stores one 16-bit calculation mode. The stream constructor reads it, aT replaces it, serialize
 * writes it after the 4-byte id and length header, and aUk copies it.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * CALCMODE: how formulas are recalculated: 0 manual, 1 automatic, -1 automatic except tables.
 */
public final class CalcModeRecord extends Record {

    public static final short sid = 0xD;

    /** the calculation mode */
    private short field_1_calcmode;

    public CalcModeRecord() {
    }

    public CalcModeRecord(RecordInputStream in) {
        field_1_calcmode = in.readShort();
    }

    /** sets the calculation mode */
    public void aT(short value) {
        // Any short is stored as given; nothing here limits it to the listed modes.
        field_1_calcmode = value;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        // The mode goes at offset 4, right after the sid and the body length of 2.
        LittleEndian.putShort(data, 4 + offset, field_1_calcmode);
        return getRecordSize();
    }

    @Override
    public int getRecordSize() {
        // The 4 header bytes plus the one short.
        return 4 + 2;
    }

    @Override
    public short getSid() {
        return sid;
    }

    @Override
    public CalcModeRecord aUk() {
        CalcModeRecord rec = new CalcModeRecord();
        rec.field_1_calcmode = field_1_calcmode;
        return rec;
    }

}
