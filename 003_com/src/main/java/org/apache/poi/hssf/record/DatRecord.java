package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * DAT: the options of a chart data table.
 */
public final class DatRecord extends Record {

    public static final short sid = 0x1063;

    /** bit 0 horizontal borders, 1 vertical borders, 2 outline, 3 series keys */
    private short field_1_options;

    public DatRecord() {
    }

    public DatRecord(RecordInputStream in) {
        field_1_options = in.readShort();
    }

    /** sets whether the data table has horizontal borders */
    public void fW(boolean value) {
        field_1_options = (short) (value ? field_1_options | 0x1 : field_1_options & ~0x1);
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        LittleEndian.putShort(data, 4 + offset, field_1_options);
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
    public DatRecord aUk() {
        DatRecord rec = new DatRecord();
        rec.field_1_options = field_1_options;
        return rec;
    }

}
