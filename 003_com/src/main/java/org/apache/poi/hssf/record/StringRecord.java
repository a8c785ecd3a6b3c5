/*
 * Keeps the text result of a formula and writes it as a STRING record. Reading goes through
 * readString on the stream. serialize always writes the character count, a flag byte of 1 and two
 * bytes per character, and getRecordSize counts the same bytes.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * STRING: the text result of the formula in the record before it.
 */
public final class StringRecord extends Record {

    public static final short sid = 0x207;

    private String field_3_string;

    public StringRecord() {
        field_3_string = "";
    }

    public StringRecord(RecordInputStream in) {
        field_3_string = in.readString();
    }

    /**
     * @return the text result
     */
    public String getString() {
        return field_3_string;
    }

    public void setString(String string) {
        field_3_string = string;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        LittleEndian.putUShort(data, 4 + offset, field_3_string.length());
        // The flag is fixed at 1, so every character takes two bytes, plain ASCII included.
        data[6 + offset] = 1;
        for (int i = 0; i < field_3_string.length(); i++) {
            LittleEndian.putShort(data, 7 + i * 2 + offset, (short) field_3_string.charAt(i));
        }
        return getRecordSize();
    }

    @Override
    public int getRecordSize() {
        // Three bytes cover the count and the flag, so "abc" gives 4 + 3 + 6 = 13.
        return 4 + 3 + field_3_string.length() * 2;
    }

    @Override
    public short getSid() {
        return sid;
    }

    @Override
    public StringRecord aUk() {
        StringRecord rec = new StringRecord();
        rec.field_3_string = field_3_string;
        return rec;
    }
}
