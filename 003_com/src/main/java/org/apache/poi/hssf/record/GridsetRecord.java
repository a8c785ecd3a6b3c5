/*
 * Holds a single flag short, read and written after the header. gj changes bit 0 only, and aUk
 * copies the value.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * GRIDSET: whether the user changed the printing of gridlines.
 */
public final class GridsetRecord extends Record {

    public static final short sid = 0x82;

    /** 1 when changed */
    private short field_1_gridset_flag;

    public GridsetRecord() {
    }

    public GridsetRecord(RecordInputStream in) {
        field_1_gridset_flag = in.readShort();
    }

    /** sets whether the printing of gridlines was changed */
    public void gj(boolean value) {
        // Only bit 0 changes; e.g. 0x0 becomes 0x1 on true and 0x1 returns to 0x0 on false, while
        // any higher bits of a value that was read are kept.
        field_1_gridset_flag = (short) (value ? field_1_gridset_flag | 0x1 : field_1_gridset_flag & ~0x1);
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        LittleEndian.putShort(data, 4 + offset, field_1_gridset_flag);
        return getRecordSize();
    }

    @Override
    public int getRecordSize() {
        // 4-byte header plus one short.
        return 4 + 2;
    }

    @Override
    public short getSid() {
        return sid;
    }

    @Override
    public GridsetRecord aUk() {
        GridsetRecord rec = new GridsetRecord();
        rec.field_1_gridset_flag = field_1_gridset_flag;
        return rec;
    }

}
