/*
 * Holds a chart text with its id, its declared character count and a 16-bit flag, and writes it as
 * a SERIESTEXT record. The stream constructor reads the flag and uses bit 0 to choose between Di
 * and Dj for the characters. serialize and getRecordSize test the same bit to use two bytes or one
 * byte per character. The count and the flag are set apart from the text, so callers keep them in
 * step with setText.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * SERIESTEXT: a text of a chart, such as a series name or a title.
 */
public final class SeriesTextRecord extends Record {

    public static final short sid = 0x100D;

    /** always 0 */
    private short field_1_id;

    /** the number of characters */
    private int field_2_textLength;

    /** 1 when the characters are 16 bits */
    private byte field_3_is16bit;

    private String field_4_text;

    public SeriesTextRecord() {
        field_4_text = "";
    }

    public SeriesTextRecord(RecordInputStream in) {
        field_1_id = in.readShort();
        field_2_textLength = in.bck();
        field_3_is16bit = in.readByte();
        field_4_text = (field_3_is16bit & 0x01) != 0 ? in.Di(field_2_textLength) : in.Dj(field_2_textLength);
    }

    /** sets the id */
    public void cM(short value) {
        field_1_id = value;
    }

    /** sets the number of characters */
    public void pm(int value) {
        field_2_textLength = value;
    }

    /** sets whether the characters are 16 bits */
    public void S(byte value) {
        field_3_is16bit = value;
    }

    public void setText(String value) {
        field_4_text = value;
    }

    public String getText() {
        return field_4_text;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        LittleEndian.putShort(data, 4 + offset, field_1_id);
        data[6 + offset] = (byte) field_2_textLength;
        data[7 + offset] = field_3_is16bit;
        // The loop runs over the declared count, not over the string. Missing characters are
        // written as zero and extra ones are left out, so a count of 5 with the text "Hi" writes
        // three zero characters after it.
        for (int i = 0; i < field_2_textLength; i++) {
            char c = i < field_4_text.length() ? field_4_text.charAt(i) : 0;
            if ((field_3_is16bit & 0x01) != 0) {
                LittleEndian.putShort(data, 8 + i * 2 + offset, (short) c);
            } else {
                data[8 + i + offset] = (byte) c;
            }
        }
        return getRecordSize();
    }

    @Override
    public int getRecordSize() {
        // The four header bytes plus the id, count and flag make 8. "Sales" in 8-bit form gives 8
        // + 5 = 13 bytes, and in 16-bit form it gives 8 + 10 = 18.
        return 4 + 4 + field_2_textLength * ((field_3_is16bit & 0x01) != 0 ? 2 : 1);
    }

    @Override
    public short getSid() {
        return sid;
    }

    @Override
    public SeriesTextRecord aUk() {
        SeriesTextRecord rec = new SeriesTextRecord();
        rec.field_1_id = field_1_id;
        rec.field_2_textLength = field_2_textLength;
        rec.field_3_is16bit = field_3_is16bit;
        rec.field_4_text = field_4_text;
        return rec;
    }

}
