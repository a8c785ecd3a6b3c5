/*
 * Holds the 16-bit protection flag for a sheet or workbook. The stream constructor reads it,
 * serialize writes it after the 4-byte header and aUk copies it; no setter changes it.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * PROTECT: whether the sheet or workbook is protected.
 */
public final class ProtectRecord extends Record {

    public static final short sid = 0x12;

    /** 1 when protected */
    private short field_1_protect;

    public ProtectRecord() {
    }

    public ProtectRecord(RecordInputStream in) {
        field_1_protect = in.readShort();
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        // The length field is the body size, 2 bytes, and does not include the header.
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        LittleEndian.putShort(data, 4 + offset, field_1_protect);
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
    public ProtectRecord aUk() {
        ProtectRecord rec = new ProtectRecord();
        rec.field_1_protect = field_1_protect;
        return rec;
    }

}
