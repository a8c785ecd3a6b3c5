package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * PANE: the split or frozen panes of a sheet.
 */
public final class PaneRecord extends Record {

    public static final short sid = 0x41;

    /** horizontal split position: twips when split, columns when frozen */
    private short field_1_x;

    /** vertical split position: twips when split, rows when frozen */
    private short field_2_y;

    /** the top row of the bottom pane */
    private short field_3_topRow;

    /** the left column of the right pane */
    private short field_4_leftColumn;

    /** 0 lower right, 1 upper right, 2 lower left, 3 upper left */
    private short field_5_activePane;

    public PaneRecord() {
    }

    public PaneRecord(RecordInputStream in) {
        field_1_x = in.readShort();
        field_2_y = in.readShort();
        field_3_topRow = in.readShort();
        field_4_leftColumn = in.readShort();
        field_5_activePane = in.readShort();
    }

    /** sets the horizontal split position */
    public void cn(short value) {
        field_1_x = value;
    }

    /** sets the vertical split position */
    public void co(short value) {
        field_2_y = value;
    }

    /** sets the top row */
    public void as(short value) {
        field_3_topRow = value;
    }

    /** sets the left column */
    public void cp(short value) {
        field_4_leftColumn = value;
    }

    /** sets the active pane */
    public void cq(short value) {
        field_5_activePane = value;
    }

    /** the horizontal split position */
    public short bbp() {
        return field_1_x;
    }

    /** the vertical split position */
    public short bbq() {
        return field_2_y;
    }

    /** the top row */
    public short aSD() {
        return field_3_topRow;
    }

    /** the left column */
    public short bbr() {
        return field_4_leftColumn;
    }

    /** the active pane */
    public short bbs() {
        return field_5_activePane;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        LittleEndian.putShort(data, 4 + offset, field_1_x);
        LittleEndian.putShort(data, 6 + offset, field_2_y);
        LittleEndian.putShort(data, 8 + offset, field_3_topRow);
        LittleEndian.putShort(data, 10 + offset, field_4_leftColumn);
        LittleEndian.putShort(data, 12 + offset, field_5_activePane);
        return getRecordSize();
    }

    @Override
    public int getRecordSize() {
        return 4 + 10;
    }

    @Override
    public short getSid() {
        return sid;
    }

    @Override
    public PaneRecord aUk() {
        PaneRecord rec = new PaneRecord();
        rec.field_1_x = field_1_x;
        rec.field_2_y = field_2_y;
        rec.field_3_topRow = field_3_topRow;
        rec.field_4_leftColumn = field_4_leftColumn;
        rec.field_5_activePane = field_5_activePane;
        return rec;
    }

}
