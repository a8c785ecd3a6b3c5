package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * EOF: the end of a workbook, sheet or chart substream.
 */
public final class EOFRecord extends Record {

    public static final short sid = 0xA;

    /** the one instance the sheets share */

    public static final EOFRecord evJ = new EOFRecord();

    public EOFRecord() {
    }

    public EOFRecord(RecordInputStream in) {
    }

    @Override
    public EOFRecord aUk() {
        return new EOFRecord();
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

}
