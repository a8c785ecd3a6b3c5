/*
 * Carries the colour, pattern, weight, format bits and palette index of one chart line as a fixed
 * 16-byte record. The stream constructor reads the five fields in the order serialize writes them,
 * and aUk returns a new record with every field copied. The weight has no setter in the class, so
 * it keeps what was read, or 0 in a record built with no arguments.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * LINEFORMAT: a line of a chart: colour, pattern and weight.
 */
public final class LineFormatRecord extends Record {

    public static final short sid = 0x1007;

    /** RGB */
    private int field_1_lineColor;

    /** 0 solid, 5 none */
    private short field_2_linePattern;

    /** -1 hairline, 0 narrow, 1 medium, 2 wide */
    private short field_3_weight;

    /** bit 0 automatic, bit 2 axis on */
    private short field_4_format;

    private short field_5_colourPaletteIndex;

    public LineFormatRecord() {
    }

    public LineFormatRecord(RecordInputStream in) {
        field_1_lineColor = in.readInt();
        field_2_linePattern = in.readShort();
        field_3_weight = in.readShort();
        field_4_format = in.readShort();
        field_5_colourPaletteIndex = in.readShort();
    }

    public void setLineColor(int value) {
        field_1_lineColor = value;
    }

    /** sets the pattern */
    public void cd(short value) {
        field_2_linePattern = value;
    }

    /** sets whether the format is automatic */
    public void gq(boolean value) {
        // Only bit 0 changes: true ORs in 0x1 and false clears it with ~0x1, so other bits such as
        // bit 2 keep their values; the cast back to short is needed because the bit operations
        // yield an int.
        field_4_format = (short) (value ? field_4_format | 0x1 : field_4_format & ~0x1);
    }

    /** sets the palette index of the line colour */
    public void ce(short value) {
        field_5_colourPaletteIndex = value;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        // The body is 16 − 4 = 12 bytes: 4 for the colour int and 2 each for the four shorts,
        // matching offsets 4 to 14 below.
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        LittleEndian.putInt(data, 4 + offset, field_1_lineColor);
        LittleEndian.putShort(data, 8 + offset, field_2_linePattern);
        LittleEndian.putShort(data, 10 + offset, field_3_weight);
        LittleEndian.putShort(data, 12 + offset, field_4_format);
        LittleEndian.putShort(data, 14 + offset, field_5_colourPaletteIndex);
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
    public LineFormatRecord aUk() {
        LineFormatRecord rec = new LineFormatRecord();
        rec.field_1_lineColor = field_1_lineColor;
        rec.field_2_linePattern = field_2_linePattern;
        rec.field_3_weight = field_3_weight;
        rec.field_4_format = field_4_format;
        rec.field_5_colourPaletteIndex = field_5_colourPaletteIndex;
        return rec;
    }

}
