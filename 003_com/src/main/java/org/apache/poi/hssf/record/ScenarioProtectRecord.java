/*
 * Keeps the SCENPROTECT value as a short. With no setter, it holds either the 2 bytes read from a
 * body or 0 from the no-argument constructor, and serialize writes it back after the header.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * SCENPROTECT: whether the scenarios of the sheet are protected.
 */
public final class ScenarioProtectRecord extends Record {

    public static final short sid = 0xDD;

    /** 1 when protected */
    private short field_1_protect;

    public ScenarioProtectRecord() {
    }

    public ScenarioProtectRecord(RecordInputStream in) {
        field_1_protect = in.readShort();
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        // The length field is 2, getRecordSize minus the 4-byte header.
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
    public ScenarioProtectRecord aUk() {
        // The copy shares no state with this record, as the field is a primitive.
        ScenarioProtectRecord rec = new ScenarioProtectRecord();
        rec.field_1_protect = field_1_protect;
        return rec;
    }

}
