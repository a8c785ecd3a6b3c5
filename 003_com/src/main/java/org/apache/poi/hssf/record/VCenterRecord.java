/*
 * Holds the VCENTER print option as one 16-bit value read from the record stream. serialize writes
 * the type, the body length and the value, and the copy method builds a new record carrying the
 * same value.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * VCENTER: whether the sheet is centred vertically when printed.
 */
public final class VCenterRecord extends Record {

    public static final short sid = 0x84;

    /** 1 to centre */
    private short field_1_vcenter;

    public VCenterRecord() {
    }

    public VCenterRecord(RecordInputStream in) {
        field_1_vcenter = in.readShort();
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        LittleEndian.putShort(data, 4 + offset, field_1_vcenter);
        return getRecordSize();
    }

    @Override
    public int getRecordSize() {
        // Four header bytes plus the two-byte flag; serialize derives its length word, 2, from
        // this total.
        return 4 + 2;
    }

    @Override
    public short getSid() {
        return sid;
    }

    @Override
    public VCenterRecord aUk() {
        VCenterRecord rec = new VCenterRecord();
        rec.field_1_vcenter = field_1_vcenter;
        return rec;
    }

}
