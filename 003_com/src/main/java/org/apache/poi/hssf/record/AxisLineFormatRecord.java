package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * AXISLINEFORMAT: which line of an axis the next LINEFORMAT describes.
 */
public final class AxisLineFormatRecord extends Record {

    public static final short sid = 0x1021;

    /** 0 axis line, 1 major grid, 2 minor grid, 3 walls or floor */
    private short field_1_axisType;

    public AxisLineFormatRecord() {
    }

    public AxisLineFormatRecord(RecordInputStream in) {
        field_1_axisType = in.readShort();
    }

    /** @return which line of the axis the format is for */
    public short aVj() {
        return field_1_axisType;
    }

    public void setAxisType(short value) {
        field_1_axisType = value;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        LittleEndian.putShort(data, 4 + offset, field_1_axisType);
        return getRecordSize();
    }

    @Override
    public int getRecordSize() {
        return 4 + 2;
    }

    @Override
    public short getSid() {
        return sid;
    }

    @Override
    public AxisLineFormatRecord aUk() {
        AxisLineFormatRecord rec = new AxisLineFormatRecord();
        rec.field_1_axisType = field_1_axisType;
        return rec;
    }

}
