package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * NOTE: a cell comment: its cell, whether it is shown, its shape and its author.
 */
public final class NoteRecord extends Record {

    public static final short sid = 0x1C;

    private short field_1_row;

    private short field_2_col;

    /** 2 when the comment is always shown */
    private short field_3_flags;

    /** the id of the OBJ record of the comment shape */
    private short field_4_shapeid;

    private String field_6_author;

    public NoteRecord() {
        field_6_author = "";
    }

    public NoteRecord(RecordInputStream in) {
        field_1_row = in.readShort();
        field_2_col = in.readShort();
        field_3_flags = in.readShort();
        field_4_shapeid = in.readShort();
        int length = in.readShort();
        boolean is16bit = (in.readByte() & 0x01) != 0;
        field_6_author = is16bit ? in.Di(length) : in.Dj(length);
        if (in.available() > 0) {
            // a padding byte may follow the author
            in.skip(in.available());
        }
    }

    public int getRow() {
        return field_1_row & 0xFFFF;
    }

    public int getColumn() {
        return field_2_col & 0xFFFF;
    }

    /** 2 when the comment is always shown. */
    public short getFlags() {
        return field_3_flags;
    }

    /** The id of the OBJ record of the comment shape. */
    public int getShapeId() {
        return field_4_shapeid & 0xFFFF;
    }

    public String getAuthor() {
        return field_6_author;
    }

    /** sets the row */
    public void ch(short value) {
        field_1_row = value;
    }

    /** sets the column */
    public void aA(short value) {
        field_2_col = value;
    }

    /** sets the flags: 2 to show the comment */
    public void aB(short value) {
        field_3_flags = value;
    }

    /** sets the id of the comment shape */
    public void ci(short value) {
        field_4_shapeid = value;
    }

    /** sets the author */
    public void mo(String value) {
        field_6_author = value;
    }

    private static boolean hasMultibyte(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) > 0xFF) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        int length = field_6_author.length();
        boolean is16bit = hasMultibyte(field_6_author);
        LittleEndian.putShort(data, 0 + offset, sid);
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        LittleEndian.putShort(data, 4 + offset, field_1_row);
        LittleEndian.putShort(data, 6 + offset, field_2_col);
        LittleEndian.putShort(data, 8 + offset, field_3_flags);
        LittleEndian.putShort(data, 10 + offset, field_4_shapeid);
        LittleEndian.putShort(data, 12 + offset, (short) length);
        data[14 + offset] = (byte) (is16bit ? 1 : 0);
        int pos = 15 + offset;
        for (int i = 0; i < length; i++) {
            char c = field_6_author.charAt(i);
            if (is16bit) {
                LittleEndian.putShort(data, pos, (short) c);
                pos += 2;
            } else {
                data[pos++] = (byte) c;
            }
        }
        // the record ends with a zero byte
        data[pos] = 0;
        return getRecordSize();
    }

    @Override
    public int getRecordSize() {
        return 4 + 11 + field_6_author.length() * (hasMultibyte(field_6_author) ? 2 : 1) + 1;
    }

    @Override
    public short getSid() {
        return sid;
    }

    @Override
    public NoteRecord aUk() {
        NoteRecord rec = new NoteRecord();
        rec.field_1_row = field_1_row;
        rec.field_2_col = field_2_col;
        rec.field_3_flags = field_3_flags;
        rec.field_4_shapeid = field_4_shapeid;
        rec.field_6_author = field_6_author;
        return rec;
    }

}
