/*
 * Holds a chart group's fields. The stream constructor reads four ints and then two shorts, and
 * serialize writes them in the same order after the id and length header. fR changes only bit 0 of
 * the option bits. aUk copies every field, including the reserved ones, so a copy writes the same
 * bytes.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * CHARTFORMAT: a chart group: its position, its options and its drawing order.
 */
public final class ChartFormatRecord extends Record {

    public static final short sid = 0x1014;

    /** reserved */
    private int field1_x_position;

    /** reserved */
    private int field2_y_position;

    /** reserved */
    private int field3_width;

    /** reserved */
    private int field4_height;

    /** bit 0 vary colours by point */
    private short field5_grbit;

    /** the drawing order */
    private short field6_icrt;

    public ChartFormatRecord() {
    }

    /**
     * The read order must match the offsets used in serialize, or a read and rewrite would move
     * fields.
     */
    public ChartFormatRecord(RecordInputStream in) {
        field1_x_position = in.readInt();
        field2_y_position = in.readInt();
        field3_width = in.readInt();
        field4_height = in.readInt();
        field5_grbit = in.readShort();
        field6_icrt = in.readShort();
    }

    /** sets the drawing order */
    public void aU(short value) {
        field6_icrt = value;
    }

    /** the drawing order */
    public short aWy() {
        return field6_icrt;
    }

    /** sets whether colours vary by point */
    public void fR(boolean value) {
        // Only bit 0 changes. For example, grbit 0x0004 set to true gives 0x0005, and 0x0005 set
        // to false gives 0x0004.
        field5_grbit = (short) (value ? field5_grbit | 0x1 : field5_grbit & ~0x1);
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        // The body length is 20: four 4-byte ints and two shorts.
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        LittleEndian.putInt(data, 4 + offset, field1_x_position);
        LittleEndian.putInt(data, 8 + offset, field2_y_position);
        LittleEndian.putInt(data, 12 + offset, field3_width);
        LittleEndian.putInt(data, 16 + offset, field4_height);
        // The two shorts follow the ints at offsets 20 and 22, after 4 + 16 bytes.
        LittleEndian.putShort(data, 20 + offset, field5_grbit);
        LittleEndian.putShort(data, 22 + offset, field6_icrt);
        return getRecordSize();
    }

    @Override
    public int getRecordSize() {
        // The 4 header bytes plus 16 bytes of ints and 4 bytes of shorts.
        return 4 + 20;
    }

    @Override
    public short getSid() {
        return sid;
    }

    @Override
    public ChartFormatRecord aUk() {
        ChartFormatRecord rec = new ChartFormatRecord();
        // The reserved ints are copied too, so the copy serializes the same bytes as this record.
        rec.field1_x_position = field1_x_position;
        rec.field2_y_position = field2_y_position;
        rec.field3_width = field3_width;
        rec.field4_height = field4_height;
        rec.field5_grbit = field5_grbit;
        rec.field6_icrt = field6_icrt;
        return rec;
    }

}
