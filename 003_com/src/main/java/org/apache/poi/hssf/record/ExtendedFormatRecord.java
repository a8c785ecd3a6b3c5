/*
 * Keeps an XF as nine raw fields read in fixed order from a RecordInputStream or from serialized
 * bytes, and packs every attribute except the font and format indexes as bit ranges inside them
 * through static BitField masks. Each getter and setter reads or rewrites only its own bits,
 * leaving the other bits of the same field as they were. Copies go through e, which both aXN and
 * aUk use, and equals and hashCode compare all nine fields, so two XFs with the same bits are
 * equal wherever they came from. serialize writes the fields in read order as a 24-byte record.
 */
package org.apache.poi.hssf.record;

import java.io.ByteArrayInputStream;

import org.apache.poi.util.BitField;
import org.apache.poi.util.BitFieldFactory;
import org.apache.poi.util.LittleEndian;

/**
 * XF (0xE0): the extended format of a cell or a named style. It names the font and the number
 * format and holds the alignment, borders, fill and protection. Each attribute group has a flag
 * that tells whether this XF sets the group itself or takes it from its parent style.
 */
public final class ExtendedFormatRecord extends Record {

    public static final short sid = 0xE0;

    /**
     * Bits of cellOptions: bit 0 locked, bit 1 hidden, bit 2 the XF type, and bits 4-15 the 12-bit
     * parent style index.
     */
    private static final BitField LOCKED = BitFieldFactory.getInstance(0x0001);
    private static final BitField HIDDEN = BitFieldFactory.getInstance(0x0002);
    private static final BitField XF_TYPE = BitFieldFactory.getInstance(0x0004);
    private static final BitField PARENT_INDEX = BitFieldFactory.getInstance(0xFFF0);

    /**
     * Bits of alignmentOptions: 0-2 horizontal alignment, 3 wrap, 4-6 vertical alignment, 8-15
     * rotation; bit 7 has no mask here and is kept as read.
     */
    private static final BitField ALIGNMENT = BitFieldFactory.getInstance(0x0007);
    private static final BitField WRAP_TEXT = BitFieldFactory.getInstance(0x0008);
    private static final BitField VERTICAL_ALIGNMENT = BitFieldFactory.getInstance(0x0070);
    private static final BitField ROTATION = BitFieldFactory.getInstance(0xFF00);

    /**
     * Bits of indentionOptions: 0-3 the indent, then bits 10-15 one flag per attribute group, in
     * order number format, font, alignment, border, pattern and protection.
     */
    private static final BitField INDENT = BitFieldFactory.getInstance(0x000F);
    private static final BitField FORMAT_FLAG = BitFieldFactory.getInstance(0x0400);
    private static final BitField FONT_FLAG = BitFieldFactory.getInstance(0x0800);
    private static final BitField ALIGNMENT_FLAG = BitFieldFactory.getInstance(0x1000);
    private static final BitField BORDER_FLAG = BitFieldFactory.getInstance(0x2000);
    private static final BitField PATTERN_FLAG = BitFieldFactory.getInstance(0x4000);
    private static final BitField PROTECTION_FLAG = BitFieldFactory.getInstance(0x8000);

    /**
     * Bits of borderOptions: a 4-bit line style per side, left in the lowest nibble up to bottom
     * in the highest.
     */
    private static final BitField BORDER_LEFT = BitFieldFactory.getInstance(0x000F);
    private static final BitField BORDER_RIGHT = BitFieldFactory.getInstance(0x00F0);
    private static final BitField BORDER_TOP = BitFieldFactory.getInstance(0x0F00);
    private static final BitField BORDER_BOTTOM = BitFieldFactory.getInstance(0xF000);

    /**
     * Bits of paletteOptions: 7-bit left and right border colour indexes in bits 0-6 and 7-13, and
     * the two diagonal bits 14-15.
     */
    private static final BitField LEFT_BORDER_COLOR = BitFieldFactory.getInstance(0x007F);
    private static final BitField RIGHT_BORDER_COLOR = BitFieldFactory.getInstance(0x3F80);
    private static final BitField DIAGONAL_FLAGS = BitFieldFactory.getInstance(0xC000);

    /**
     * Bits of the 32-bit additionalPaletteOptions: top colour 0-6, bottom colour 7-13, diagonal
     * colour 14-20, diagonal style 21-24 and fill pattern 26-31; bit 25 has no mask.
     */
    private static final BitField TOP_BORDER_COLOR = BitFieldFactory.getInstance(0x0000007F);
    private static final BitField BOTTOM_BORDER_COLOR = BitFieldFactory.getInstance(0x00003F80);
    private static final BitField DIAGONAL_COLOR = BitFieldFactory.getInstance(0x001FC000);
    private static final BitField DIAGONAL_STYLE = BitFieldFactory.getInstance(0x01E00000);
    private static final BitField FILL_PATTERN = BitFieldFactory.getInstance(0xFC000000);

    /**
     * Bits of fillPaletteOptions: 7-bit foreground colour in bits 0-6 and background colour in
     * bits 7-13.
     */
    private static final BitField FILL_FOREGROUND = BitFieldFactory.getInstance(0x007F);
    private static final BitField FILL_BACKGROUND = BitFieldFactory.getInstance(0x3F80);

    /**
     * Only fontIndex and formatIndex are whole values; the other fields are bit sets read and
     * written through the masks above.
     */
    private short fontIndex;
    private short formatIndex;
    private short cellOptions;
    private short alignmentOptions;
    private short indentionOptions;
    private short borderOptions;
    private short paletteOptions;
    private int additionalPaletteOptions;
    private short fillPaletteOptions;

    public ExtendedFormatRecord() {
    }

    public ExtendedFormatRecord(RecordInputStream in) {
        fontIndex = in.readShort();
        formatIndex = in.readShort();
        cellOptions = in.readShort();
        alignmentOptions = in.readShort();
        indentionOptions = in.readShort();
        borderOptions = in.readShort();
        paletteOptions = in.readShort();
        // additionalPaletteOptions is the only 4-byte field, so the body is eight shorts plus one
        // int, 20 bytes.
        additionalPaletteOptions = in.readInt();
        fillPaletteOptions = in.readShort();
    }

    /** Reads the record from its serialized bytes, header included. */
    public ExtendedFormatRecord(byte[] data) {
        // A call to this() must come first, so the stream it needs is built by the static helper
        // inside the call.
        this(open(data));
    }

    static RecordInputStream open(byte[] data) {
        RecordInputStream in = new RecordInputStream(new ByteArrayInputStream(data));
        in.bcj();
        return in;
    }

    /** Copies every field of source. */
    public void e(ExtendedFormatRecord source) {
        // Copies field by field; every field is a primitive, so the two records share nothing
        // afterwards.
        fontIndex = source.fontIndex;
        formatIndex = source.formatIndex;
        cellOptions = source.cellOptions;
        alignmentOptions = source.alignmentOptions;
        indentionOptions = source.indentionOptions;
        borderOptions = source.borderOptions;
        paletteOptions = source.paletteOptions;
        additionalPaletteOptions = source.additionalPaletteOptions;
        fillPaletteOptions = source.fillPaletteOptions;
    }

    /** A copy of this record. */
    public ExtendedFormatRecord aXN() {
        ExtendedFormatRecord rec = new ExtendedFormatRecord();
        // Delegates to e so the list of copied fields lives in one place.
        rec.e(this);
        return rec;
    }

    @Override
    public ExtendedFormatRecord aUk() {
        return aXN();
    }

    // font, format and parent

    public short aWB() {
        return fontIndex;
    }

    public void bn(short index) {
        fontIndex = index;
    }

    public short aXO() {
        return formatIndex;
    }

    public void bo(short index) {
        formatIndex = index;
    }

    /** The index of the parent style XF; 0xFFF for a style XF. */
    public short aXR() {
        // The masked bits are shifted down by 4, so cellOptions 0xFFF4 gives a parent of 0xFFF.
        return PARENT_INDEX.getShortValue(cellOptions);
    }

    public void bq(short index) {
        // index is shifted up by 4 and merged with bits 0-3, so the locked, hidden and type bits
        // survive; index bits beyond the 12 that fit are dropped.
        cellOptions = PARENT_INDEX.setShortValue(cellOptions, index);
    }

    public void setCellXf(boolean cell) {
        // The bit is stored inverted: setCellXf(true) clears it and setCellXf(false) sets it.
        cellOptions = XF_TYPE.setShortBoolean(cellOptions, !cell);
    }

    // protection

    public boolean isLocked() {
        return LOCKED.isSet(cellOptions);
    }

    public void dY(boolean locked) {
        cellOptions = LOCKED.setShortBoolean(cellOptions, locked);
    }

    public boolean isHidden() {
        return HIDDEN.isSet(cellOptions);
    }

    public void dZ(boolean hidden) {
        cellOptions = HIDDEN.setShortBoolean(cellOptions, hidden);
    }

    // alignment

    public short aXT() {
        // ALIGNMENT has no shift, so the value is the raw low three bits, 0 to 7.
        return ALIGNMENT.getShortValue(alignmentOptions);
    }

    public void bs(short align) {
        alignmentOptions = ALIGNMENT.setShortValue(alignmentOptions, align);
    }

    public boolean sl() {
        return WRAP_TEXT.isSet(alignmentOptions);
    }

    public void ap(boolean wrapped) {
        alignmentOptions = WRAP_TEXT.setShortBoolean(alignmentOptions, wrapped);
    }

    public short aXU() {
        // Shifted down by 4, so alignmentOptions 0x0020 yields 2.
        return VERTICAL_ALIGNMENT.getShortValue(alignmentOptions);
    }

    public void bt(short align) {
        alignmentOptions = VERTICAL_ALIGNMENT.setShortValue(alignmentOptions, align);
    }

    public short aXW() {
        // The high byte shifted down by 8, so the result runs from 0 to 255.
        return ROTATION.getShortValue(alignmentOptions);
    }

    public void bu(short rotation) {
        // Only the low 8 bits of rotation land in the high byte; the alignment and wrap bits below
        // stay as they were.
        alignmentOptions = ROTATION.setShortValue(alignmentOptions, rotation);
    }

    public short aXY() {
        // Indent takes bits 0-3, so at most 15 survives a round trip.
        return INDENT.getShortValue(indentionOptions);
    }

    public void bw(short indent) {
        indentionOptions = INDENT.setShortValue(indentionOptions, indent);
    }


    // the flags of the attribute groups this XF sets itself

    public boolean aYc() {
        // Each group flag pair below works on one bit of the same short that holds the indent.
        return FORMAT_FLAG.isSet(indentionOptions);
    }

    public void fX(boolean set) {
        // A flag setter changes only its own bit, so the indent and the other flags keep their
        // values.
        indentionOptions = FORMAT_FLAG.setShortBoolean(indentionOptions, set);
    }

    public boolean aYd() {
        return FONT_FLAG.isSet(indentionOptions);
    }

    public void fY(boolean set) {
        indentionOptions = FONT_FLAG.setShortBoolean(indentionOptions, set);
    }

    public boolean aYe() {
        return ALIGNMENT_FLAG.isSet(indentionOptions);
    }

    public void fZ(boolean set) {
        indentionOptions = ALIGNMENT_FLAG.setShortBoolean(indentionOptions, set);
    }

    public boolean aYf() {
        return BORDER_FLAG.isSet(indentionOptions);
    }

    public void ga(boolean set) {
        indentionOptions = BORDER_FLAG.setShortBoolean(indentionOptions, set);
    }

    public boolean aYg() {
        return PATTERN_FLAG.isSet(indentionOptions);
    }

    public void gb(boolean set) {
        indentionOptions = PATTERN_FLAG.setShortBoolean(indentionOptions, set);
    }

    public boolean aYh() {
        return PROTECTION_FLAG.isSet(indentionOptions);
    }

    public void gc(boolean set) {
        indentionOptions = PROTECTION_FLAG.setShortBoolean(indentionOptions, set);
    }

    // borders

    public short aYj() {
        // The left line style as 0 to 15 from the lowest nibble.
        return BORDER_LEFT.getShortValue(borderOptions);
    }

    public void by(short border) {
        borderOptions = BORDER_LEFT.setShortValue(borderOptions, border);
    }

    public short aYk() {
        return BORDER_RIGHT.getShortValue(borderOptions);
    }

    public void bz(short border) {
        borderOptions = BORDER_RIGHT.setShortValue(borderOptions, border);
    }

    public short aYl() {
        return BORDER_TOP.getShortValue(borderOptions);
    }

    public void bA(short border) {
        borderOptions = BORDER_TOP.setShortValue(borderOptions, border);
    }

    public short aYm() {
        return BORDER_BOTTOM.getShortValue(borderOptions);
    }

    public void bB(short border) {
        // BORDER_BOTTOM covers the sign bit of the short, so a style of 8 or more makes
        // borderOptions negative, which hashCode then adds sign-extended.
        borderOptions = BORDER_BOTTOM.setShortValue(borderOptions, border);
    }

    public short aYo() {
        // Border colours are 7-bit palette indexes, so 0 to 127.
        return LEFT_BORDER_COLOR.getShortValue(paletteOptions);
    }

    public void bD(short color) {
        paletteOptions = LEFT_BORDER_COLOR.setShortValue(paletteOptions, color);
    }

    public short aYp() {
        return RIGHT_BORDER_COLOR.getShortValue(paletteOptions);
    }

    public void bE(short color) {
        paletteOptions = RIGHT_BORDER_COLOR.setShortValue(paletteOptions, color);
    }

    /** The diagonal lines: 1 down, 2 up, 3 both. */
    public short aYq() {
        // Two bits shifted down by 14, so paletteOptions 0xC000 gives 3.
        return DIAGONAL_FLAGS.getShortValue(paletteOptions);
    }

    public void bF(short flags) {
        paletteOptions = DIAGONAL_FLAGS.setShortValue(paletteOptions, flags);
    }

    public short aYs() {
        // getValue works on the whole int; the 7-bit colour fits in the short it is cast to.
        return (short) TOP_BORDER_COLOR.getValue(additionalPaletteOptions);
    }

    public void bH(short color) {
        // Rewrites bits 0-6 only, keeping the bottom and diagonal colours, the diagonal style and
        // the fill pattern in the same int.
        additionalPaletteOptions = TOP_BORDER_COLOR.setValue(additionalPaletteOptions, color);
    }

    public short aYt() {
        return (short) BOTTOM_BORDER_COLOR.getValue(additionalPaletteOptions);
    }

    public void bI(short color) {
        additionalPaletteOptions = BOTTOM_BORDER_COLOR.setValue(additionalPaletteOptions, color);
    }

    public short aYu() {
        return (short) DIAGONAL_COLOR.getValue(additionalPaletteOptions);
    }

    public void bJ(short color) {
        additionalPaletteOptions = DIAGONAL_COLOR.setValue(additionalPaletteOptions, color);
    }

    public short aYv() {
        return (short) DIAGONAL_STYLE.getValue(additionalPaletteOptions);
    }

    public void bK(short style) {
        additionalPaletteOptions = DIAGONAL_STYLE.setValue(additionalPaletteOptions, style);
    }

    // fill

    public short aYw() {
        // Reads bits 26-31 of additionalPaletteOptions, the six bits above the diagonal style.
        return (short) FILL_PATTERN.getValue(additionalPaletteOptions);
    }

    public void bL(short pattern) {
        additionalPaletteOptions = FILL_PATTERN.setValue(additionalPaletteOptions, pattern);
    }

    public short aYy() {
        // Foreground colour index from bits 0-6, 0 to 127.
        return FILL_FOREGROUND.getShortValue(fillPaletteOptions);
    }

    public void bN(short color) {
        fillPaletteOptions = FILL_FOREGROUND.setShortValue(fillPaletteOptions, color);
    }

    public short aYz() {
        // Background colour index from bits 7-13, shifted down by 7.
        return FILL_BACKGROUND.getShortValue(fillPaletteOptions);
    }

    public void bO(short color) {
        fillPaletteOptions = FILL_BACKGROUND.setShortValue(fillPaletteOptions, color);
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        // The body length is fixed at 20, which is the 24 from getRecordSize minus the 4-byte
        // header.
        LittleEndian.putShort(data, 2 + offset, (short) 20);
        LittleEndian.putShort(data, 4 + offset, fontIndex);
        LittleEndian.putShort(data, 6 + offset, formatIndex);
        LittleEndian.putShort(data, 8 + offset, cellOptions);
        LittleEndian.putShort(data, 10 + offset, alignmentOptions);
        LittleEndian.putShort(data, 12 + offset, indentionOptions);
        LittleEndian.putShort(data, 14 + offset, borderOptions);
        LittleEndian.putShort(data, 16 + offset, paletteOptions);
        // The only int write, which is why the last short goes at 22 instead of 20.
        LittleEndian.putInt(data, 18 + offset, additionalPaletteOptions);
        LittleEndian.putShort(data, 22 + offset, fillPaletteOptions);
        return getRecordSize();
    }

    @Override
    public int getRecordSize() {
        return 24;
    }

    @Override
    public short getSid() {
        return sid;
    }

    @Override
    public int hashCode() {
        // Seeds with 17 and folds in each field times 31 in written order; short fields enter
        // sign-extended, and records that are equal have the same fields and so the same hash.
        int result = 17;
        result = 31 * result + fontIndex;
        result = 31 * result + formatIndex;
        result = 31 * result + cellOptions;
        result = 31 * result + alignmentOptions;
        result = 31 * result + indentionOptions;
        result = 31 * result + borderOptions;
        result = 31 * result + paletteOptions;
        result = 31 * result + additionalPaletteOptions;
        result = 31 * result + fillPaletteOptions;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // The same instance skips the field comparison.
        if (this == obj)
            return true;
        // Null and objects of other types fail the instanceof test and are unequal.
        if (!(obj instanceof ExtendedFormatRecord))
            return false;
        ExtendedFormatRecord o = (ExtendedFormatRecord) obj;
        // Compares every raw field, so two XFs that differ only in a bit no mask covers are still
        // unequal.
        return fontIndex == o.fontIndex && formatIndex == o.formatIndex && cellOptions == o.cellOptions
                && alignmentOptions == o.alignmentOptions && indentionOptions == o.indentionOptions
                && borderOptions == o.borderOptions && paletteOptions == o.paletteOptions
                && additionalPaletteOptions == o.additionalPaletteOptions
                && fillPaletteOptions == o.fillPaletteOptions;
    }
}
