package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * DEFAULTROWHEIGHT: the height of rows without their own height, in twips.
 */
public final class DefaultRowHeightRecord extends Record {

    public static final short sid = 0x225;

    /** bit 0 height differs from the font, 1 rows hidden */
    private short field_1_option_flags;

    /** the height in twips */
    private short field_2_row_height;

    public DefaultRowHeightRecord() {
    }

    public DefaultRowHeightRecord(RecordInputStream in) {
        field_1_option_flags = in.readShort();
        field_2_row_height = in.readShort();
    }

    /** sets the option flags */
    public void bh(short value) {
        field_1_option_flags = value;
    }

    /** sets the height */
    public void bi(short value) {
        field_2_row_height = value;
    }

    /** the height */
    public short getRowHeight() {
        return field_2_row_height;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        LittleEndian.putShort(data, 4 + offset, field_1_option_flags);
        LittleEndian.putShort(data, 6 + offset, field_2_row_height);
        return getRecordSize();
    }

    @Override
    public int getRecordSize() {
        return 4 + 4;
    }

    @Override
    public short getSid() {
        return sid;
    }

    @Override
    public DefaultRowHeightRecord aUk() {
        DefaultRowHeightRecord rec = new DefaultRowHeightRecord();
        rec.field_1_option_flags = field_1_option_flags;
        rec.field_2_row_height = field_2_row_height;
        return rec;
    }

}
