/*
 * Holds the selection of one pane: its pane code, active cell, the index of the range holding that
 * cell, and a list of ranges. A record comes from a body or from the two-int constructor. b copies
 * another selection's cell and ranges but not its pane, and aUk builds on b. serialize writes the
 * layout the stream constructor reads.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * SELECTION: the selected ranges and the active cell of a pane.
 */
public final class SelectionRecord extends Record {

    public static final short sid = 0x1D;

    /** 0 lower right, 1 upper right, 2 lower left, 3 upper left */
    private byte field_1_pane;
    private int field_2_row_active_cell;
    private int field_3_col_active_cell;
    /** the index of the range that holds the active cell */
    private int field_4_active_cell_ref_index;
    /** the selected ranges, each first row, last row, first column, last column */
    private int[][] field_6_refs;

    public SelectionRecord(int activeCellRow, int activeCellCol) {
        field_1_pane = 3;
        field_2_row_active_cell = activeCellRow;
        field_3_col_active_cell = activeCellCol;
        field_4_active_cell_ref_index = 0;
        // A single range covering only the active cell, so index 0 points at it.
        field_6_refs = new int[][] { { activeCellRow, activeCellRow, activeCellCol, activeCellCol } };
    }

    public SelectionRecord(RecordInputStream in) {
        field_1_pane = in.readByte();
        field_2_row_active_cell = in.eV();
        field_3_col_active_cell = in.eV();
        field_4_active_cell_ref_index = in.eV();
        int count = in.eV();
        field_6_refs = new int[count][];
        for (int i = 0; i < count; i++) {
            // Java evaluates the initializer left to right, so the four reads follow body order:
            // rows as unsigned 2-byte values, columns as single unsigned bytes.
            field_6_refs[i] = new int[] { in.eV(), in.eV(), in.bck(), in.bck() };
        }
    }

    /** sets the pane the selection belongs to */
    public void R(byte pane) {
        field_1_pane = pane;
    }

    /**
     * Takes the active cell and the ranges of another selection.
     */
    public void b(SelectionRecord other) {
        field_2_row_active_cell = other.field_2_row_active_cell;
        field_3_col_active_cell = other.field_3_col_active_cell;
        field_4_active_cell_ref_index = other.field_4_active_cell_ref_index;
        // Inner arrays are cloned, so later changes to either record's ranges don't reach the
        // other.
        field_6_refs = new int[other.field_6_refs.length][];
        for (int i = 0; i < field_6_refs.length; i++) {
            field_6_refs[i] = other.field_6_refs[i].clone();
        }
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        data[4 + offset] = field_1_pane;
        LittleEndian.putUShort(data, 5 + offset, field_2_row_active_cell);
        LittleEndian.putUShort(data, 7 + offset, field_3_col_active_cell);
        LittleEndian.putUShort(data, 9 + offset, field_4_active_cell_ref_index);
        LittleEndian.putUShort(data, 11 + offset, field_6_refs.length);
        int pos = 13 + offset;
        for (int[] ref : field_6_refs) {
            LittleEndian.putUShort(data, pos, ref[0]);
            LittleEndian.putUShort(data, pos + 2, ref[1]);
            // Columns go out as their low 8 bits, matching the 1-byte read.
            data[pos + 4] = (byte) ref[2];
            data[pos + 5] = (byte) ref[3];
            pos += 6;
        }
        return getRecordSize();
    }

    @Override
    public int getRecordSize() {
        // 4 header bytes, 9 fixed body bytes (pane 1, three shorts, count 2) and 6 per range; one
        // range gives 19 bytes and a length field of 15.
        return 4 + 9 + field_6_refs.length * 6;
    }

    @Override
    public short getSid() {
        return sid;
    }

    @Override
    public SelectionRecord aUk() {
        SelectionRecord rec = new SelectionRecord(field_2_row_active_cell, field_3_col_active_cell);
        rec.field_1_pane = field_1_pane;
        // This replaces the constructor's default range; the pane is set before because b leaves
        // it unchanged.
        rec.b(this);
        return rec;
    }
}
