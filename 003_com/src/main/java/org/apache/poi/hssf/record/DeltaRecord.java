/*
 * Holds one double and writes it as a 12-byte record: sid, body length 8, then the eight bytes of
 * the double in little-endian order.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * DELTA: the largest change that ends an iterative calculation.
 */
public final class DeltaRecord extends Record {

    public static final short sid = 0x10;

    /** the largest change */
    private double field_1_max_change;

    public DeltaRecord() {
    }

    public DeltaRecord(RecordInputStream in) {
        // Reads the eight body bytes as one double; a record built by the no-argument constructor
        // holds 0.0 instead.
        field_1_max_change = in.readDouble();
    }

    /** sets the largest change */
    public void D(double value) {
        field_1_max_change = value;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        LittleEndian.putDouble(data, 4 + offset, field_1_max_change);
        return getRecordSize();
    }

    @Override
    public int getRecordSize() {
        // Four header bytes plus eight for the double, so the length field written by serialize is
        // 8.
        return 4 + 8;
    }

    @Override
    public short getSid() {
        return sid;
    }

    @Override
    public DeltaRecord aUk() {
        DeltaRecord rec = new DeltaRecord();
        rec.field_1_max_change = field_1_max_change;
        return rec;
    }

}
