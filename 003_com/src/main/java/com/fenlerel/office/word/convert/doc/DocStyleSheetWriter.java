package com.fenlerel.office.word.convert.doc;

import android.util.SparseIntArray;

import com.fenlerel.office.word.convert.doc.model.ListTable;
import com.fenlerel.office.word.convert.doc.model.DocTableWriter;
import com.fenlerel.office.word.convert.doc.model.SpanSprmBuilder;
import com.fenlerel.office.word.convert.doc.model.StyleSheet;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ParagraphProperties;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.styles.NumberingStyle;
import com.fenlerel.office.word.documentModel.styles.ParagraphStyle;
import com.fenlerel.office.word.documentModel.styles.SpanStyle;
import com.fenlerel.office.word.documentModel.styles.Style;
import com.fenlerel.office.word.documentModel.styles.Styles;
import com.fenlerel.office.word.documentModel.styles.TableStyle;
import com.fenlerel.olewriter.OLEOutputStream2;
import com.fenlerel.util.DynamicByteArray;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Writes a style sheet as fixed-layout binary entries. Each style gets a slot: 0 is the default
 * paragraph style, 1-9 are the "heading N" styles, 10 is the default span style, 11 the default
 * table style and 12 the default numbering style. Slots 13 and 14 stay empty, and every other
 * style follows from 15. Entries and encoded properties refer to slot numbers, not style ids.
 */
public class DocStyleSheetWriter {
    /**
     * Maps a lowercase style name to its index in BuiltInStyleNames.names. A few alternative names share an
     * existing index.
     */
    public static final HashMap<String, Integer> STYLE_INDEX_BY_NAME = new HashMap<>();

    protected DocTableWriter paragraphFormatter;
    /**
     * Holds the style ids already placed in slots 0-14. They are skipped when the remaining styles
     * are numbered, both in the constructor and when writing.
     */
    protected HashSet<Integer> reservedStyleIds = new HashSet<>();
    protected Styles styles;
    /**
     * Maps a reserved slot to a style id. -1 marks an empty slot, which is written as a
     * zero-length entry.
     */
    protected int[] styleIdBySlot = new int[15];
    protected DocTableWriter tableStyleFormatter;
    protected SpanSprmBuilder spanFormatter;
    /**
     * Maps a style id to its slot. It is filled with append, which is cheapest when keys arrive in
     * ascending order. Heading and default ids can arrive out of order, and SparseIntArray then
     * inserts them in place.
     */
    protected SparseIntArray slotByStyleId = new SparseIntArray();

    public DocStyleSheetWriter(Styles styles) {
        this.styles = styles;
        assert styles.getDefaultParagraphStyle() != null;
        int defaultParagraphStyleId = styles.getDefaultParagraphStyleId();
        assert defaultParagraphStyleId != -1;
        this.reservedStyleIds.add(Integer.valueOf(defaultParagraphStyleId));
        this.styleIdBySlot[0] = defaultParagraphStyleId;
        this.slotByStyleId.append(defaultParagraphStyleId, 0);
        for (int i = 1; i <= 9; i++) {
            this.styleIdBySlot[i] = -1;
        }
        // Slots 1-9 hold the "heading 1" .. "heading 9" styles
        for (int i2 = 0; i2 < styles.getStyleCount(); i2++) {
            Style style = styles.getStyle(i2);
            String lowerCase = style.getName().toLowerCase();
            // Only "heading " followed by exactly one digit from 1 to 9 qualifies. "heading 10" or
            // "heading 1x" stays an ordinary style.
            if (lowerCase.startsWith("heading ") && lowerCase.length() == 9 && lowerCase.charAt(8) >= '1' && lowerCase.charAt(8) <= '9') {
                // Converts the digit character to its value. For example, '3' is 51, so (51 + 1) -
                // 49 = 3, which is the slot for "heading 3".
                int charAt = (lowerCase.charAt(8) + 1) - 49;
                int indexOfStyle = styles.indexOfStyle(style.getName());
                this.reservedStyleIds.add(Integer.valueOf(indexOfStyle));
                this.slotByStyleId.append(indexOfStyle, charAt);
                this.styleIdBySlot[charAt] = indexOfStyle;
            }
        }
        assert styles.getDefaultSpanStyle() != null;
        int defaultSpanStyleId = styles.getDefaultSpanStyleId();
        assert defaultSpanStyleId != -1;
        this.reservedStyleIds.add(Integer.valueOf(defaultSpanStyleId));
        this.styleIdBySlot[10] = defaultSpanStyleId;
        this.slotByStyleId.append(defaultSpanStyleId, 10);
        // Table and numbering defaults are optional. Without one, the slot stays -1 and is written
        // as an empty entry.
        int defaultTableStyleId = styles.getDefaultTableStyleId();
        if (defaultTableStyleId != -1) {
            this.reservedStyleIds.add(Integer.valueOf(defaultTableStyleId));
            this.styleIdBySlot[11] = defaultTableStyleId;
            this.slotByStyleId.append(defaultTableStyleId, 11);
        } else {
            this.styleIdBySlot[11] = -1;
        }
        int defaultNumberingStyleId = styles.getDefaultNumberingStyleId();
        if (defaultNumberingStyleId != -1) {
            this.reservedStyleIds.add(Integer.valueOf(defaultNumberingStyleId));
            this.styleIdBySlot[12] = defaultNumberingStyleId;
            this.slotByStyleId.append(defaultNumberingStyleId, 12);
        } else {
            this.styleIdBySlot[12] = -1;
        }
        this.styleIdBySlot[13] = -1;
        this.styleIdBySlot[14] = -1;
        // All other styles follow the 15 reserved slots in document order
        int i3 = 15;
        for (int i4 = 0; i4 < styles.getStyleCount(); i4++) {
            if (!this.reservedStyleIds.contains(Integer.valueOf(i4))) {
                // This iteration order and reserved set must match the second loop in
                // writeStyleSheet, which assigns the same numbers while writing.
                this.slotByStyleId.append(i4, i3);
                i3++;
            }
        }
    }

    static {
        for (int i = 0; i < BuiltInStyleNames.names.length; i++) {
            STYLE_INDEX_BY_NAME.put(BuiltInStyleNames.names[i], Integer.valueOf(i));
        }
        // Alternative names reuse the index of their counterpart. "comment text" gets 30 like
        // "annotation text", "comment reference" gets 39 like "annotation reference", "table
        // normal" gets 105 like "normal table", and "comment subject" gets 106 like "annotation
        // subject".
        STYLE_INDEX_BY_NAME.put("comment text", 30);
        STYLE_INDEX_BY_NAME.put("comment reference", 39);
        STYLE_INDEX_BY_NAME.put("table normal", 105);
        STYLE_INDEX_BY_NAME.put("comment subject", 106);
    }

    /**
     * Writes one entry and returns its byte count, including the leading size short. Each format
     * block is counted as a 2-byte length, its data, and one pad byte when the data length is odd,
     * matching writeFormatBlock.
     */
    private int writeStyleEntry(OLEOutputStream2 oLEOutputStream2, int i, Style style, StyleSheet.StyleDescriptor styleDescriptor, DocumentModel documentModel) throws IOException {
        DynamicByteArray cell;
        DynamicByteArray cell2;
        DynamicByteArray cell3 = null;
        int position = (int) oLEOutputStream2.position();
        short s = 0;
        if (style instanceof ParagraphStyle) {
            cell = paragraphFormat((ParagraphStyle) style, i, documentModel);
            cell2 = spanFormat((SpanStyle) style, i, documentModel);
            // Paragraph styles carry two blocks, paragraph then span, so 4 bytes of length
            // prefixes are added to the data.
            s = (short) (cell.getLength() + cell2.getLength() + 4);
            if ((cell.getLength() & 1) != 0) {
                s = (short) (s + 1);
            }
            if ((cell2.getLength() & 1) != 0) {
                s = (short) (s + 1);
            }
        } else if (style instanceof SpanStyle) {
            cell = spanFormat((SpanStyle) style, i, documentModel);
            s = (short) (cell.getLength() + 2);
            if ((cell.getLength() & 1) != 0) {
                s = (short) (s + 1);
            }
            cell2 = null;
        } else if (style instanceof TableStyle) {
            // Table entries carry three blocks, written in this order: table style, paragraph
            // properties, then span properties.
            cell = tableStyleFormat((TableStyle) style);
            short length2 = (short) (cell.getLength() + 2);
            if ((cell.getLength() & 1) != 0) {
                length2 = (short) (length2 + 1);
            }
            cell2 = tableCellFormat((TableStyle) style, i);
            short length3 = (short) ((short) (cell2.getLength() + 2) + length2);
            if ((cell2.getLength() & 1) != 0) {
                length3 = (short) (length3 + 1);
            }
            cell3 = tableFormat((TableStyle) style);
            s = (short) ((short) (cell3.getLength() + 2) + length3);
            if ((cell3.getLength() & 1) != 0) {
                s = (short) (s + 1);
            }
        } else if (style instanceof NumberingStyle) {
            cell = numberingFormat((NumberingStyle) style, i);
            s = (short) (cell.getLength() + 2);
            if ((cell.getLength() & 1) != 0) {
                s = (short) (s + 1);
            }
            cell2 = null;
        } else {
            assert false;
            cell2 = null;
            cell = null;
        }
        // Adds the 18-byte fixed header (six shorts, one dword, one short) and the name, counted
        // as length + 2 two-byte units. For example, "normal" with blocks of 5 and 8 bytes gives s
        // = 5 + 8 + 4 + 1 = 18. Then length = 18 + 16 + 18 = 52, and the method returns 54.
        short length = (short) (s + ((style.getName().length() + 2) * 2 + 18));
        // entrySize is set before writing so the field written below holds the same value as the
        // leading size.
        styleDescriptor.reserved = length;
        oLEOutputStream2.writeShort(length);
        oLEOutputStream2.writeShort(styleDescriptor.istd);
        oLEOutputStream2.writeShort(styleDescriptor.typeAndFlags);
        oLEOutputStream2.writeShort(styleDescriptor.upxInfo);
        oLEOutputStream2.writeShort(styleDescriptor.reserved);
        oLEOutputStream2.writeShort(styleDescriptor.styleFlags);
        oLEOutputStream2.writeShort(styleDescriptor.charIstd);
        oLEOutputStream2.writeDword(styleDescriptor.reservedInt);
        oLEOutputStream2.writeShort(styleDescriptor.listInfo);
        oLEOutputStream2.writeLengthPrefixedString(style.getName());
        assert cell != null;
        writeFormatBlock(oLEOutputStream2, cell);
        if (cell2 != null) {
            writeFormatBlock(oLEOutputStream2, cell2);
        }
        if (cell3 != null) {
            writeFormatBlock(oLEOutputStream2, cell3);
        }
        int position2 = (int) oLEOutputStream2.position();
        // Checks that the bytes written match the computed size. Any change to the header, name or
        // block layout must update the arithmetic above.
        assert position2 - position == length + 2;
        return length + 2;
    }

    /**
     * Builds the descriptor fields for one style. Next, link and base references are resolved
     * through sparseIntArray, so it must already hold every style's slot.
     */
    private StyleSheet.StyleDescriptor createStyleDescriptor(Style style, SparseIntArray sparseIntArray) {
        StyleSheet.StyleDescriptor styleDescriptor = new StyleSheet.StyleDescriptor();
        // Semi-hidden styles and names not in STYLE_INDEX_BY_NAME both get 4094 instead of a
        // built-in index.
        if (style.isSemiHiddenFlag()) {
            styleDescriptor.istd = StyleSheet.StyleDescriptor.istdMask.setShortValue(styleDescriptor.istd, (short) 4094);
        } else {
            Integer num = STYLE_INDEX_BY_NAME.get(style.getName().toLowerCase());
            if (num != null) {
                styleDescriptor.istd = StyleSheet.StyleDescriptor.istdMask.setShortValue(styleDescriptor.istd, num.shortValue());
            } else {
                styleDescriptor.istd = StyleSheet.StyleDescriptor.istdMask.setShortValue(styleDescriptor.istd, (short) 4094);
            }
        }
        if (style instanceof ParagraphStyle) {
            styleDescriptor.typeAndFlags = StyleSheet.StyleDescriptor.styleTypeMask.setShortValue(styleDescriptor.typeAndFlags, (short) 1);
            // The value stored here equals the number of format blocks writeStyleEntry writes for
            // this kind: paragraph 2, span 1, table 3, numbering 1. Change both together.
            styleDescriptor.upxInfo = StyleSheet.StyleDescriptor.upxCountMask.setShortValue(styleDescriptor.upxInfo, (short) 2);
            int nextStyleId = ((ParagraphStyle) style).getNextStyleId();
            // A next or link style that has no slot leaves the field at its default.
            if (nextStyleId != -1) {
                int nextSlot = sparseIntArray.get(nextStyleId, -1);
                if (nextSlot != -1) {
                    styleDescriptor.upxInfo = StyleSheet.StyleDescriptor.paragraphBaseMask.setShortValue(styleDescriptor.upxInfo, (short) nextSlot);
                }
            }
            int linkStyleId = ((ParagraphStyle) style).getLinkStyleId();
            if (linkStyleId != -1) {
                int linkSlot = sparseIntArray.get(linkStyleId, -1);
                if (linkSlot != -1) {
                    styleDescriptor.charIstd = StyleSheet.StyleDescriptor.charStyleIndexMask.setShortValue(styleDescriptor.charIstd, (short) linkSlot);
                }
            }
        } else if (style instanceof SpanStyle) {
            styleDescriptor.typeAndFlags = StyleSheet.StyleDescriptor.styleTypeMask.setShortValue(styleDescriptor.typeAndFlags, (short) 2);
            styleDescriptor.upxInfo = StyleSheet.StyleDescriptor.upxCountMask.setShortValue(styleDescriptor.upxInfo, (short) 1);
            int linkStyleId = ((SpanStyle) style).getLinkStyleId();
            if (linkStyleId != -1) {
                styleDescriptor.charIstd = StyleSheet.StyleDescriptor.charStyleIndexMask.setShortValue(styleDescriptor.charIstd, (short) sparseIntArray.get(linkStyleId));
            }
        } else if (style instanceof TableStyle) {
            styleDescriptor.typeAndFlags = StyleSheet.StyleDescriptor.styleTypeMask.setShortValue(styleDescriptor.typeAndFlags, (short) 3);
            styleDescriptor.upxInfo = StyleSheet.StyleDescriptor.upxCountMask.setShortValue(styleDescriptor.upxInfo, (short) 3);
        } else if (style instanceof NumberingStyle) {
            styleDescriptor.typeAndFlags = StyleSheet.StyleDescriptor.styleTypeMask.setShortValue(styleDescriptor.typeAndFlags, (short) 4);
            styleDescriptor.upxInfo = StyleSheet.StyleDescriptor.upxCountMask.setShortValue(styleDescriptor.upxInfo, (short) 1);
        } else {
            assert false;
        }
        // Without a base style, or when the base has no slot, 4095 is stored.
        int baseSlot = sparseIntArray.get(style.getBaseId(), -1);
        int i = baseSlot == -1 ? 4095 : baseSlot;
        styleDescriptor.typeAndFlags = StyleSheet.StyleDescriptor.baseStyleMask.setShortValue(styleDescriptor.typeAndFlags, (short) i);
        styleDescriptor.styleFlags = StyleSheet.StyleDescriptor.bit1Mask.setShortBoolean(styleDescriptor.styleFlags, style.isHidden());
        styleDescriptor.styleFlags = StyleSheet.StyleDescriptor.bit10Mask.setShortBoolean(styleDescriptor.styleFlags, style.isLockedFlagSet());
        styleDescriptor.styleFlags = StyleSheet.StyleDescriptor.bit11Mask.setShortBoolean(styleDescriptor.styleFlags, style.isUnhideWhenUsed());
        styleDescriptor.styleFlags = StyleSheet.StyleDescriptor.bit12FlagMask.setShortBoolean(styleDescriptor.styleFlags, style.isQuickStyle());
        styleDescriptor.styleFlags = StyleSheet.StyleDescriptor.bit9Mask.setShortBoolean(styleDescriptor.styleFlags, style.isLocked());
        // This bit is written only when the style defines the property; otherwise it keeps its
        // cleared default.
        BooleanProperty booleanProperty = (BooleanProperty) style.getProperty(1207);
        if (booleanProperty != null) {
            styleDescriptor.styleFlags = StyleSheet.StyleDescriptor.bit8Mask.setShortBoolean(styleDescriptor.styleFlags, booleanProperty.getValue());
        }
        styleDescriptor.listInfo = StyleSheet.StyleDescriptor.listIndexMask.setShortValue(styleDescriptor.listInfo, (short) style.getPriority());
        return styleDescriptor;
    }

    private DynamicByteArray numberingFormat(NumberingStyle numberingStyle, int i) {
        return this.paragraphFormatter.buildParagraphWithClearTabs(numberingStyle.getParagraphProperties(), i);
    }

    private DynamicByteArray paragraphFormat(ParagraphStyle paragraphStyle, int i, DocumentModel documentModel) {
        if (i == 0) {
            // The "normal" style also carries the document's default paragraph properties
            assert documentModel != null;
            ParagraphProperties paragraphProperties = new ParagraphProperties();
            ElementProperties defaultProperties = documentModel.getStyles().getDefaultParagraphProperties();
            if (defaultProperties != null) {
                defaultProperties.applyTo(paragraphProperties);
            }
            // Defaults are applied first and the style's own properties second, so the style's
            // values win where both are set.
            ElementProperties paragraphProperties2 = paragraphStyle.getParagraphProperties();
            if (paragraphProperties2 != null) {
                paragraphProperties2.applyTo(paragraphProperties);
            }
            return this.paragraphFormatter.buildParagraphWithTabs(paragraphProperties, i);
        }
        return this.paragraphFormatter.buildParagraphWithTabs(paragraphStyle.getParagraphProperties(), i);
    }

    private DynamicByteArray spanFormat(SpanStyle spanStyle, int i, DocumentModel documentModel) {
        if (i == 0) {
            // The "normal" style also carries the document's default span properties
            assert documentModel != null;
            SpanProperties spanProperties = new SpanProperties();
            ElementProperties defaultProperties = documentModel.getStyles().getDefaultSpanProperties();
            if (defaultProperties != null) {
                defaultProperties.applyTo(spanProperties);
            }
            // The same order applies as for paragraphs: the style's span values override the
            // defaults.
            ElementProperties spanProperties2 = spanStyle.getSpanProperties();
            if (spanProperties2 != null) {
                spanProperties2.applyTo(spanProperties);
            }
            return this.spanFormatter.buildSprms(spanProperties, false);
        }
        return this.spanFormatter.buildSprms(spanStyle.getSpanProperties(), false);
    }

    private DynamicByteArray tableFormat(TableStyle tableStyle) {
        TableStyle.TableFormat wholeTableFormat = tableStyle.getWholeTableFormat();
        if (wholeTableFormat != null) {
            return this.spanFormatter.buildSprms(wholeTableFormat.getSpanProps(), false);
        }
        // Without a whole-table format a block is still returned, so the entry keeps the three
        // blocks its descriptor declares.
        return new DynamicByteArray(1);
    }

    private DynamicByteArray tableCellFormat(TableStyle tableStyle, int i) {
        TableStyle.TableFormat wholeTableFormat = tableStyle.getWholeTableFormat();
        if (wholeTableFormat != null) {
            return this.paragraphFormatter.buildParagraphWithTabs(wholeTableFormat.getParagraphProps(), i);
        }
        return new DynamicByteArray(1);
    }

    /**
     * A block is a 2-byte length, the data, and a zero pad byte when the length is odd. The length
     * excludes the pad, and writeStyleEntry's size arithmetic depends on this layout.
     */
    private void writeFormatBlock(OLEOutputStream2 oLEOutputStream2, DynamicByteArray cell) throws IOException {
        int length = cell.getLength();
        assert length <= 65535;
        oLEOutputStream2.writeWord(length);
        oLEOutputStream2.write(cell.getData(), 0, cell.getLength());
        // Blocks are padded to an even length
        if ((length & 1) != 0) {
            oLEOutputStream2.writeByte((byte) 0);
        }
    }

    private DynamicByteArray tableStyleFormat(TableStyle tableStyle) {
        return this.tableStyleFormatter.buildTableStyle(tableStyle);
    }

    /**
     * Writes the header, the 15 reserved slots and then all other styles, and returns the total
     * byte count. Styles come from documentModel.getStyles(), while slot numbers come from the
     * Styles given to the constructor, so both must be the same set. initFormatters must have run
     * first.
     */
    public int writeStyleSheet(OLEOutputStream2 oLEOutputStream2, DocumentModel documentModel) throws IOException {
        Styles documentStyles = documentModel.getStyles();
        // Running byte count, starting at the header size without its own leading short: 12 shorts
        // and 156 dwords make 648 bytes, and 648 - 2 = 646.
        int i = 646;
        oLEOutputStream2.writeShort((short) 646);
        // The entry count is the 15 reserved slots plus every unreserved style, which is exactly
        // how many entries the two loops below write.
        int length = 15;
        for (int i2 = 0; i2 < documentStyles.getStyleCount(); i2++) {
            if (!this.reservedStyleIds.contains(Integer.valueOf(i2))) {
                length++;
            }
        }
        oLEOutputStream2.writeShort((short) length);
        oLEOutputStream2.writeShort((short) 18);
        oLEOutputStream2.writeShort((short) 1);
        // This value must match the number of zero dwords written by the loop below.
        oLEOutputStream2.writeShort((short) 156);
        oLEOutputStream2.writeShort((short) 15);
        oLEOutputStream2.writeShort((short) 0);
        oLEOutputStream2.writeShort((short) 0);
        oLEOutputStream2.writeShort((short) 0);
        oLEOutputStream2.writeShort((short) 0);
        oLEOutputStream2.writeShort((short) 0);
        oLEOutputStream2.writeShort((short) 4);
        for (int i3 = 0; i3 < 156; i3++) {
            oLEOutputStream2.writeDword(0);
        }
        // Empty reserved slots are written as zero-length entries
        for (int i4 = 0; i4 < this.styleIdBySlot.length; i4++) {
            if (this.styleIdBySlot[i4] == -1) {
                oLEOutputStream2.writeShort((short) 0);
                i += 2;
            } else {
                Style style = documentStyles.getStyle(this.styleIdBySlot[i4]);
                i += writeStyleEntry(oLEOutputStream2, i4, style, createStyleDescriptor(style, this.slotByStyleId), documentModel);
            }
        }
        int length2 = this.styleIdBySlot.length;
        // Numbers unreserved styles from 15 in the same order as the constructor, so the slot
        // passed here equals slotByStyleId for that style.
        for (int i5 = 0; i5 < documentStyles.getStyleCount(); i5++) {
            if (!this.reservedStyleIds.contains(Integer.valueOf(i5))) {
                Style style2 = documentStyles.getStyle(i5);
                i += writeStyleEntry(oLEOutputStream2, length2, style2, createStyleDescriptor(style2, this.slotByStyleId), documentModel);
                length2++;
            }
        }
        // Adds back the leading header short left out of the starting 646.
        return i + 2;
    }

    /**
     * Must run before writeStyleSheet, which uses these formatters. They receive the slot map
     * built by the constructor.
     */
    public void initFormatters(ListTable listTable) {
        this.paragraphFormatter = new DocTableWriter(this.slotByStyleId, this.styles, listTable, null);
        this.tableStyleFormatter = new DocTableWriter(this.slotByStyleId, this.styles, listTable, null);
        this.spanFormatter = new SpanSprmBuilder(this.slotByStyleId);
    }
}
