/*
 * Holds one flag short for iterative calculation, read and written after the header. gl sets or
 * clears bit 0, and aUk copies the value.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * ITERATION: whether iterative calculation is on.
 */
public final class IterationRecord extends Record {

    public static final short sid = 0x11;

    /** 1 when on */
    private short field_1_iteration;

    public IterationRecord() {
    }

    public IterationRecord(RecordInputStream in) {
        field_1_iteration = in.readShort();
    }

    /** turns iterative calculation on or off */
    public void gl(boolean value) {
        // The other bits are kept; e.g. 0x1 with false becomes 0x0, and with true stays 0x1.
        field_1_iteration = (short) (value ? field_1_iteration | 0x1 : field_1_iteration & ~0x1);
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        LittleEndian.putShort(data, 4 + offset, field_1_iteration);
        return getRecordSize();
    }

    @Override
    public int getRecordSize() {
        // 4-byte header plus one short.
        return 4 + 2;
    }

    @Override
    public short getSid() {
        return sid;
    }

    @Override
    public IterationRecord aUk() {
        IterationRecord rec = new IterationRecord();
        rec.field_1_iteration = field_1_iteration;
        return rec;
    }

}
