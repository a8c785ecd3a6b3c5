/*
 * Stores one 16-bit iteration count. The stream constructor reads it, aS replaces it, serialize
 * writes it after the 4-byte id and length header, and aUk copies it.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * CALCCOUNT: the most iterations of an iterative calculation.
 */
public final class CalcCountRecord extends Record {

    public static final short sid = 0xC;

    /** the number of iterations */
    private short field_1_iterations;

    public CalcCountRecord() {
    }

    public CalcCountRecord(RecordInputStream in) {
        field_1_iterations = in.readShort();
    }

    /** sets the number of iterations */
    public void aS(short value) {
        field_1_iterations = value;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        // The body length is written as getRecordSize() - 4, which is 2.
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        LittleEndian.putShort(data, 4 + offset, field_1_iterations);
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
    public CalcCountRecord aUk() {
        // The copy shares no state, so later changes to either record leave the other unchanged.
        CalcCountRecord rec = new CalcCountRecord();
        rec.field_1_iterations = field_1_iterations;
        return rec;
    }

}
