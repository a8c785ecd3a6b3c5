/*
 * Holds the four 16-bit fields of a chart DATAFORMAT record, read in order from a
 * RecordInputStream or set through bd and be, and writes them back as a 12-byte record: a 4-byte
 * header of sid and body length, then the fields little-endian in the order they were read.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * DATAFORMAT: the series and point the following format records apply to.
 */
public final class DataFormatRecord extends Record {

    public static final short sid = 0x1006;

    /** 0xFFFF for the whole series */
    private short field_1_pointNumber;

    private short field_2_seriesIndex;

    private short field_3_seriesNumber;

    /** bit 0 XL4 colours */
    private short field_4_formatFlags;

    public DataFormatRecord() {
        // A new record starts with the whole-series point value; the other three fields stay zero.
        field_1_pointNumber = (short) 0xFFFF;
    }

    public DataFormatRecord(RecordInputStream in) {
        // The read order must match the write order in serialize, or a read-then-write round trip
        // would swap fields.
        field_1_pointNumber = in.readShort();
        field_2_seriesIndex = in.readShort();
        field_3_seriesNumber = in.readShort();
        field_4_formatFlags = in.readShort();
    }

    /** sets the series */
    public void bd(short value) {
        field_2_seriesIndex = value;
    }

    /** sets the series number */
    public void be(short value) {
        field_3_seriesNumber = value;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        // Body length is getRecordSize() minus the 4-byte header: 12 - 4 = 8, one short per field.
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        LittleEndian.putShort(data, 4 + offset, field_1_pointNumber);
        LittleEndian.putShort(data, 6 + offset, field_2_seriesIndex);
        LittleEndian.putShort(data, 8 + offset, field_3_seriesNumber);
        LittleEndian.putShort(data, 10 + offset, field_4_formatFlags);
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
    public DataFormatRecord aUk() {
        DataFormatRecord rec = new DataFormatRecord();
        rec.field_1_pointNumber = field_1_pointNumber;
        rec.field_2_seriesIndex = field_2_seriesIndex;
        rec.field_3_seriesNumber = field_3_seriesNumber;
        rec.field_4_formatFlags = field_4_formatFlags;
        return rec;
    }

}
