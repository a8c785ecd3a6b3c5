/*
 * Holds one format index in a fixed 6-byte record: the stream constructor reads the short, aXO
 * returns it, serialize writes the header and the value, and aUk returns a new record with the
 * same index. Nothing in the class sets the index after construction, so a record built with no
 * arguments holds 0.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * IFMT: the number format of a chart axis, as an index into the format table.
 */
public final class NumberFormatIndexRecord extends Record {

    public static final short sid = 0x104E;

    /** the format index */
    private short field_1_formatIndex;

    public NumberFormatIndexRecord() {
    }

    public NumberFormatIndexRecord(RecordInputStream in) {
        field_1_formatIndex = in.readShort();
    }

    /** the format index */
    public short aXO() {
        return field_1_formatIndex;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        // The body is just the 2-byte index, so the length field is 6 − 4 = 2.
        LittleEndian.putShort(data, 4 + offset, field_1_formatIndex);
        return getRecordSize();
    }

    @Override
    public int getRecordSize() {
        return 4 + 2;
    }

    @Override
    public short getSid() {
        return sid;
    }

    @Override
    public NumberFormatIndexRecord aUk() {
        NumberFormatIndexRecord rec = new NumberFormatIndexRecord();
        rec.field_1_formatIndex = field_1_formatIndex;
        return rec;
    }

}
