/*
 * Holds one 16-bit flag for the protection of the sheet's objects. The stream constructor reads
 * it, serialize writes it back after the 4-byte header, and aUk copies it into a new record.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * OBJECTPROTECT: whether the objects of the sheet are protected.
 */
public final class ObjectProtectRecord extends Record {

    public static final short sid = 0x63;

    /** 1 when protected */
    private short field_1_protect;

    public ObjectProtectRecord() {
    }

    /**
     * Reads exactly the two body bytes and keeps the value as read, without checking it against 0
     * or 1.
     */
    public ObjectProtectRecord(RecordInputStream in) {
        field_1_protect = in.readShort();
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        // The length field leaves out the 4-byte header, so it is 2 here.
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
    public ObjectProtectRecord aUk() {
        ObjectProtectRecord rec = new ObjectProtectRecord();
        rec.field_1_protect = field_1_protect;
        return rec;
    }

}
