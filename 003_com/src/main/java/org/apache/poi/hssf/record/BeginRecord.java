/*
 * Writes an empty-bodied record of four bytes: its id, then a zero body length. It carries no
 * fields, so aUk copies it by building a new instance.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * BEGIN: opens a nested block of chart records.
 */
public final class BeginRecord extends Record {

    public static final short sid = 0x1033;

    public BeginRecord() {
    }

    /**
     * Reads nothing, because the body is empty and no bytes belong to it.
     */
    public BeginRecord(RecordInputStream in) {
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
    public BeginRecord aUk() {
        return new BeginRecord();
    }

}
