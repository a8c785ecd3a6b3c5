/*
 * Carries the 16-bit password hash as an opaque value. It is read from the stream, written back
 * after the 4-byte header and copied by aUk, but never computed or checked here.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * PASSWORD: the hash of the password that protects the sheet or workbook.
 */
public final class PasswordRecord extends Record {

    public static final short sid = 0x13;

    /** the password hash */
    private short field_1_password;

    public PasswordRecord() {
    }

    public PasswordRecord(RecordInputStream in) {
        // The hash is stored as read, and reading it takes exactly the 2 body bytes.
        field_1_password = in.readShort();
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        LittleEndian.putShort(data, 4 + offset, field_1_password);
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
    public PasswordRecord aUk() {
        PasswordRecord rec = new PasswordRecord();
        rec.field_1_password = field_1_password;
        return rec;
    }

}
