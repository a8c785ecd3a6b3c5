/*
 * Reads, holds and writes one font entry: the stream constructor fills the fields in file order,
 * the accessors change them, and serialize writes them back in the same order. Italic and
 * strikeout are bits of the attributes short, changed through BitField masks so that the other
 * bits are kept. getRecordSize and serialize both call isWideName, so the size always matches the
 * name width actually written. aUk builds a copy through d, and sameProperties compares every
 * field except the stored name length.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.BitField;
import org.apache.poi.util.BitFieldFactory;
import org.apache.poi.util.LittleEndian;

/**
 * FONT (0x31): one font of the workbook's font table: height in twips, attributes, color index,
 * weight, super/subscript, underline, family, charset and name.
 */
public final class FontRecord extends Record {

    public static final short sid = 0x31;

    /**
     * Mask 0x0002 of attributes; setShortBoolean changes only that bit, leaving strikeout and any
     * others as they are.
     */
    private static final BitField ITALIC = BitFieldFactory.getInstance(0x0002);
    private static final BitField STRIKEOUT = BitFieldFactory.getInstance(0x0008);

    private short fontHeight;
    private short attributes;
    private short colorPaletteIndex;
    private short boldWeight;
    private short superSubScript;
    private byte underline;
    private byte family;
    private byte charset;
    /**
     * Kept as read or as set through H or kq, but serialize writes fontName.length() in its place,
     * so a value set through H alone does not reach the output.
     */
    private byte nameLength;
    private String fontName = "";

    public FontRecord() {
    }

    public FontRecord(RecordInputStream in) {
        fontHeight = in.readShort();
        attributes = in.readShort();
        colorPaletteIndex = in.readShort();
        boldWeight = in.readShort();
        superSubScript = in.readShort();
        underline = in.readByte();
        family = in.readByte();
        charset = in.readByte();
        // Reserved byte, skipped on read; serialize writes 0 in its place.
        in.readByte();
        nameLength = in.readByte();
        // The length is unsigned: a stored byte of -1 means 255 characters.
        int length = nameLength & 0xFF;
        // When no byte is left after the length, options is taken as 0, so the name is read by the
        // branch for a clear bit 0.
        int options = in.available() > 0 ? in.readByte() : 0;
        fontName = (options & 0x01) == 0 ? in.Dj(length) : in.Di(length);
    }

    /** Reads the record from its serialized bytes, header included. */
    public FontRecord(byte[] data) {
        this(ExtendedFormatRecord.open(data));
    }

    /** Copies every field of source. */
    public void d(FontRecord source) {
        fontHeight = source.fontHeight;
        attributes = source.attributes;
        colorPaletteIndex = source.colorPaletteIndex;
        boldWeight = source.boldWeight;
        superSubScript = source.superSubScript;
        underline = source.underline;
        family = source.family;
        charset = source.charset;
        nameLength = source.nameLength;
        // Strings are immutable, so sharing the reference still leaves the two records
        // independent.
        fontName = source.fontName;
    }

    /** The height in twips (1/20 point). */
    public short aYQ() {
        return fontHeight;
    }

    public void bS(short height) {
        fontHeight = height;
    }

    public boolean isItalic() {
        return ITALIC.isSet(attributes);
    }

    public void fr(boolean italic) {
        attributes = ITALIC.setShortBoolean(attributes, italic);
    }

    public boolean aYS() {
        return STRIKEOUT.isSet(attributes);
    }

    public void gd(boolean strike) {
        attributes = STRIKEOUT.setShortBoolean(attributes, strike);
    }

    /** The color palette index. */
    public short getColorPaletteIndex() {
        return colorPaletteIndex;
    }

    public void bU(short color) {
        colorPaletteIndex = color;
    }

    /** The weight: 400 normal, 700 bold. */
    public short getBoldWeight() {
        return boldWeight;
    }

    public void bV(short weight) {
        boldWeight = weight;
    }

    /** 0 normal, 1 superscript, 2 subscript. */
    public short getSuperSubScript() {
        return superSubScript;
    }

    public void bW(short offset) {
        superSubScript = offset;
    }

    /** 0 none, 1 single, 2 double, 0x21 single accounting, 0x22 double accounting. */
    public byte aYY() {
        return underline;
    }

    public void G(byte u) {
        underline = u;
    }

    public byte getCharset() {
        return charset;
    }

    public void H(byte length) {
        nameLength = length;
    }

    public String oQ() {
        return fontName;
    }

    public void kq(String name) {
        // A null name becomes the empty string, and nameLength is the low byte of the new length.
        fontName = name == null ? "" : name;
        nameLength = (byte) fontName.length();
    }

    /**
     * A name needs 16-bit storage once any character is above 0xFF; one such character switches
     * the whole name to 2 bytes per character.
     */
    private boolean isWideName() {
        for (int i = 0; i < fontName.length(); i++) {
            if (fontName.charAt(i) > 0xFF)
                return true;
        }
        return false;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        int size = getRecordSize();
        LittleEndian.putShort(data, 0 + offset, sid);
        LittleEndian.putShort(data, 2 + offset, (short) (size - 4));
        LittleEndian.putShort(data, 4 + offset, fontHeight);
        LittleEndian.putShort(data, 6 + offset, attributes);
        LittleEndian.putShort(data, 8 + offset, colorPaletteIndex);
        LittleEndian.putShort(data, 10 + offset, boldWeight);
        LittleEndian.putShort(data, 12 + offset, superSubScript);
        data[14 + offset] = underline;
        data[15 + offset] = family;
        data[16 + offset] = charset;
        // Reserved byte, written as 0.
        data[17 + offset] = 0;
        data[18 + offset] = (byte) fontName.length();
        boolean wide = isWideName();
        // The flag byte tells a reader which width follows: 1 for 16-bit characters, 0 for 8-bit.
        data[19 + offset] = (byte) (wide ? 1 : 0);
        int pos = 20 + offset;
        for (int i = 0; i < fontName.length(); i++) {
            if (wide) {
                LittleEndian.putShort(data, pos, (short) fontName.charAt(i));
                pos += 2;
            } else {
                // Keeping only the low byte loses nothing here, because isWideName found no
                // character above 0xFF.
                data[pos++] = (byte) fontName.charAt(i);
            }
        }
        return size;
    }

    @Override
    public int getRecordSize() {
        // 20 = 4-byte header + 16 bytes of fixed fields; e.g. "Arial" gives 20 + 5 = 25, and the
        // same five characters stored wide would give 30.
        return 20 + fontName.length() * (isWideName() ? 2 : 1);
    }

    @Override
    public short getSid() {
        return sid;
    }

    @Override
    public FontRecord aUk() {
        FontRecord rec = new FontRecord();
        rec.d(this);
        return rec;
    }

    /** Same attributes and name; the name length field is not compared. */
    public boolean sameProperties(FontRecord o) {
        // The name text itself is compared, so leaving out nameLength still compares the whole
        // name.
        return fontHeight == o.fontHeight && attributes == o.attributes && colorPaletteIndex == o.colorPaletteIndex
                && boldWeight == o.boldWeight && superSubScript == o.superSubScript && underline == o.underline
                && family == o.family && charset == o.charset && fontName.equals(o.fontName);
    }
}
