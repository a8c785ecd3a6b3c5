/*
 * Represents a chart END record, which has no body: it reads nothing and writes only the 4-byte
 * header of sid and a zero length.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * END: closes a nested block of chart records.
 */
public final class EndRecord extends Record {

    public static final short sid = 0x1034;

    public EndRecord() {
    }

    public EndRecord(RecordInputStream in) {
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        LittleEndian.putShort(data, 2 + offset, (short) 0);
        return getRecordSize();
    }

    @Override
    public int getRecordSize() {
        return 4 + 0;
    }

    @Override
    public short getSid() {
        return sid;
    }

    @Override
    public EndRecord aUk() {
        // The record carries no state, so a fresh instance is a full copy.
        return new EndRecord();
    }

}
