/*
 * Holds a cell's row, column, style index and text as read from the stream; there are no setters,
 * so a new record keeps row 0, column 0 and empty text. The text is always written as 16-bit
 * characters, so a record read with 8-bit text grows when it is written back.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * LABEL: a cell holding its text directly, as older writers store it. Newer files use LABELSST.
 */
public final class LabelRecord extends Record {

    public static final short sid = 0x204;

    private int field_1_row;
    private short field_2_column;
    private short field_3_xf_index;
    private String field_6_value;

    public LabelRecord() {
        field_6_value = "";
    }

    public LabelRecord(RecordInputStream in) {
        field_1_row = in.eV();
        field_2_column = in.readShort();
        field_3_xf_index = in.readShort();
        field_6_value = in.readString();
    }

    public int getRow() {
        return field_1_row;
    }

    /**
     * @return the text of the cell
     */
    /** the column */
    public short aVU() {
        return field_2_column;
    }

    /** the index of the cell style */
    public short aVV() {
        return field_3_xf_index;
    }

    public String getValue() {
        return field_6_value;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        // The row is written as an unsigned short, so rows from 0 to 65535 round-trip.
        LittleEndian.putUShort(data, 4 + offset, field_1_row);
        LittleEndian.putShort(data, 6 + offset, field_2_column);
        LittleEndian.putShort(data, 8 + offset, field_3_xf_index);
        // A 2-byte character count, then flag byte 1, then 16-bit characters from offset 13.
        LittleEndian.putUShort(data, 10 + offset, field_6_value.length());
        data[12 + offset] = 1;
        for (int i = 0; i < field_6_value.length(); i++) {
            LittleEndian.putShort(data, 13 + i * 2 + offset, (short) field_6_value.charAt(i));
        }
        return getRecordSize();
    }

    @Override
    public int getRecordSize() {
        // 4 header + 2 row + 2 column + 2 style + 2 count + 1 flag = 13, hence 4 + 9; e.g. "abc"
        // gives 13 + 6 = 19.
        return 4 + 9 + field_6_value.length() * 2;
    }

    @Override
    public short getSid() {
        return sid;
    }
}
