/*
 * Carries the six 16-bit fields that describe a chart series: the data types of its categories and
 * values, their counts, and the bubble-size type and count. The stream constructor reads them in
 * field order and the setters change them one at a time. serialize writes them back in that same
 * order, so the read layout and the write layout match.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * SERIES: a data series of a chart: the types and counts of its values.
 */
public final class SeriesRecord extends Record {

    public static final short sid = 0x1003;

    /** 1 numbers, 3 text */
    private short field_1_categoryDataType;

    /** 1 numbers */
    private short field_2_valuesDataType;

    private short field_3_numCategories;

    private short field_4_numValues;

    private short field_5_bubbleSeriesType;

    private short field_6_numBubbleValues;

    /**
     * The default constructor leaves all six fields zero until the setters fill them.
     */
    public SeriesRecord() {
    }

    /**
     * The six reads must stay in this order, because they mirror the offsets 4 to 14 that
     * serialize uses.
     */
    public SeriesRecord(RecordInputStream in) {
        field_1_categoryDataType = in.readShort();
        field_2_valuesDataType = in.readShort();
        field_3_numCategories = in.readShort();
        field_4_numValues = in.readShort();
        field_5_bubbleSeriesType = in.readShort();
        field_6_numBubbleValues = in.readShort();
    }

    public void setCategoryDataType(short value) {
        field_1_categoryDataType = value;
    }

    /** sets the type of the values */
    public void cK(short value) {
        field_2_valuesDataType = value;
    }

    /** sets the number of categories */
    public void cI(short value) {
        field_3_numCategories = value;
    }

    /** sets the number of values */
    public void cJ(short value) {
        field_4_numValues = value;
    }

    /** sets the type of the bubble sizes */
    public void cH(short value) {
        field_5_bubbleSeriesType = value;
    }

    /** sets the number of bubble sizes */
    public void cL(short value) {
        field_6_numBubbleValues = value;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        // The body length is 12, the six shorts; getRecordSize adds the 4-byte header to make 16.
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        // Each field takes two bytes, so field n sits at offset 4 + 2 * (n - 1); the bubble count,
        // field 6, lands at 14.
        LittleEndian.putShort(data, 4 + offset, field_1_categoryDataType);
        LittleEndian.putShort(data, 6 + offset, field_2_valuesDataType);
        LittleEndian.putShort(data, 8 + offset, field_3_numCategories);
        LittleEndian.putShort(data, 10 + offset, field_4_numValues);
        LittleEndian.putShort(data, 12 + offset, field_5_bubbleSeriesType);
        LittleEndian.putShort(data, 14 + offset, field_6_numBubbleValues);
        return getRecordSize();
    }

    @Override
    public int getRecordSize() {
        return 4 + 12;
    }

    @Override
    public short getSid() {
        return sid;
    }

    @Override
    public SeriesRecord aUk() {
        // Every field is copied onto a new record, so the setters on the copy leave this one
        // unchanged.
        SeriesRecord rec = new SeriesRecord();
        rec.field_1_categoryDataType = field_1_categoryDataType;
        rec.field_2_valuesDataType = field_2_valuesDataType;
        rec.field_3_numCategories = field_3_numCategories;
        rec.field_4_numValues = field_4_numValues;
        rec.field_5_bubbleSeriesType = field_5_bubbleSeriesType;
        rec.field_6_numBubbleValues = field_6_numBubbleValues;
        return rec;
    }

}
