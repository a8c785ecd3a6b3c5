/*
 * Holds one short flag for horizontal centring, read from the stream and written back after the
 * header. There is no setter, so the value comes from a read or stays 0 from the no-argument
 * constructor; aUk copies it.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * HCENTER: whether the sheet is centred horizontally when printed.
 */
public final class HCenterRecord extends Record {

    public static final short sid = 0x83;

    /** 1 to centre */
    private short field_1_hcenter;

    public HCenterRecord() {
    }

    public HCenterRecord(RecordInputStream in) {
        field_1_hcenter = in.readShort();
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        LittleEndian.putShort(data, 4 + offset, field_1_hcenter);
        return getRecordSize();
    }

    @Override
    public int getRecordSize() {
        // 4-byte header plus one short.
        return 4 + 2;
    }

    @Override
    public short getSid() {
        return sid;
    }

    @Override
    public HCenterRecord aUk() {
        HCenterRecord rec = new HCenterRecord();
        rec.field_1_hcenter = field_1_hcenter;
        return rec;
    }

}
