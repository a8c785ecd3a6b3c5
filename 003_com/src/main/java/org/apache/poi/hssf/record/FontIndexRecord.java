/*
 * Carries one short font index, read as two bytes and written back after the 4-byte header; aUk
 * returns a new record with the same index.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * FONTX: the font of a chart text, as an index into the font table.
 */
public final class FontIndexRecord extends Record {

    public static final short sid = 0x1026;

    /** the font index */
    private short field_1_fontIndex;

    public FontIndexRecord() {
    }

    public FontIndexRecord(RecordInputStream in) {
        field_1_fontIndex = in.readShort();
    }

    public void setFontIndex(short value) {
        field_1_fontIndex = value;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        // The length field leaves out the 4-byte sid and length header, so it is 2 here.
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        LittleEndian.putShort(data, 4 + offset, field_1_fontIndex);
        return getRecordSize();
    }

    @Override
    public int getRecordSize() {
        // 4-byte header plus the 2-byte index.
        return 4 + 2;
    }

    @Override
    public short getSid() {
        return sid;
    }

    @Override
    public FontIndexRecord aUk() {
        FontIndexRecord rec = new FontIndexRecord();
        rec.field_1_fontIndex = field_1_fontIndex;
        return rec;
    }

}
