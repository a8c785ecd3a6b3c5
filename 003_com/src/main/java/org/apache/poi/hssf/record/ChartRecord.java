/*
 * Holds a chart's x, y, width and height as raw 16.16 fixed-point ints. The setters and getters
 * pass those raw values through unchanged. getIntValue and Cs convert between a plain number and
 * that form. serialize writes the four ints in order after the id and length header.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * CHART: the position and size of a chart, in points as 16.16 fixed point numbers.
 */
public final class ChartRecord extends Record {

    public static final short sid = 0x1002;

    private int field_1_x;

    private int field_2_y;

    private int field_3_width;

    private int field_4_height;

    public ChartRecord() {
    }

    public ChartRecord(RecordInputStream in) {
        field_1_x = in.readInt();
        field_2_y = in.readInt();
        field_3_width = in.readInt();
        field_4_height = in.readInt();
    }

    /**
     * This stores the value as given; to set it from a plain number, pass getIntValue(number).
     */
    public void setX(int value) {
        field_1_x = value;
    }

    public void setY(int value) {
        field_2_y = value;
    }

    public void setWidth(int value) {
        field_3_width = value;
    }

    public void setHeight(int value) {
        field_4_height = value;
    }

    public int getX() {
        return field_1_x;
    }

    public int getY() {
        return field_2_y;
    }

    public int getWidth() {
        return field_3_width;
    }

    public int getHeight() {
        return field_4_height;
    }

    /**
     * @return the 16.16 fixed point form of a number, e.g. 1.5 gives 0x18000
     */
    public int getIntValue(float value) {
        // The number is scaled by 2^16 and rounded. For example, 1.5 × 65536 = 98304, which is
        // 0x18000, and 0.1 rounds to 6554.
        return Math.round(value * 65536f);
    }

    /**
     * @return the number a 16.16 fixed point value stands for
     */
    public float Cs(int value) {
        // This is the reverse of getIntValue. For example, 0x18000 / 65536 = 1.5.
        return value / 65536f;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        // The ints go at offsets 4, 8, 12 and 16, the same order the stream constructor reads
        // them.
        LittleEndian.putInt(data, 4 + offset, field_1_x);
        LittleEndian.putInt(data, 8 + offset, field_2_y);
        LittleEndian.putInt(data, 12 + offset, field_3_width);
        LittleEndian.putInt(data, 16 + offset, field_4_height);
        return getRecordSize();
    }

    @Override
    public int getRecordSize() {
        // The 4 header bytes plus four 4-byte ints.
        return 4 + 16;
    }

    @Override
    public short getSid() {
        return sid;
    }

    @Override
    public ChartRecord aUk() {
        ChartRecord rec = new ChartRecord();
        rec.field_1_x = field_1_x;
        rec.field_2_y = field_2_y;
        rec.field_3_width = field_3_width;
        rec.field_4_height = field_4_height;
        return rec;
    }

}
