package com.fenlerel.office.word.convert.doc;

import android.util.SparseIntArray;

import com.fenlerel.office.word.convert.doc.model.ListTable;
import com.fenlerel.office.word.convert.doc.model.SprmEncoder;
import com.fenlerel.office.word.convert.doc.model.StyleSheet;
import com.fenlerel.office.word.convert.doc.model.TableSprmWriter;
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
import com.fenlerel.util.Cell;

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
     * Maps a lowercase style name to its index in STYLE_NAMES. A few alternative names share an
     * existing index.
     */
    public static final HashMap<String, Integer> STYLE_INDEX_BY_NAME = new HashMap<>();
    public static final String[] STYLE_NAMES = {"normal", "heading 1", "heading 2", "heading 3", "heading 4", "heading 5", "heading 6", "heading 7", "heading 8", "heading 9", "index 1", "index 2", "index 3", "index 4", "index 5", "index 6", "index 7", "index 8", "index 9", "toc 1", "toc 2", "toc 3", "toc 4", "toc 5", "toc 6", "toc 7", "toc 8", "toc 9", "normal indent", "footnote text", "annotation text", "header", "footer", "index heading", "caption", "table of figures", "envelope address", "envelope return", "footnote reference", "annotation reference", "line number", "page number", "endnote reference", "endnote text", "table of authorities", "macro", "toa heading", "list", "list bullet", "list number", "list 2", "list 3", "list 4", "list 5", "list bullet 2", "list bullet 3", "list bullet 4", "list bullet 5", "list number 2", "list number 3", "list number 4", "list number 5", "title", "closing", "signature", "default paragraph font", "body text", "body text indent", "list continue", "list continue 2", "list continue 3", "list continue 4", "list continue 5", "message header", "subtitle", "salutation", "date", "body text first indent", "body text first indent 2", "note heading", "body text 2", "body text 3", "body text indent 2", "body text indent 3", "block text", "hyperlink", "followedhyperlink", "strong", "emphasis", "document map", "plain text", "e-mail signature", "html top of form", "html bottom of form", "normal (web)", "html acronym", "html address", "html cite", "html code", "html definition", "html keyboard", "html preformatted", "html sample", "html typewriter", "html variable", "normal table", "annotation subject", "no list", "outline list 1", "outline list 2", "outline list 3", "table simple 1", "table simple 2", "table simple 3", "table classic 1", "table classic 2", "table classic 3", "table classic 4", "table colorful 1", "table colorful 2", "table colorful 3", "table columns 1", "table columns 2", "table columns 3", "table columns 4", "table columns 5", "table grid 1", "table grid 2", "table grid 3", "table grid 4", "table grid 5", "table grid 6", "table grid 7", "table grid 8", "table list 1", "table list 2", "table list 3", "table list 4", "table list 5", "table list 6", "table list 7", "table list 8", "table 3d effects 1", "table 3d effects 2", "table 3d effects 3", "table contemporary", "table elegant", "table professional", "table subtle 1", "table subtle 2", "table web 1", "table web 2", "table web 3", "balloon text", "table grid", "table theme", "placeholder text", "no spacing", "light shading", "light list", "light grid", "medium shading 1", "medium shading 2", "medium list 1", "medium list 2", "medium grid 1", "medium grid 2", "medium grid 3", "dark list", "colorful shading", "colorful list", "colorful grid", "light shading accent 1", "light list accent 1", "light grid accent 1", "medium shading 1 accent 1", "medium shading 2 accent 1", "medium list 1 accent 1", "revision", "list paragraph", "quote", "intense quote", "medium list 2 accent 1", "medium grid 1 accent 1", "medium grid 2 accent 1", "medium grid 3 accent 1", "dark list accent 1", "colorful shading accent 1", "colorful list accent 1", "colorful grid accent 1", "light shading accent 2", "light list accent 2", "light grid accent 2", "medium shading 1 accent 2", "medium shading 2 accent 2", "medium list 1 accent 2", "medium list 2 accent 2", "medium grid 1 accent 2", "medium grid 2 accent 2", "medium grid 3 accent 2", "dark list accent 2", "colorful shading accent 2", "colorful list accent 2", "colorful grid accent 2", "light shading accent 3", "light list accent 3", "light grid accent 3", "medium shading 1 accent 3", "medium shading 2 accent 3", "medium list 1 accent 3", "medium list 2 accent 3", "medium grid 1 accent 3", "medium grid 2 accent 3", "medium grid 3 accent 3", "dark list accent 3", "colorful shading accent 3", "colorful list accent 3", "colorful grid accent 3", "light shading accent 4", "light list accent 4", "light grid accent 4", "medium shading 1 accent 4", "medium shading 2 accent 4", "medium list 1 accent 4", "medium list 2 accent 4", "medium grid 1 accent 4", "medium grid 2 accent 4", "medium grid 3 accent 4", "dark list accent 4", "colorful shading accent 4", "colorful list accent 4", "colorful grid accent 4", "light shading accent 5", "light list accent 5", "light grid accent 5", "medium shading 1 accent 5", "medium shading 2 accent 5", "medium list 1 accent 5", "medium list 2 accent 5", "medium grid 1 accent 5", "medium grid 2 accent 5", "medium grid 3 accent 5", "dark list accent 5", "colorful shading accent 5", "colorful list accent 5", "colorful grid accent 5", "light shading accent 6", "light list accent 6", "light grid accent 6", "medium shading 1 accent 6", "medium shading 2 accent 6", "medium list 1 accent 6", "medium list 2 accent 6", "medium grid 1 accent 6", "medium grid 2 accent 6", "medium grid 3 accent 6", "dark list accent 6", "colorful shading accent 6", "colorful list accent 6", "colorful grid accent 6", "subtle emphasis", "intense emphasis", "subtle reference", "intense reference", "book title", "bibliography", "toc heading"};

    protected SprmEncoder paragraphFormatter;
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
    protected SprmEncoder tableStyleFormatter;
    protected TableSprmWriter spanFormatter;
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
        for (int i = 0; i < STYLE_NAMES.length; i++) {
            STYLE_INDEX_BY_NAME.put(STYLE_NAMES[i], Integer.valueOf(i));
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
        Cell cell;
        Cell cell2;
        Cell cell3 = null;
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
        styleDescriptor.entrySize = length;
        oLEOutputStream2.writeShort(length);
        oLEOutputStream2.writeShort(styleDescriptor.styleIdFlags);
        oLEOutputStream2.writeShort(styleDescriptor.kindFlags);
        oLEOutputStream2.writeShort(styleDescriptor.nextFlags);
        oLEOutputStream2.writeShort(styleDescriptor.entrySize);
        oLEOutputStream2.writeShort(styleDescriptor.flags);
        oLEOutputStream2.writeShort(styleDescriptor.linkFlags);
        oLEOutputStream2.writeDword(styleDescriptor.extraValue);
        oLEOutputStream2.writeShort(styleDescriptor.priorityFlags);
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
            styleDescriptor.styleIdFlags = StyleSheet.StyleDescriptor.STI_BITS.setValue(styleDescriptor.styleIdFlags, (short) 4094);
        } else {
            Integer num = STYLE_INDEX_BY_NAME.get(style.getName().toLowerCase());
            if (num != null) {
                styleDescriptor.styleIdFlags = StyleSheet.StyleDescriptor.STI_BITS.setValue(styleDescriptor.styleIdFlags, num.shortValue());
            } else {
                styleDescriptor.styleIdFlags = StyleSheet.StyleDescriptor.STI_BITS.setValue(styleDescriptor.styleIdFlags, (short) 4094);
            }
        }
        if (style instanceof ParagraphStyle) {
            styleDescriptor.kindFlags = StyleSheet.StyleDescriptor.KIND_BITS.setValue(styleDescriptor.kindFlags, (short) 1);
            // The value stored here equals the number of format blocks writeStyleEntry writes for
            // this kind: paragraph 2, span 1, table 3, numbering 1. Change both together.
            styleDescriptor.nextFlags = StyleSheet.StyleDescriptor.BASE_BITS.setValue(styleDescriptor.nextFlags, (short) 2);
            int nextStyleId = ((ParagraphStyle) style).getNextStyleId();
            // A next or link style that has no slot leaves the field at its default.
            if (nextStyleId != -1) {
                int nextSlot = sparseIntArray.get(nextStyleId, -1);
                if (nextSlot != -1) {
                    styleDescriptor.nextFlags = StyleSheet.StyleDescriptor.NEXT_BITS.setValue(styleDescriptor.nextFlags, (short) nextSlot);
                }
            }
            int linkStyleId = ((ParagraphStyle) style).getLinkStyleId();
            if (linkStyleId != -1) {
                int linkSlot = sparseIntArray.get(linkStyleId, -1);
                if (linkSlot != -1) {
                    styleDescriptor.linkFlags = StyleSheet.StyleDescriptor.LINK_BITS.setValue(styleDescriptor.linkFlags, (short) linkSlot);
                }
            }
        } else if (style instanceof SpanStyle) {
            styleDescriptor.kindFlags = StyleSheet.StyleDescriptor.KIND_BITS.setValue(styleDescriptor.kindFlags, (short) 2);
            styleDescriptor.nextFlags = StyleSheet.StyleDescriptor.BASE_BITS.setValue(styleDescriptor.nextFlags, (short) 1);
            int linkStyleId = ((SpanStyle) style).getLinkStyleId();
            if (linkStyleId != -1) {
                styleDescriptor.linkFlags = StyleSheet.StyleDescriptor.LINK_BITS.setValue(styleDescriptor.linkFlags, (short) sparseIntArray.get(linkStyleId));
            }
        } else if (style instanceof TableStyle) {
            styleDescriptor.kindFlags = StyleSheet.StyleDescriptor.KIND_BITS.setValue(styleDescriptor.kindFlags, (short) 3);
            styleDescriptor.nextFlags = StyleSheet.StyleDescriptor.BASE_BITS.setValue(styleDescriptor.nextFlags, (short) 3);
        } else if (style instanceof NumberingStyle) {
            styleDescriptor.kindFlags = StyleSheet.StyleDescriptor.KIND_BITS.setValue(styleDescriptor.kindFlags, (short) 4);
            styleDescriptor.nextFlags = StyleSheet.StyleDescriptor.BASE_BITS.setValue(styleDescriptor.nextFlags, (short) 1);
        } else {
            assert false;
        }
        // Without a base style, or when the base has no slot, 4095 is stored.
        int baseSlot = sparseIntArray.get(style.getBaseStyleId(), -1);
        int i = baseSlot == -1 ? 4095 : baseSlot;
        styleDescriptor.kindFlags = StyleSheet.StyleDescriptor.ISTD_BITS.setValue(styleDescriptor.kindFlags, (short) i);
        styleDescriptor.flags = StyleSheet.StyleDescriptor.HIDDEN_BITS.setBoolean(styleDescriptor.flags, style.isHidden());
        styleDescriptor.flags = StyleSheet.StyleDescriptor.LOCKED_BITS.setBoolean(styleDescriptor.flags, style.isLockedFlagSet());
        styleDescriptor.flags = StyleSheet.StyleDescriptor.UNHIDE_BITS.setBoolean(styleDescriptor.flags, style.isUnhideWhenUsed());
        styleDescriptor.flags = StyleSheet.StyleDescriptor.QUICK_BITS.setBoolean(styleDescriptor.flags, style.isQuickStyle());
        styleDescriptor.flags = StyleSheet.StyleDescriptor.LOCK_BITS.setBoolean(styleDescriptor.flags, style.isLocked());
        // This bit is written only when the style defines the property; otherwise it keeps its
        // cleared default.
        BooleanProperty booleanProperty = (BooleanProperty) style.getProperty(1207);
        if (booleanProperty != null) {
            styleDescriptor.flags = StyleSheet.StyleDescriptor.PROP1207_BITS.setBoolean(styleDescriptor.flags, booleanProperty.getValue());
        }
        styleDescriptor.priorityFlags = StyleSheet.StyleDescriptor.PRIORITY_BITS.setValue(styleDescriptor.priorityFlags, (short) style.getPriority());
        return styleDescriptor;
    }

    private Cell numberingFormat(NumberingStyle numberingStyle, int i) {
        return this.paragraphFormatter.encodeNumbering(numberingStyle.getNumberingProperties(), i);
    }

    private Cell paragraphFormat(ParagraphStyle paragraphStyle, int i, DocumentModel documentModel) {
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
            return this.paragraphFormatter.encodeParagraph(paragraphProperties, i);
        }
        return this.paragraphFormatter.encodeParagraph(paragraphStyle.getParagraphProperties(), i);
    }

    private Cell spanFormat(SpanStyle spanStyle, int i, DocumentModel documentModel) {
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
            return this.spanFormatter.encodeSpan(spanProperties, false);
        }
        return this.spanFormatter.encodeSpan(spanStyle.getSpanProperties(), false);
    }

    private Cell tableFormat(TableStyle tableStyle) {
        TableStyle.TableFormat wholeTableFormat = tableStyle.getWholeTableFormat();
        if (wholeTableFormat != null) {
            return this.spanFormatter.encodeSpan(wholeTableFormat.getSpanProps(), false);
        }
        // Without a whole-table format a block is still returned, so the entry keeps the three
        // blocks its descriptor declares.
        return new Cell(1);
    }

    private Cell tableCellFormat(TableStyle tableStyle, int i) {
        TableStyle.TableFormat wholeTableFormat = tableStyle.getWholeTableFormat();
        if (wholeTableFormat != null) {
            return this.paragraphFormatter.encodeParagraph(wholeTableFormat.getParagraphProps(), i);
        }
        return new Cell(1);
    }

    /**
     * A block is a 2-byte length, the data, and a zero pad byte when the length is odd. The length
     * excludes the pad, and writeStyleEntry's size arithmetic depends on this layout.
     */
    private void writeFormatBlock(OLEOutputStream2 oLEOutputStream2, Cell cell) throws IOException {
        int length = cell.getLength();
        assert length <= 65535;
        oLEOutputStream2.writeWord(length);
        oLEOutputStream2.write(cell.getBuffer(), 0, cell.getLength());
        // Blocks are padded to an even length
        if ((length & 1) != 0) {
            oLEOutputStream2.writeByte((byte) 0);
        }
    }

    private Cell tableStyleFormat(TableStyle tableStyle) {
        return this.tableStyleFormatter.encodeTableStyle(tableStyle);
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
        this.paragraphFormatter = new SprmEncoder(this.slotByStyleId, this.styles, listTable, null);
        this.tableStyleFormatter = new SprmEncoder(this.slotByStyleId, this.styles, listTable, null);
        this.spanFormatter = new TableSprmWriter(this.slotByStyleId);
    }
}
