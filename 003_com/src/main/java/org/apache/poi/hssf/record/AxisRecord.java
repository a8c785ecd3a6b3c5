/*
 * Models a chart axis as a type short followed by four reserved ints. Nothing in the class sets
 * the reserved values, but whatever the stream held is kept and written back unchanged, so a
 * read-then-serialize round trip preserves them. A record made with the no-argument constructor
 * writes zeros for them.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * AXIS: an axis of a chart; four reserved ints follow the type.
 */
public final class AxisRecord extends Record {

    public static final short sid = 0x101D;

    /** 0 category, 1 value, 2 series */
    private short field_1_axisType;

    private int field_2_reserved1;

    private int field_3_reserved2;

    private int field_4_reserved3;

    private int field_5_reserved4;

    public AxisRecord() {
    }

    public AxisRecord(RecordInputStream in) {
        field_1_axisType = in.readShort();
        field_2_reserved1 = in.readInt();
        field_3_reserved2 = in.readInt();
        field_4_reserved3 = in.readInt();
        field_5_reserved4 = in.readInt();
    }

    /** @return the axis type: 0 category, 1 value, 2 series */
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
        // The short type goes at 4, then the reserved ints at 6, 10, 14 and 18, giving the 22
        // bytes that the method returns.
        LittleEndian.putShort(data, 4 + offset, field_1_axisType);
        LittleEndian.putInt(data, 6 + offset, field_2_reserved1);
        LittleEndian.putInt(data, 10 + offset, field_3_reserved2);
        LittleEndian.putInt(data, 14 + offset, field_4_reserved3);
        LittleEndian.putInt(data, 18 + offset, field_5_reserved4);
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
    public AxisRecord aUk() {
        // The copy takes the reserved ints as well, so a copied record serializes to the same
        // bytes as this one.
        AxisRecord rec = new AxisRecord();
        rec.field_1_axisType = field_1_axisType;
        rec.field_2_reserved1 = field_2_reserved1;
        rec.field_3_reserved2 = field_3_reserved2;
        rec.field_4_reserved3 = field_4_reserved3;
        rec.field_5_reserved4 = field_5_reserved4;
        return rec;
    }

}
