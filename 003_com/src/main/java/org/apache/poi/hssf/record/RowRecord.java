package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * ROW: a row: its number, its cells' column range, its height and options.
 */
public final class RowRecord extends Record {

    public static final short sid = 0x208;

    /** The size of the record, header included. */
    public static final int ENCODED_SIZE = 20;

    private short field_1_row_number;

    /** first column with a cell */
    private short field_2_first_col;

    /** one past the last column with a cell */
    private short field_3_last_col;

    /** height in twips; bit 15 default height */
    private short field_4_height;

    /** reserved */
    private short field_5_optimize;

    /** reserved */
    private short field_6_reserved;

    /** bits 0-2 outline level, 4 collapsed, 5 zero height, 6 bad font height, 7 formatted, 16-27 style, 28 thick top, 29 thick bottom */
    private int field_7_option_flags;

    public RowRecord() {
        field_2_first_col = -1;
        field_3_last_col = -1;
        field_4_height = 0xFF;
        field_7_option_flags = 0x100;
    }

    public RowRecord(int rowNumber) {
        this();
        field_1_row_number = (short) rowNumber;
    }

    public RowRecord(RecordInputStream in) {
        field_1_row_number = in.readShort();
        field_2_first_col = in.readShort();
        field_3_last_col = in.readShort();
        field_4_height = in.readShort();
        field_5_optimize = in.readShort();
        field_6_reserved = in.readShort();
        field_7_option_flags = in.readInt();
    }

    /** the row number */
    public int bcu() {
        return field_1_row_number & 0xFFFF;
    }

    /** the height in twips */
    public short bcv() {
        return field_4_height;
    }

    public void setRowNumber(int row) {
        field_1_row_number = (short) row;
    }

    /** Sets the height in twips; bit 15 set means the default height. */
    public void setHeight(short height) {
        field_4_height = height;
    }

    public void setZeroHeight(boolean zero) {
        field_7_option_flags = zero ? field_7_option_flags | 0x20 : field_7_option_flags & ~0x20;
    }

    /** Marks the height as set by the user rather than fitted to the font. */
    public void setBadFontHeight(boolean set) {
        field_7_option_flags = set ? field_7_option_flags | 0x40 : field_7_option_flags & ~0x40;
    }

    /** Whether the row has a style of its own. */
    public boolean getFormatted() {
        return (field_7_option_flags & 0x80) != 0;
    }

    public void setFormatted(boolean formatted) {
        field_7_option_flags = formatted ? field_7_option_flags | 0x80 : field_7_option_flags & ~0x80;
    }

    /** The index of the row style. */
    public short getXFIndex() {
        return (short) ((field_7_option_flags >> 16) & 0xFFF);
    }

    public void setXFIndex(short xf) {
        field_7_option_flags = (field_7_option_flags & ~0x0FFF0000) | ((xf & 0xFFF) << 16);
    }

    /** whether the row is hidden (zero height) */
    public boolean bcz() {
        return (field_7_option_flags & 0x20) != 0;
    }

    public void setFirstCol(int col) {
        field_2_first_col = (short) col;
    }

    /** Sets one past the last column with a cell. */
    public void setLastCol(int col) {
        field_3_last_col = (short) col;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        LittleEndian.putShort(data, 4 + offset, field_1_row_number);
        LittleEndian.putShort(data, 6 + offset, field_2_first_col);
        LittleEndian.putShort(data, 8 + offset, field_3_last_col);
        LittleEndian.putShort(data, 10 + offset, field_4_height);
        LittleEndian.putShort(data, 12 + offset, field_5_optimize);
        LittleEndian.putShort(data, 14 + offset, field_6_reserved);
        LittleEndian.putInt(data, 16 + offset, field_7_option_flags);
        return getRecordSize();
    }

    @Override
    public int getRecordSize() {
        return 4 + 16;
    }

    @Override
    public short getSid() {
        return sid;
    }

    @Override
    public RowRecord aUk() {
        RowRecord rec = new RowRecord();
        rec.field_1_row_number = field_1_row_number;
        rec.field_2_first_col = field_2_first_col;
        rec.field_3_last_col = field_3_last_col;
        rec.field_4_height = field_4_height;
        rec.field_5_optimize = field_5_optimize;
        rec.field_6_reserved = field_6_reserved;
        rec.field_7_option_flags = field_7_option_flags;
        return rec;
    }

}
