package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * AXCEXT: the scale of a category or date axis.
 */
public final class AxisOptionsRecord extends Record {

    public static final short sid = 0x1062;

    private short field_1_minimumCategory;

    private short field_2_maximumCategory;

    private short field_3_majorUnitValue;

    private short field_4_majorUnit;

    private short field_5_minorUnitValue;

    private short field_6_minorUnit;

    private short field_7_baseUnit;

    private short field_8_crossingPoint;

    /** bit 0-3 automatic minimum, maximum, major, minor; 4 date axis; 5 automatic base; 6 automatic crossing; 7 automatic date settings */
    private short field_9_options;

    public AxisOptionsRecord() {
    }

    public AxisOptionsRecord(RecordInputStream in) {
        field_1_minimumCategory = in.readShort();
        field_2_maximumCategory = in.readShort();
        field_3_majorUnitValue = in.readShort();
        field_4_majorUnit = in.readShort();
        field_5_minorUnitValue = in.readShort();
        field_6_minorUnit = in.readShort();
        field_7_baseUnit = in.readShort();
        field_8_crossingPoint = in.readShort();
        field_9_options = in.readShort();
    }

    /** sets the minimum category */
    public void aD(short value) {
        field_1_minimumCategory = value;
    }

    /** sets the maximum category */
    public void aE(short value) {
        field_2_maximumCategory = value;
    }

    /** sets the major step */
    public void aF(short value) {
        field_3_majorUnitValue = value;
    }

    /** sets the unit of the major step */
    public void aG(short value) {
        field_4_majorUnit = value;
    }

    /** sets the minor step */
    public void aH(short value) {
        field_5_minorUnitValue = value;
    }

    /** sets whether the minimum is automatic */
    public void fF(boolean value) {
        field_9_options = (short) (value ? field_9_options | 0x1 : field_9_options & ~0x1);
    }

    /** sets whether the maximum is automatic */
    public void fG(boolean value) {
        field_9_options = (short) (value ? field_9_options | 0x2 : field_9_options & ~0x2);
    }

    /** sets whether the major step is automatic */
    public void fH(boolean value) {
        field_9_options = (short) (value ? field_9_options | 0x4 : field_9_options & ~0x4);
    }

    /** sets whether the minor step is automatic */
    public void fI(boolean value) {
        field_9_options = (short) (value ? field_9_options | 0x8 : field_9_options & ~0x8);
    }

    /** sets whether the axis is a date axis */
    public void fJ(boolean value) {
        field_9_options = (short) (value ? field_9_options | 0x10 : field_9_options & ~0x10);
    }

    /** sets whether the base unit is automatic */
    public void fK(boolean value) {
        field_9_options = (short) (value ? field_9_options | 0x20 : field_9_options & ~0x20);
    }

    /** sets whether the crossing is automatic */
    public void fL(boolean value) {
        field_9_options = (short) (value ? field_9_options | 0x40 : field_9_options & ~0x40);
    }

    /** sets whether the date settings are automatic */
    public void fM(boolean value) {
        field_9_options = (short) (value ? field_9_options | 0x80 : field_9_options & ~0x80);
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        LittleEndian.putShort(data, 4 + offset, field_1_minimumCategory);
        LittleEndian.putShort(data, 6 + offset, field_2_maximumCategory);
        LittleEndian.putShort(data, 8 + offset, field_3_majorUnitValue);
        LittleEndian.putShort(data, 10 + offset, field_4_majorUnit);
        LittleEndian.putShort(data, 12 + offset, field_5_minorUnitValue);
        LittleEndian.putShort(data, 14 + offset, field_6_minorUnit);
        LittleEndian.putShort(data, 16 + offset, field_7_baseUnit);
        LittleEndian.putShort(data, 18 + offset, field_8_crossingPoint);
        LittleEndian.putShort(data, 20 + offset, field_9_options);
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
    public AxisOptionsRecord aUk() {
        AxisOptionsRecord rec = new AxisOptionsRecord();
        rec.field_1_minimumCategory = field_1_minimumCategory;
        rec.field_2_maximumCategory = field_2_maximumCategory;
        rec.field_3_majorUnitValue = field_3_majorUnitValue;
        rec.field_4_majorUnit = field_4_majorUnit;
        rec.field_5_minorUnitValue = field_5_minorUnitValue;
        rec.field_6_minorUnit = field_6_minorUnit;
        rec.field_7_baseUnit = field_7_baseUnit;
        rec.field_8_crossingPoint = field_8_crossingPoint;
        rec.field_9_options = field_9_options;
        return rec;
    }

}
