package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * WINDOW2: how a sheet is shown: gridlines, headings, frozen panes, the top left cell and the zoom.
 */
public final class WindowTwoRecord extends Record {

    public static final short sid = 0x23E;

    /** bit 0 formulas, 1 gridlines, 2 headings, 3 frozen panes, 4 zeros, 5 default gridline colour, 6 right to left, 7 outline symbols, 8 frozen without split, 9 selected, 10 active, 11 page break preview */
    private short field_1_options;

    private short field_2_top_row;

    private short field_3_left_col;

    /** the gridline colour index */
    private int field_4_header_color;

    private short field_5_page_break_zoom;

    private short field_6_normal_zoom;

    private int field_7_reserved;

    public WindowTwoRecord() {
    }

    public WindowTwoRecord(RecordInputStream in) {
        int size = in.available();
        field_1_options = in.readShort();
        field_2_top_row = in.readShort();
        field_3_left_col = in.readShort();
        field_4_header_color = in.readInt();
        // chart sheets store only the first 10 bytes
        if (size > 10) {
            field_5_page_break_zoom = in.readShort();
            field_6_normal_zoom = in.readShort();
        }
        if (size > 14) {
            field_7_reserved = in.readInt();
        }
    }

    /** sets the option flags */
    public void W(short value) {
        field_1_options = value;
    }

    /** Shows or hides the gridlines. */
    public void gL(boolean show) {
        field_1_options = (short) (show ? field_1_options | 0x02 : field_1_options & ~0x02);
    }

    /** sets the top row */
    public void as(short value) {
        field_2_top_row = value;
    }

    /** sets the left column */
    public void at(short value) {
        field_3_left_col = value;
    }

    /** sets the gridline colour index */
    public void Dz(int value) {
        field_4_header_color = value;
    }

    /** sets the zoom of the page break preview */
    public void cY(short value) {
        field_5_page_break_zoom = value;
    }

    /** sets the zoom of the normal view */
    public void cZ(short value) {
        field_6_normal_zoom = value;
    }

    /** the top row */
    public short aSD() {
        return field_2_top_row;
    }

    /** the left column */
    public short aSE() {
        return field_3_left_col;
    }

    /** whether the panes are frozen */
    public boolean bfm() {
        return (field_1_options & 0x8) != 0;
    }

    /** sets whether the panes are frozen */
    public void gN(boolean value) {
        field_1_options = (short) (value ? field_1_options | 0x8 : field_1_options & ~0x8);
    }

    /** sets whether the panes are frozen without a split */
    public void gO(boolean value) {
        field_1_options = (short) (value ? field_1_options | 0x100 : field_1_options & ~0x100);
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        LittleEndian.putShort(data, 4 + offset, field_1_options);
        LittleEndian.putShort(data, 6 + offset, field_2_top_row);
        LittleEndian.putShort(data, 8 + offset, field_3_left_col);
        LittleEndian.putInt(data, 10 + offset, field_4_header_color);
        LittleEndian.putShort(data, 14 + offset, field_5_page_break_zoom);
        LittleEndian.putShort(data, 16 + offset, field_6_normal_zoom);
        LittleEndian.putInt(data, 18 + offset, field_7_reserved);
        return getRecordSize();
    }

    @Override
    public int getRecordSize() {
        return 4 + 18;
    }

    @Override
    public short getSid() {
        return sid;
    }

    @Override
    public WindowTwoRecord aUk() {
        WindowTwoRecord rec = new WindowTwoRecord();
        rec.field_1_options = field_1_options;
        rec.field_2_top_row = field_2_top_row;
        rec.field_3_left_col = field_3_left_col;
        rec.field_4_header_color = field_4_header_color;
        rec.field_5_page_break_zoom = field_5_page_break_zoom;
        rec.field_6_normal_zoom = field_6_normal_zoom;
        rec.field_7_reserved = field_7_reserved;
        return rec;
    }

}
