/*
 * Holds one 16-bit chart group index for a chart series and moves it between a record stream and a
 * byte array. The stream constructor reads that single field, serialize writes it after the 4-byte
 * header, and aUk builds a new record that carries the same index.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * SERTOCRT: the chart group a series belongs to.
 */
public final class SeriesChartGroupIndexRecord extends Record {

    public static final short sid = 0x1045;

    private short field_1_chartGroupIndex;

    public SeriesChartGroupIndexRecord() {
    }

    public SeriesChartGroupIndexRecord(RecordInputStream in) {
        field_1_chartGroupIndex = in.readShort();
    }

    /** the chart group */
    public short getChartGroupIndex() {
        return field_1_chartGroupIndex;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        // The length field counts only the body: the 6 from getRecordSize minus the 4-byte sid and
        // length header leaves 2.
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        LittleEndian.putShort(data, 4 + offset, field_1_chartGroupIndex);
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
    public SeriesChartGroupIndexRecord aUk() {
        SeriesChartGroupIndexRecord rec = new SeriesChartGroupIndexRecord();
        rec.field_1_chartGroupIndex = field_1_chartGroupIndex;
        return rec;
    }

}
