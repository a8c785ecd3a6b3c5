/*
 * Holds a chart frame's border type and option bits, read and written as two shorts after the
 * header. gi changes only bit 0 of the options, and aUk copies both fields.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * FRAME: the border of a chart element.
 */
public final class FrameRecord extends Record {

    public static final short sid = 0x1032;

    /** 0 regular, 4 shadowed */
    private short field_1_borderType;

    /** bit 0 automatic size, bit 1 automatic position */
    private short field_2_options;

    public FrameRecord() {
    }

    public FrameRecord(RecordInputStream in) {
        field_1_borderType = in.readShort();
        field_2_options = in.readShort();
    }

    /** sets whether the size is automatic */
    public void gi(boolean value) {
        // OR sets bit 0 and AND with ~0x1 clears it, keeping the other bits; e.g. options 0x2 with
        // true gives 0x3, and with false stays 0x2.
        field_2_options = (short) (value ? field_2_options | 0x1 : field_2_options & ~0x1);
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        LittleEndian.putShort(data, 4 + offset, field_1_borderType);
        LittleEndian.putShort(data, 6 + offset, field_2_options);
        return getRecordSize();
    }

    @Override
    public int getRecordSize() {
        // 4-byte header plus two 2-byte fields.
        return 4 + 4;
    }

    @Override
    public short getSid() {
        return sid;
    }

    @Override
    public FrameRecord aUk() {
        FrameRecord rec = new FrameRecord();
        rec.field_1_borderType = field_1_borderType;
        rec.field_2_options = field_2_options;
        return rec;
    }

}
