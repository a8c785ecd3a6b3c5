package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * DBCELL: ends a block of up to 32 rows with the offsets that lead readers to the block's ROW
 * records and to the first cell of each row.
 */
public final class DBCellRecord extends Record {

    public static final short sid = 0xD7;

    /** the offset from the start of this record back to the first ROW record of the block */
    private int field_1_row_offset;
    /** for each row, the offset of its first cell from the previous one */
    private short[] field_2_cell_offsets;

    public DBCellRecord(int rowOffset, short[] cellOffsets) {
        field_1_row_offset = rowOffset;
        field_2_cell_offsets = cellOffsets;
    }

    public DBCellRecord(RecordInputStream in) {
        field_1_row_offset = in.readInt();
        int size = in.available();
        field_2_cell_offsets = new short[size / 2];
        for (int i = 0; i < field_2_cell_offsets.length; i++) {
            field_2_cell_offsets[i] = in.readShort();
        }
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        LittleEndian.putInt(data, 4 + offset, field_1_row_offset);
        for (int i = 0; i < field_2_cell_offsets.length; i++) {
            LittleEndian.putShort(data, 8 + i * 2 + offset, field_2_cell_offsets[i]);
        }
        return getRecordSize();
    }

    @Override
    public int getRecordSize() {
        return 4 + 4 + field_2_cell_offsets.length * 2;
    }

    @Override
    public short getSid() {
        return sid;
    }
}
