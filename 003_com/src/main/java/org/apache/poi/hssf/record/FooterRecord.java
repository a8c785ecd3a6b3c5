/*
 * Holds the footer text, where an empty string means a body of zero bytes both when read and when
 * written. Any other text is written as a 2-byte count, a flag byte of 1 and then 16-bit
 * characters.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * FOOTER: the page footer text. An empty record stands for no text.
 */
public final class FooterRecord extends Record {

    public static final short sid = 0x15;

    private String field_1_text;

    public FooterRecord() {
        field_1_text = "";
    }

    public FooterRecord(RecordInputStream in) {
        // A record with no body means no text, so readString is not called on an empty stream.
        if (in.available() > 0) {
            field_1_text = in.readString();
        } else {
            field_1_text = "";
        }
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        // Empty text writes only the header with length 0, matching getRecordSize.
        if (field_1_text.length() > 0) {
            LittleEndian.putShort(data, 4 + offset, (short) field_1_text.length());
            data[6 + offset] = 1;
            for (int i = 0; i < field_1_text.length(); i++) {
                LittleEndian.putShort(data, 7 + i * 2 + offset, (short) field_1_text.charAt(i));
            }
        }
        return getRecordSize();
    }

    @Override
    public int getRecordSize() {
        // 2-byte count + 1 flag byte + 2 bytes per character; e.g. "Page" gives 4 + 3 + 8 = 15.
        return 4 + (field_1_text.length() > 0 ? 3 + field_1_text.length() * 2 : 0);
    }

    @Override
    public short getSid() {
        return sid;
    }

    @Override
    public FooterRecord aUk() {
        FooterRecord rec = new FooterRecord();
        rec.field_1_text = field_1_text;
        return rec;
    }

}
