/*
 * Holds the number of axis groups a chart uses and writes it as a 6-byte little-endian record made
 * of the id, a body length of 2 and the count.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * AXESUSED: how many axis groups a chart has.
 */
public final class AxisUsedRecord extends Record {

    public static final short sid = 0x1046;

    /** 1 or 2 */
    private short field_1_numAxis;

    public AxisUsedRecord() {
    }

    public AxisUsedRecord(RecordInputStream in) {
        field_1_numAxis = in.readShort();
    }

    public void setNumAxis(short value) {
        // Any short is stored and written as given; nothing here limits it to the 1 or 2 noted on
        // the field.
        field_1_numAxis = value;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        LittleEndian.putShort(data, 4 + offset, field_1_numAxis);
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
    public AxisUsedRecord aUk() {
        AxisUsedRecord rec = new AxisUsedRecord();
        rec.field_1_numAxis = field_1_numAxis;
        return rec;
    }

}
