/*
 * Holds the value axis scale of a chart: five 8-byte doubles and a 16-bit option word. The stream
 * constructor reads them in that order, and serialize writes them back in the same order after the
 * 4-byte header. The setters gM, gK, gJ, gI and gL each switch one of the low five option bits,
 * marking one scale value as automatic, and leave every other bit as it was.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * VALUERANGE: the scale of a value axis.
 */
public final class ValueRangeRecord extends Record {

    public static final short sid = 0x101F;

    private double field_1_minimumAxisValue;

    private double field_2_maximumAxisValue;

    private double field_3_majorIncrement;

    private double field_4_minorIncrement;

    private double field_5_categoryAxisCross;

    /** bit 0-4 automatic min, max, major, minor, cross; 5 log scale; 6 reversed; 7 cross at max */
    private short field_6_options;

    public ValueRangeRecord() {
    }

    public ValueRangeRecord(RecordInputStream in) {
        field_1_minimumAxisValue = in.readDouble();
        field_2_maximumAxisValue = in.readDouble();
        field_3_majorIncrement = in.readDouble();
        field_4_minorIncrement = in.readDouble();
        field_5_categoryAxisCross = in.readDouble();
        field_6_options = in.readShort();
    }

    /** sets whether the minimum is automatic */
    public void gM(boolean value) {
        // Sets bit 0 with OR or clears it with AND of the complement; for options 0x1E, true gives
        // 0x1F and false leaves 0x1E.
        field_6_options = (short) (value ? field_6_options | 0x1 : field_6_options & ~0x1);
    }

    /** sets whether the maximum is automatic */
    public void gK(boolean value) {
        field_6_options = (short) (value ? field_6_options | 0x2 : field_6_options & ~0x2);
    }

    /** sets whether the major step is automatic */
    public void gJ(boolean value) {
        field_6_options = (short) (value ? field_6_options | 0x4 : field_6_options & ~0x4);
    }

    /** sets whether the minor step is automatic */
    public void gI(boolean value) {
        field_6_options = (short) (value ? field_6_options | 0x8 : field_6_options & ~0x8);
    }

    /** sets whether the crossing is automatic */
    public void gL(boolean value) {
        field_6_options = (short) (value ? field_6_options | 0x10 : field_6_options & ~0x10);
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        // The doubles sit at 8-byte steps from offset 4 (4, 12, 20, 28, 36), so the option word
        // lands at 44 and the record ends at 46.
        LittleEndian.putDouble(data, 4 + offset, field_1_minimumAxisValue);
        LittleEndian.putDouble(data, 12 + offset, field_2_maximumAxisValue);
        LittleEndian.putDouble(data, 20 + offset, field_3_majorIncrement);
        LittleEndian.putDouble(data, 28 + offset, field_4_minorIncrement);
        LittleEndian.putDouble(data, 36 + offset, field_5_categoryAxisCross);
        LittleEndian.putShort(data, 44 + offset, field_6_options);
        return getRecordSize();
    }

    @Override
    public int getRecordSize() {
        // Five doubles of 8 bytes plus a 2-byte option word make a 42-byte body; with the 4-byte
        // header the record is 46 bytes.
        return 4 + 42;
    }

    @Override
    public short getSid() {
        return sid;
    }

    @Override
    public ValueRangeRecord aUk() {
        ValueRangeRecord rec = new ValueRangeRecord();
        rec.field_1_minimumAxisValue = field_1_minimumAxisValue;
        rec.field_2_maximumAxisValue = field_2_maximumAxisValue;
        rec.field_3_majorIncrement = field_3_majorIncrement;
        rec.field_4_minorIncrement = field_4_minorIncrement;
        rec.field_5_categoryAxisCross = field_5_categoryAxisCross;
        rec.field_6_options = field_6_options;
        return rec;
    }

}
