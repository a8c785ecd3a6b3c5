/*
 * An empty sub-record: nothing is read, and serialize writes its zero sid and zero length as four
 * bytes and nothing more.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * ftEnd: ends the sub-records of an OBJ record.
 */
public final class EndSubRecord extends SubRecord {

    public static final short sid = 0x0;

    public EndSubRecord() {
    }

    public EndSubRecord(RecordInputStream in) {
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        LittleEndian.putShort(data, 2 + offset, (short) 0);
        return getRecordSize();
    }

    @Override
    public int getRecordSize() {
        // Header only: 2 bytes of sid and 2 bytes of length, no body.
        return 4 + 0;
    }

    @Override
    public short getSid() {
        return sid;
    }

    @Override
    public EndSubRecord aUk() {
        return new EndSubRecord();
    }

}
