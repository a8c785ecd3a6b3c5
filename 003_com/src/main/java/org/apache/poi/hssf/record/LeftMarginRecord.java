/*
 * Holds one page margin value as a fixed 12-byte record: the stream constructor reads the double,
 * setMargin replaces it, serialize writes the header and the value, and aUk returns a new record
 * holding the same value.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * LEFTMARGIN: a page margin, in inches.
 */
public final class LeftMarginRecord extends Record {

    public static final short sid = 0x26;

    /** the margin in inches */
    private double field_1_margin;

    public LeftMarginRecord() {
    }

    public LeftMarginRecord(RecordInputStream in) {
        field_1_margin = in.readDouble();
    }

    public void setMargin(double value) {
        field_1_margin = value;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        // The length field counts only the body, so the 4 header bytes are taken off: 12 − 4 = 8,
        // the size of the double.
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
    public LeftMarginRecord aUk() {
        LeftMarginRecord rec = new LeftMarginRecord();
        rec.field_1_margin = field_1_margin;
        return rec;
    }

}
