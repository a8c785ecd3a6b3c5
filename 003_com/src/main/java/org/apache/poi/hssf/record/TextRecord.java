package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * TEXT: a chart text: alignment, colour, position and options.
 */
public final class TextRecord extends Record {

    public static final short sid = 0x1025;

    /** 1 left, 2 centre, 3 right, 4 justify */
    private byte field_1_horizontalAlignment;

    /** 1 top, 2 centre, 3 bottom, 4 justify */
    private byte field_2_verticalAlignment;

    /** 1 transparent, 2 opaque */
    private short field_3_displayMode;

    private int field_4_rgbColor;

    private int field_5_x;

    private int field_6_y;

    private int field_7_width;

    private int field_8_height;

    /** bit 0 automatic colour, 1 show key, 2 show value, 3 vertical, 4 automatic text, 5 generated */
    private short field_9_options1;

    private short field_10_indexOfColorValue;

    /** bits 0-3 data label placement */
    private short field_11_options2;

    private short field_12_textRotation;

    public TextRecord() {
    }

    public TextRecord(RecordInputStream in) {
        field_1_horizontalAlignment = in.readByte();
        field_2_verticalAlignment = in.readByte();
        field_3_displayMode = in.readShort();
        field_4_rgbColor = in.readInt();
        field_5_x = in.readInt();
        field_6_y = in.readInt();
        field_7_width = in.readInt();
        field_8_height = in.readInt();
        field_9_options1 = in.readShort();
        field_10_indexOfColorValue = in.readShort();
        field_11_options2 = in.readShort();
        field_12_textRotation = in.readShort();
    }

    /** sets the horizontal alignment */
    /** @return the text color, opaque, with the red and blue bytes of the stored colour swapped */
    public int bcV() {
        return 0xFF000000 | (field_4_rgbColor & 0xFF0000) >> 16 | field_4_rgbColor & 0xFF00 | (field_4_rgbColor & 0xFF) << 16;
    }

    /** @return whether the text colour is automatic (the window text colour) */
    public boolean isAutoColor() {
        return (field_9_options1 & 0x1) != 0;
    }

    public void W(byte value) {
        field_1_horizontalAlignment = value;
    }

    /** sets the vertical alignment */
    public void X(byte value) {
        field_2_verticalAlignment = value;
    }

    /** sets the background mode */
    public void bu(short value) {
        field_3_displayMode = value;
    }

    /** sets the colour */
    public void Dr(int value) {
        field_4_rgbColor = value;
    }

    public void setX(int value) {
        field_5_x = value;
    }

    public void setY(int value) {
        field_6_y = value;
    }

    public void setWidth(int value) {
        field_7_width = value;
    }

    public void setHeight(int value) {
        field_8_height = value;
    }

    /** sets the first option flags */
    public void cP(short value) {
        field_9_options1 = value;
    }

    /** sets the colour index */
    public void cQ(short value) {
        field_10_indexOfColorValue = value;
    }

    /** sets the second option flags */
    public void cR(short value) {
        field_11_options2 = value;
    }

    /** sets whether the legend key is shown */
    public void gC(boolean value) {
        field_9_options1 = (short) (value ? field_9_options1 | 0x2 : field_9_options1 & ~0x2);
    }

    /** sets whether the value is shown */
    public void gD(boolean value) {
        field_9_options1 = (short) (value ? field_9_options1 | 0x4 : field_9_options1 & ~0x4);
    }

    /** sets whether the text is vertical */
    public void gE(boolean value) {
        field_9_options1 = (short) (value ? field_9_options1 | 0x8 : field_9_options1 & ~0x8);
    }

    /** sets whether the text is automatic */
    public void gF(boolean value) {
        field_9_options1 = (short) (value ? field_9_options1 | 0x10 : field_9_options1 & ~0x10);
    }

    /** sets whether the text is generated */
    public void gG(boolean value) {
        field_9_options1 = (short) (value ? field_9_options1 | 0x20 : field_9_options1 & ~0x20);
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        data[4 + offset] = field_1_horizontalAlignment;
        data[5 + offset] = field_2_verticalAlignment;
        LittleEndian.putShort(data, 6 + offset, field_3_displayMode);
        LittleEndian.putInt(data, 8 + offset, field_4_rgbColor);
        LittleEndian.putInt(data, 12 + offset, field_5_x);
        LittleEndian.putInt(data, 16 + offset, field_6_y);
        LittleEndian.putInt(data, 20 + offset, field_7_width);
        LittleEndian.putInt(data, 24 + offset, field_8_height);
        LittleEndian.putShort(data, 28 + offset, field_9_options1);
        LittleEndian.putShort(data, 30 + offset, field_10_indexOfColorValue);
        LittleEndian.putShort(data, 32 + offset, field_11_options2);
        LittleEndian.putShort(data, 34 + offset, field_12_textRotation);
        return getRecordSize();
    }

    @Override
    public int getRecordSize() {
        return 4 + 32;
    }

    @Override
    public short getSid() {
        return sid;
    }

    @Override
    public TextRecord aUk() {
        TextRecord rec = new TextRecord();
        rec.field_1_horizontalAlignment = field_1_horizontalAlignment;
        rec.field_2_verticalAlignment = field_2_verticalAlignment;
        rec.field_3_displayMode = field_3_displayMode;
        rec.field_4_rgbColor = field_4_rgbColor;
        rec.field_5_x = field_5_x;
        rec.field_6_y = field_6_y;
        rec.field_7_width = field_7_width;
        rec.field_8_height = field_8_height;
        rec.field_9_options1 = field_9_options1;
        rec.field_10_indexOfColorValue = field_10_indexOfColorValue;
        rec.field_11_options2 = field_11_options2;
        rec.field_12_textRotation = field_12_textRotation;
        return rec;
    }

}
