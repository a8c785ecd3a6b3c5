/*
 * Holds two 32-bit growth factors. The stream constructor reads them, Df and Dg replace them,
 * serialize writes them after the header and aUk copies them. The class has no getters, so the
 * values only pass through.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * PLOTGROWTH: how fonts of a chart grow with the plot area, as 16.16 fixed point factors.
 */
public final class PlotGrowthRecord extends Record {

    public static final short sid = 0x1064;

    private int field_1_horizontalScale;

    private int field_2_verticalScale;

    public PlotGrowthRecord() {
    }

    public PlotGrowthRecord(RecordInputStream in) {
        // The horizontal factor comes first, then the vertical one, and serialize writes them in
        // the same order at offsets 4 and 8.
        field_1_horizontalScale = in.readInt();
        field_2_verticalScale = in.readInt();
    }

    /** sets the horizontal factor */
    public void Df(int value) {
        // Stored as given; in 16.16 fixed point a factor of 1.0 is 0x10000 (65536).
        field_1_horizontalScale = value;
    }

    /** sets the vertical factor */
    public void Dg(int value) {
        field_2_verticalScale = value;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        LittleEndian.putInt(data, 4 + offset, field_1_horizontalScale);
        LittleEndian.putInt(data, 8 + offset, field_2_verticalScale);
        return getRecordSize();
    }

    @Override
    public int getRecordSize() {
        // There are eight body bytes, so the length field written by serialize is 8.
        return 4 + 8;
    }

    @Override
    public short getSid() {
        return sid;
    }

    @Override
    public PlotGrowthRecord aUk() {
        PlotGrowthRecord rec = new PlotGrowthRecord();
        rec.field_1_horizontalScale = field_1_horizontalScale;
        rec.field_2_verticalScale = field_2_verticalScale;
        return rec;
    }

}
