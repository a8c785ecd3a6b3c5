/*
 * Holds the UNITS chart record: one 16-bit value read from the record stream. serialize writes it
 * back after a 4-byte header of type and body length, and the copy method builds a new record with
 * the same value.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * UNITS: reserved chart record, always 0.
 */
public final class UnitsRecord extends Record {

    public static final short sid = 0x1001;

    /** always 0 */
    private short field_1_units;

    public UnitsRecord() {
    }

    public UnitsRecord(RecordInputStream in) {
        field_1_units = in.readShort();
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        // The length word counts only the body: the 6-byte total less the 4 header bytes gives 2.
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        LittleEndian.putShort(data, 4 + offset, field_1_units);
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
    public UnitsRecord aUk() {
        UnitsRecord rec = new UnitsRecord();
        rec.field_1_units = field_1_units;
        return rec;
    }

}
