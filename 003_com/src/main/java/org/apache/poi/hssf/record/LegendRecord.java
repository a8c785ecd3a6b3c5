package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * LEGEND: the position, size and layout of a chart legend. Sizes are in 1/4000 of the chart.
 */
public final class LegendRecord extends Record {

    public static final short sid = 0x1015;

    private int field_1_xAxisUpperLeft;

    private int field_2_yAxisUpperLeft;

    private int field_3_xSize;

    private int field_4_ySize;

    /** 0 bottom, 1 corner, 2 top, 3 right, 4 left, 7 not docked */
    private byte field_5_type;

    /** 0 close, 1 medium, 2 open */
    private byte field_6_spacing;

    /** bit 0 automatic position, 1 automatic series, 2 automatic x, 3 automatic y, 4 vertical, 5 data table */
    private short field_7_options;

    public LegendRecord() {
    }

    public LegendRecord(RecordInputStream in) {
        field_1_xAxisUpperLeft = in.readInt();
        field_2_yAxisUpperLeft = in.readInt();
        field_3_xSize = in.readInt();
        field_4_ySize = in.readInt();
        field_5_type = in.readByte();
        field_6_spacing = in.readByte();
        field_7_options = in.readShort();
    }

    /** sets the left */
    public void CW(int value) {
        field_1_xAxisUpperLeft = value;
    }

    /** sets the top */
    public void CX(int value) {
        field_2_yAxisUpperLeft = value;
    }

    /** sets the width */
    public void CY(int value) {
        field_3_xSize = value;
    }

    /** sets the height */
    public void CZ(int value) {
        field_4_ySize = value;
    }

    /** sets the position */
    public void L(byte value) {
        field_5_type = value;
    }

    /** sets the spacing */
    public void M(byte value) {
        field_6_spacing = value;
    }

    /** sets whether the position is automatic */
    public void gi(boolean value) {
        field_7_options = (short) (value ? field_7_options | 0x1 : field_7_options & ~0x1);
    }

    /** sets whether the series are automatic */
    public void gm(boolean value) {
        field_7_options = (short) (value ? field_7_options | 0x2 : field_7_options & ~0x2);
    }

    /** sets whether x is automatic */
    public void gn(boolean value) {
        field_7_options = (short) (value ? field_7_options | 0x4 : field_7_options & ~0x4);
    }

    /** sets whether y is automatic */
    public void go(boolean value) {
        field_7_options = (short) (value ? field_7_options | 0x8 : field_7_options & ~0x8);
    }

    /** sets whether the legend is vertical */
    public void gp(boolean value) {
        field_7_options = (short) (value ? field_7_options | 0x10 : field_7_options & ~0x10);
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        LittleEndian.putInt(data, 4 + offset, field_1_xAxisUpperLeft);
        LittleEndian.putInt(data, 8 + offset, field_2_yAxisUpperLeft);
        LittleEndian.putInt(data, 12 + offset, field_3_xSize);
        LittleEndian.putInt(data, 16 + offset, field_4_ySize);
        data[20 + offset] = field_5_type;
        data[21 + offset] = field_6_spacing;
        LittleEndian.putShort(data, 22 + offset, field_7_options);
        return getRecordSize();
    }

    @Override
    public int getRecordSize() {
        return 4 + 20;
    }

    @Override
    public short getSid() {
        return sid;
    }

    @Override
    public LegendRecord aUk() {
        LegendRecord rec = new LegendRecord();
        rec.field_1_xAxisUpperLeft = field_1_xAxisUpperLeft;
        rec.field_2_yAxisUpperLeft = field_2_yAxisUpperLeft;
        rec.field_3_xSize = field_3_xSize;
        rec.field_4_ySize = field_4_ySize;
        rec.field_5_type = field_5_type;
        rec.field_6_spacing = field_6_spacing;
        rec.field_7_options = field_7_options;
        return rec;
    }

}
