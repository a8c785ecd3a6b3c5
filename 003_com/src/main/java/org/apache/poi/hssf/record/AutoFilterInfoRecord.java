/*
 * Carries one count, the number of AutoFilter drop-down arrows, and serializes it as a 6-byte
 * little-endian record made of the id, a body length of 2 and the count.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * AUTOFILTERINFO: the number of AutoFilter drop-down arrows of a sheet.
 */
public final class AutoFilterInfoRecord extends Record {

    public static final short sid = 0x9D;

    /** the number of arrows */
    private short field_1_cEntries;

    public AutoFilterInfoRecord() {
    }

    public AutoFilterInfoRecord(RecordInputStream in) {
        field_1_cEntries = in.readShort();
    }

    /** sets the number of arrows */
    public void Cm(int value) {
        // The int is narrowed to a short, so only its low 16 bits are kept; 65536 would be stored
        // as 0.
        field_1_cEntries = (short) value;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        LittleEndian.putShort(data, 4 + offset, field_1_cEntries);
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
    public AutoFilterInfoRecord aUk() {
        AutoFilterInfoRecord rec = new AutoFilterInfoRecord();
        rec.field_1_cEntries = field_1_cEntries;
        return rec;
    }

}
