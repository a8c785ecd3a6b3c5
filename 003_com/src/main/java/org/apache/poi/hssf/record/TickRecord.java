/*
 * Holds the tick mark types, label position, background and colours of a chart axis, and writes
 * them as a 34-byte TICK record. The stream constructor reads twelve fields in order, and
 * serialize writes them back at fixed offsets in that same order. Only some fields have setters.
 * The options word and the four zero ints are kept as read, and the default constructor leaves
 * them all zero.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * TICK: the tick marks and labels of an axis.
 */
public final class TickRecord extends Record {

    public static final short sid = 0x101E;

    private byte field_1_majorTickType;

    private byte field_2_minorTickType;

    private byte field_3_labelPosition;

    /** 1 transparent, 2 opaque */
    private byte field_4_background;

    private int field_5_labelColorRgb;

    private int field_6_zero1;

    private int field_7_zero2;

    private int field_8_zero3;

    private int field_9_zero4;

    /** bit 0 automatic colour, 1 automatic background */
    private short field_10_options;

    private short field_11_tickColor;

    /** rotation */
    private short field_12_zero5;

    public TickRecord() {
    }

    public TickRecord(RecordInputStream in) {
        // The four one-byte fields come first and are stored as raw bytes, without any range
        // check.
        field_1_majorTickType = in.readByte();
        field_2_minorTickType = in.readByte();
        field_3_labelPosition = in.readByte();
        field_4_background = in.readByte();
        field_5_labelColorRgb = in.readInt();
        // These four ints are read and written back unchanged, and they fill the 16 bytes at
        // offsets 12 to 27.
        field_6_zero1 = in.readInt();
        field_7_zero2 = in.readInt();
        field_8_zero3 = in.readInt();
        field_9_zero4 = in.readInt();
        field_10_options = in.readShort();
        field_11_tickColor = in.readShort();
        field_12_zero5 = in.readShort();
    }

    /** sets the major tick type */
    public void Y(byte value) {
        field_1_majorTickType = value;
    }

    /** sets the minor tick type */
    public void Z(byte value) {
        field_2_minorTickType = value;
    }

    /** sets the label position */
    public void aa(byte value) {
        field_3_labelPosition = value;
    }

    /** sets the background */
    public void ab(byte value) {
        field_4_background = value;
    }

    /** sets the label colour */
    public void Ds(int value) {
        // The colour is stored as given and written at offset 8 as a little-endian int.
        field_5_labelColorRgb = value;
    }

    /** sets the palette index of the label colour */
    public void cS(short value) {
        field_11_tickColor = value;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        // The body is 30 bytes: four single bytes, five ints and three shorts, that is 4 + 20 + 6.
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        data[4 + offset] = field_1_majorTickType;
        data[5 + offset] = field_2_minorTickType;
        data[6 + offset] = field_3_labelPosition;
        data[7 + offset] = field_4_background;
        LittleEndian.putInt(data, 8 + offset, field_5_labelColorRgb);
        LittleEndian.putInt(data, 12 + offset, field_6_zero1);
        LittleEndian.putInt(data, 16 + offset, field_7_zero2);
        LittleEndian.putInt(data, 20 + offset, field_8_zero3);
        LittleEndian.putInt(data, 24 + offset, field_9_zero4);
        LittleEndian.putShort(data, 28 + offset, field_10_options);
        LittleEndian.putShort(data, 30 + offset, field_11_tickColor);
        // The last short lands at offset 32 and ends at 34, which matches getRecordSize.
        LittleEndian.putShort(data, 32 + offset, field_12_zero5);
        return getRecordSize();
    }

    @Override
    public int getRecordSize() {
        return 4 + 30;
    }

    @Override
    public short getSid() {
        return sid;
    }

    @Override
    public TickRecord aUk() {
        // A new record receives all twelve fields, so changes to the copy leave this record as it
        // is.
        TickRecord rec = new TickRecord();
        rec.field_1_majorTickType = field_1_majorTickType;
        rec.field_2_minorTickType = field_2_minorTickType;
        rec.field_3_labelPosition = field_3_labelPosition;
        rec.field_4_background = field_4_background;
        rec.field_5_labelColorRgb = field_5_labelColorRgb;
        rec.field_6_zero1 = field_6_zero1;
        rec.field_7_zero2 = field_7_zero2;
        rec.field_8_zero3 = field_8_zero3;
        rec.field_9_zero4 = field_9_zero4;
        rec.field_10_options = field_10_options;
        rec.field_11_tickColor = field_11_tickColor;
        rec.field_12_zero5 = field_12_zero5;
        return rec;
    }

}
