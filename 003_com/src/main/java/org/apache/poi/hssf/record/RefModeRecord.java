/*
 * Keeps the 2-byte reference mode of a REFMODE record: it is read from a record body or set with
 * cz, written back by serialize as a 4-byte header plus the value, and copied by aUk.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * REFMODE: how references are shown: 1 A1, 0 R1C1.
 */
public final class RefModeRecord extends Record {

    public static final short sid = 0xF;

    /** the reference mode */
    private short field_1_mode;

    public RefModeRecord() {
    }

    public RefModeRecord(RecordInputStream in) {
        // Reads the first 2 body bytes, little-endian; any further body bytes stay unread.
        field_1_mode = in.readShort();
    }

    /** sets the reference mode */
    public void cz(short value) {
        field_1_mode = value;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        LittleEndian.putShort(data, 4 + offset, field_1_mode);
        return getRecordSize();
    }

    @Override
    public int getRecordSize() {
        // 4 header bytes plus the 2-byte mode, so serialize always writes 6 bytes.
        return 4 + 2;
    }

    @Override
    public short getSid() {
        return sid;
    }

    @Override
    public RefModeRecord aUk() {
        RefModeRecord rec = new RefModeRecord();
        rec.field_1_mode = field_1_mode;
        return rec;
    }

}
