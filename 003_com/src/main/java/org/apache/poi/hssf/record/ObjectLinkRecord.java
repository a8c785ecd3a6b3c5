package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * OBJECTLINK: links a chart text to the chart, an axis, a series or a point.
 */
public final class ObjectLinkRecord extends Record {

    public static final short sid = 0x1027;

    /** 1 chart title, 2 value axis, 3 category axis, 4 series or point, 7 series axis */
    private short field_1_anchorId;

    /** the series */
    private short field_2_link1;

    /** the point */
    private short field_3_link2;

    public ObjectLinkRecord() {
    }

    public ObjectLinkRecord(RecordInputStream in) {
        field_1_anchorId = in.readShort();
        field_2_link1 = in.readShort();
        field_3_link2 = in.readShort();
    }

    /** sets what the text belongs to */
    /** @return what the text is linked to: 1 chart title, 2 value axis, 3 category axis, 4 series */
    public short bbg() {
        return field_1_anchorId;
    }

    public void cj(short value) {
        field_1_anchorId = value;
    }

    /** sets the series */
    public void ck(short value) {
        field_2_link1 = value;
    }

    /** sets the point */
    public void cl(short value) {
        field_3_link2 = value;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        LittleEndian.putShort(data, 4 + offset, field_1_anchorId);
        LittleEndian.putShort(data, 6 + offset, field_2_link1);
        LittleEndian.putShort(data, 8 + offset, field_3_link2);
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
    public ObjectLinkRecord aUk() {
        ObjectLinkRecord rec = new ObjectLinkRecord();
        rec.field_1_anchorId = field_1_anchorId;
        rec.field_2_link1 = field_2_link1;
        rec.field_3_link2 = field_3_link2;
        return rec;
    }

}
