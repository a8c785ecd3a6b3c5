/*
 * Holds the fill settings of a chart area: two colour ints, a pattern, a flags short and two
 * palette-index shorts. They are read from a RecordInputStream or set one by one, and written back
 * as a fixed 20-byte little-endian record. The stream constructor reads the fields in the same
 * order that serialize writes them, so the two must change together. aUk builds a separate record
 * with each field copied.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * AREAFORMAT: the fill of a chart area: colours and pattern.
 */
public final class AreaFormatRecord extends Record {

    public static final short sid = 0x100A;

    /** RGB */
    private int field_1_foregroundColor;

    /** RGB */
    private int field_2_backgroundColor;

    /** 0 none, 1 solid */
    private short field_3_pattern;

    /** bit 0 automatic, bit 1 inverted for negative values */
    private short field_4_formatFlags;

    private short field_5_forecolorIndex;

    private short field_6_backcolorIndex;

    public AreaFormatRecord() {
    }

    public AreaFormatRecord(RecordInputStream in) {
        // Reads the six fields in the byte order serialize uses: two 4-byte ints, then four 2-byte
        // shorts, making a 16-byte body.
        field_1_foregroundColor = in.readInt();
        field_2_backgroundColor = in.readInt();
        field_3_pattern = in.readShort();
        field_4_formatFlags = in.readShort();
        field_5_forecolorIndex = in.readShort();
        field_6_backcolorIndex = in.readShort();
    }

    public void setForegroundColor(int value) {
        field_1_foregroundColor = value;
    }

    public void setBackgroundColor(int value) {
        field_2_backgroundColor = value;
    }

    /** sets the pattern */
    public void aw(short value) {
        field_3_pattern = value;
    }

    /** sets whether the fill is automatic */
    public void fE(boolean value) {
        // Sets or clears only bit 0 and keeps the other flag bits. With flags 0x2, true gives 0x3,
        // and false on 0x3 gives 0x2.
        field_4_formatFlags = (short) (value ? field_4_formatFlags | 0x1 : field_4_formatFlags & ~0x1);
    }

    /** sets the palette index of the foreground colour */
    public void ax(short value) {
        field_5_forecolorIndex = value;
    }

    /** sets the palette index of the background colour */
    public void ay(short value) {
        field_6_backcolorIndex = value;
    }

    /** the foreground colour */
    public int getForegroundColor() {
        return field_1_foregroundColor;
    }

    /** the pattern */
    public short getPattern() {
        return field_3_pattern;
    }

    /** whether the fill is automatic */
    public boolean isAutomatic() {
        // Tests bit 0 alone, so other set bits such as 0x2 do not change the result.
        return (field_4_formatFlags & 0x1) != 0;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        // The length field counts only the body: getRecordSize() is 20, so 16 is written after the
        // 4-byte header of id and length. The data array must hold at least offset plus 20 bytes.
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        LittleEndian.putInt(data, 4 + offset, field_1_foregroundColor);
        LittleEndian.putInt(data, 8 + offset, field_2_backgroundColor);
        LittleEndian.putShort(data, 12 + offset, field_3_pattern);
        LittleEndian.putShort(data, 14 + offset, field_4_formatFlags);
        LittleEndian.putShort(data, 16 + offset, field_5_forecolorIndex);
        LittleEndian.putShort(data, 18 + offset, field_6_backcolorIndex);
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
    public AreaFormatRecord aUk() {
        AreaFormatRecord rec = new AreaFormatRecord();
        rec.field_1_foregroundColor = field_1_foregroundColor;
        rec.field_2_backgroundColor = field_2_backgroundColor;
        rec.field_3_pattern = field_3_pattern;
        rec.field_4_formatFlags = field_4_formatFlags;
        rec.field_5_forecolorIndex = field_5_forecolorIndex;
        rec.field_6_backcolorIndex = field_6_backcolorIndex;
        return rec;
    }

}
