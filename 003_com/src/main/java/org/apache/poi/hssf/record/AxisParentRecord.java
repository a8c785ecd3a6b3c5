/*
 * Stores an axis-group type and a plot-area rectangle given as x, y, width and height ints. These
 * are filled from a RecordInputStream or through setters, and written back as a 22-byte
 * little-endian record. Reading and serialize use the same field order, so any change to one must
 * be mirrored in the other.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * AXISPARENT: an axis group and the rectangle of its plot area.
 */
public final class AxisParentRecord extends Record {

    public static final short sid = 0x1041;

    /** 0 main, 1 secondary */
    private short field_1_axisType;

    private int field_2_x;

    private int field_3_y;

    private int field_4_width;

    private int field_5_height;

    public AxisParentRecord() {
    }

    public AxisParentRecord(RecordInputStream in) {
        field_1_axisType = in.readShort();
        field_2_x = in.readInt();
        field_3_y = in.readInt();
        field_4_width = in.readInt();
        field_5_height = in.readInt();
    }

    public void setAxisType(short value) {
        field_1_axisType = value;
    }

    public void setX(int value) {
        field_2_x = value;
    }

    public void setY(int value) {
        field_3_y = value;
    }

    public void setWidth(int value) {
        field_4_width = value;
    }

    public void setHeight(int value) {
        field_5_height = value;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        LittleEndian.putShort(data, 4 + offset, field_1_axisType);
        // The type takes only 2 bytes, so the four 4-byte ints start at 6 rather than 4 and sit at
        // 6, 10, 14 and 18, ending at byte 22.
        LittleEndian.putInt(data, 6 + offset, field_2_x);
        LittleEndian.putInt(data, 10 + offset, field_3_y);
        LittleEndian.putInt(data, 14 + offset, field_4_width);
        LittleEndian.putInt(data, 18 + offset, field_5_height);
        return getRecordSize();
    }

    @Override
    public int getRecordSize() {
        // The body is 18 bytes, one short plus four ints (2 + 4 × 4), and the 4 covers the id and
        // length header.
        return 4 + 18;
    }

    @Override
    public short getSid() {
        return sid;
    }

    @Override
    public AxisParentRecord aUk() {
        AxisParentRecord rec = new AxisParentRecord();
        rec.field_1_axisType = field_1_axisType;
        rec.field_2_x = field_2_x;
        rec.field_3_y = field_3_y;
        rec.field_4_width = field_4_width;
        rec.field_5_height = field_5_height;
        return rec;
    }

}
