/*
 * Holds the one 16-bit data type that marks which chart data the following cell records carry,
 * reading it from a record stream and writing it back. serialize and getRecordSize agree on a
 * 6-byte record: the 4-byte header plus this short.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * SIINDEX: which data the following cell records of a chart substream belong to: 1 values, 2 categories, 3 bubble sizes.
 */
public final class SeriesIndexRecord extends Record {

    public static final short sid = 0x1065;

    private short field_1_index;

    public SeriesIndexRecord() {
    }

    public SeriesIndexRecord(RecordInputStream in) {
        field_1_index = in.readShort();
    }

    /** the data type */
    public short bcU() {
        return field_1_index;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        // The index goes at offset 4, right after sid and length, and any short value is written
        // as it is.
        LittleEndian.putShort(data, 4 + offset, field_1_index);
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
    public SeriesIndexRecord aUk() {
        SeriesIndexRecord rec = new SeriesIndexRecord();
        rec.field_1_index = field_1_index;
        return rec;
    }

}
