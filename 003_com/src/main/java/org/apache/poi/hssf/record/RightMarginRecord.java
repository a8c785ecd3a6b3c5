/*
 * Keeps a RIGHTMARGIN value as a double: it is read from 8 body bytes, set with setMargin, written
 * by serialize after a 4-byte header and copied by aUk.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * RIGHTMARGIN: a page margin, in inches.
 */
public final class RightMarginRecord extends Record {

    public static final short sid = 0x27;

    /** the margin in inches */
    private double field_1_margin;

    public RightMarginRecord() {
    }

    public RightMarginRecord(RecordInputStream in) {
        // readDouble takes 8 little-endian bytes and turns their bits into the double with
        // Double.longBitsToDouble.
        field_1_margin = in.readDouble();
    }

    public void setMargin(double value) {
        field_1_margin = value;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        // The length field holds 8, the body size without the header.
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        LittleEndian.putDouble(data, 4 + offset, field_1_margin);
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
    public RightMarginRecord aUk() {
        RightMarginRecord rec = new RightMarginRecord();
        rec.field_1_margin = field_1_margin;
        return rec;
    }

}
