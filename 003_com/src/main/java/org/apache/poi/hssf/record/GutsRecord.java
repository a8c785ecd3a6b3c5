/*
 * Holds four shorts: the row gutter width, the column gutter height and the two outline level
 * maxima. The stream constructor reads them in that order and serialize writes them in the same
 * order after the header. Setters bY, bZ, ca and cb each store one field without checks, and aUk
 * copies all four.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * GUTS: the size of the row and column outline gutters and the deepest outline levels.
 */
public final class GutsRecord extends Record {

    public static final short sid = 0x80;

    /** width of the row gutter */
    private short field_1_left_row_gutter;

    /** height of the column gutter */
    private short field_2_top_col_gutter;

    /** deepest row outline level + 1 */
    private short field_3_row_level_max;

    /** deepest column outline level + 1 */
    private short field_4_col_level_max;

    public GutsRecord() {
    }

    public GutsRecord(RecordInputStream in) {
        field_1_left_row_gutter = in.readShort();
        field_2_top_col_gutter = in.readShort();
        field_3_row_level_max = in.readShort();
        field_4_col_level_max = in.readShort();
    }

    public void bY(short value) {
        field_1_left_row_gutter = value;
    }

    public void bZ(short value) {
        field_2_top_col_gutter = value;
    }

    /**
     * The value is stored as given; the field holds the deepest level plus one, so a deepest row
     * level of 2 is passed as 3.
     */
    public void ca(short value) {
        field_3_row_level_max = value;
    }

    public void cb(short value) {
        field_4_col_level_max = value;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        // Offsets 4, 6, 8 and 10 follow the read order of the stream constructor, and the two must
        // stay in step.
        LittleEndian.putShort(data, 4 + offset, field_1_left_row_gutter);
        LittleEndian.putShort(data, 6 + offset, field_2_top_col_gutter);
        LittleEndian.putShort(data, 8 + offset, field_3_row_level_max);
        LittleEndian.putShort(data, 10 + offset, field_4_col_level_max);
        return getRecordSize();
    }

    @Override
    public int getRecordSize() {
        // 4-byte header plus four 2-byte fields, 12 in all.
        return 4 + 8;
    }

    @Override
    public short getSid() {
        return sid;
    }

    @Override
    public GutsRecord aUk() {
        GutsRecord rec = new GutsRecord();
        rec.field_1_left_row_gutter = field_1_left_row_gutter;
        rec.field_2_top_col_gutter = field_2_top_col_gutter;
        rec.field_3_row_level_max = field_3_row_level_max;
        rec.field_4_col_level_max = field_4_col_level_max;
        return rec;
    }

}
