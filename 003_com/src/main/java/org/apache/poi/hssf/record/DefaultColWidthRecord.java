/*
 * Holds the single 16-bit default column width and writes it as a 6-byte record: sid, body length
 * 2, then the width, all little-endian.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * DEFCOLWIDTH: the width of columns without their own width, in characters.
 */
public final class DefaultColWidthRecord extends Record {

    public static final short sid = 0x55;

    /** the width in characters */
    private short field_1_col_width;

    public DefaultColWidthRecord() {
    }

    public DefaultColWidthRecord(RecordInputStream in) {
        field_1_col_width = in.readShort();
    }

    /** sets the width */
    public void CD(int value) {
        // Only the low 16 bits of value are kept, so a value above 32767 reads back negative from
        // getColWidth, which sign-extends the short: 40000 comes back as -25536.
        field_1_col_width = (short) value;
    }

    /** the width */
    public int getColWidth() {
        return (int) field_1_col_width;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        LittleEndian.putShort(data, 4 + offset, field_1_col_width);
        return getRecordSize();
    }

    @Override
    public int getRecordSize() {
        // Four header bytes plus the one 2-byte width; serialize writes 6 - 4 = 2 as the body
        // length.
        return 4 + 2;
    }

    @Override
    public short getSid() {
        return sid;
    }

    @Override
    public DefaultColWidthRecord aUk() {
        DefaultColWidthRecord rec = new DefaultColWidthRecord();
        rec.field_1_col_width = field_1_col_width;
        return rec;
    }

}
