/*
 * Keeps the numerator and denominator of an SCL zoom fraction as two shorts. They are read in that
 * order from the body, set one at a time with cB and cC, and written back in the same order after
 * the header.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * SCL: the zoom of a sheet or chart as a fraction.
 */
public final class SCLRecord extends Record {

    public static final short sid = 0xA0;

    private short field_1_numerator;

    private short field_2_denominator;

    public SCLRecord() {
    }

    public SCLRecord(RecordInputStream in) {
        // Numerator first, then denominator; serialize keeps this order at body offsets 0 and 2.
        field_1_numerator = in.readShort();
        field_2_denominator = in.readShort();
    }

    /** sets the numerator */
    public void cB(short value) {
        field_1_numerator = value;
    }

    /** sets the denominator */
    public void cC(short value) {
        field_2_denominator = value;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        LittleEndian.putShort(data, 4 + offset, field_1_numerator);
        LittleEndian.putShort(data, 6 + offset, field_2_denominator);
        return getRecordSize();
    }

    @Override
    public int getRecordSize() {
        // 4 header bytes plus two 2-byte fields gives 8, so the length field written by serialize
        // is 4.
        return 4 + 4;
    }

    @Override
    public short getSid() {
        return sid;
    }

    @Override
    public SCLRecord aUk() {
        SCLRecord rec = new SCLRecord();
        rec.field_1_numerator = field_1_numerator;
        rec.field_2_denominator = field_2_denominator;
        return rec;
    }

}
