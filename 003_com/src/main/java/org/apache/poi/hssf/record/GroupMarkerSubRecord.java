/*
 * Keeps the body as a byte array and writes it back unchanged, so its content survives a read
 * followed by a write.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * ftGmo: marks a group object. Its reserved body is kept as read.
 */
public final class GroupMarkerSubRecord extends SubRecord {

    public static final short sid = 0x6;

    /** the body */
    private byte[] reserved;

    public GroupMarkerSubRecord() {
        reserved = new byte[0];
    }

    public GroupMarkerSubRecord(RecordInputStream in) {
        reserved = in.bcm();
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        // The length written is the body length taken from the array, which equals getRecordSize()
        // - 4.
        LittleEndian.putShort(data, 2 + offset, (short) reserved.length);
        System.arraycopy(reserved, 0, data, 4 + offset, reserved.length);
        return getRecordSize();
    }

    @Override
    public int getRecordSize() {
        return 4 + reserved.length;
    }

    @Override
    public short getSid() {
        return sid;
    }

    @Override
    public GroupMarkerSubRecord aUk() {
        GroupMarkerSubRecord rec = new GroupMarkerSubRecord();
        // Cloning keeps the copy from sharing the source's array; a null body stays null.
        rec.reserved = reserved == null ? null : reserved.clone();
        return rec;
    }

}
