package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * BAR: a bar or column chart group.
 */
public final class BarRecord extends Record {

    public static final short sid = 0x1017;

    /** space between bars, percent of the bar width */
    private short field_1_barSpace;

    /** space between categories, percent of the bar width */
    private short field_2_categorySpace;

    /** bit 0 horizontal, bit 1 stacked, bit 2 100 percent, bit 3 shadow */
    private short field_3_formatFlags;

    public BarRecord() {
    }

    public BarRecord(RecordInputStream in) {
        field_1_barSpace = in.readShort();
        field_2_categorySpace = in.readShort();
        field_3_formatFlags = in.readShort();
    }

    /** sets the space between bars */
    public void aO(short value) {
        field_1_barSpace = value;
    }

    /** sets the space between categories */
    public void aP(short value) {
        field_2_categorySpace = value;
    }

    /** sets whether the bars are horizontal */
    public void fN(boolean value) {
        field_3_formatFlags = (short) (value ? field_3_formatFlags | 0x1 : field_3_formatFlags & ~0x1);
    }

    /** sets whether the bars are stacked */
    public void fO(boolean value) {
        field_3_formatFlags = (short) (value ? field_3_formatFlags | 0x2 : field_3_formatFlags & ~0x2);
    }

    /** sets whether stacked bars show percentages of the category total */
    public void fP(boolean value) {
        field_3_formatFlags = (short) (value ? field_3_formatFlags | 0x4 : field_3_formatFlags & ~0x4);
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        LittleEndian.putShort(data, 4 + offset, field_1_barSpace);
        LittleEndian.putShort(data, 6 + offset, field_2_categorySpace);
        LittleEndian.putShort(data, 8 + offset, field_3_formatFlags);
        return getRecordSize();
    }

    @Override
    public int getRecordSize() {
        return 4 + 6;
    }

    @Override
    public short getSid() {
        return sid;
    }

    @Override
    public BarRecord aUk() {
        BarRecord rec = new BarRecord();
        rec.field_1_barSpace = field_1_barSpace;
        rec.field_2_categorySpace = field_2_categorySpace;
        rec.field_3_formatFlags = field_3_formatFlags;
        return rec;
    }

}
