/*
 * Serializes a document's styles into a binary style sheet on an OLE stream. The constructor gives
 * every style id a slot: fixed slots 0 to 14 hold the default paragraph style, the headings 1 to
 * 9, and the default span, table and numbering styles (13 and 14 stay empty), and the remaining
 * styles take slots 15 onward in id order. initFormatters must be called before writeStyleSheet,
 * because the formatters it creates are used while writing and share the same slot map.
 * writeStyleSheet writes a fixed header, then one entry per slot. Each entry is a descriptor,
 * built from the style's flags and the slots of its base, next and linked styles, followed by its
 * encoded formatting blocks.
 */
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

public class DocStyleSheetWriter {
    /**
     * Maps a lowercase style name to its index in BuiltInStyleNames.names. A few alternative names share an
     * existing index.
     */
    public static final HashMap<String, Integer> STYLE_INDEX_BY_NAME = new HashMap<>();

    /**
     * The three formatters stay null until initFormatters runs, so writing before that call fails
     * on the first non-empty entry.
     */
    protected DocTableWriter paragraphFormatter;
    /**
     * Ids placed in fixed slots 0 to 12. The loops that assign and write slots from 15 onward skip
     * them, so each style is written exactly once.
     */
    protected HashSet<Integer> reservedStyleIds = new HashSet<>();
    protected Styles styles;
    /**
     * Style id for each of the 15 fixed slots, or -1 when the slot is empty and is written as a
     * zero-length entry.
     */
    protected int[] styleIdBySlot = new int[15];
    protected DocTableWriter tableStyleFormatter;
    protected SpanSprmBuilder spanFormatter;
    /**
     * Maps every style id, reserved or not, to its slot. Descriptors and formatters use it to turn
     * style ids into slot numbers.
     */
    protected SparseIntArray slotByStyleId = new SparseIntArray();

    /**
     * Precondition: the styles have a default paragraph style and a default span style. The table
     * and numbering defaults are optional.
     */
    public DocStyleSheetWriter(Styles styles) {
        this.styles = styles;
        assert styles.getDefaultParagraphStyle() != null;
        int defaultParagraphStyleId = styles.getDefaultParagraphStyleId();
        assert defaultParagraphStyleId != -1;
        this.reservedStyleIds.add(Integer.valueOf(defaultParagraphStyleId));
        this.styleIdBySlot[0] = defaultParagraphStyleId;
        this.slotByStyleId.append(defaultParagraphStyleId, 0);
        // Heading slots start empty and are filled only by styles whose name matches below.
        for (int i = 1; i <= 9; i++) {
            this.styleIdBySlot[i] = -1;
        }
        // Slots 1-9 hold the "heading 1" .. "heading 9" styles
        for (int index = 0; index < styles.getStyleCount(); index++) {
            Style style = styles.getStyle(index);
            String lowerCaseName = style.getName().toLowerCase();
            if (lowerCaseName.startsWith("heading ") && lowerCaseName.length() == 9 && lowerCaseName.charAt(8) >= '1' && lowerCaseName.charAt(8) <= '9') {
                // Converts the digit character to its value, for example "heading 3" has '3' (51)
                // at index 8, giving (51 + 1) - 49 = 3. "heading 10" has length 10 and is not
                // matched.
                int headingSlot = (lowerCaseName.charAt(8) + 1) - 49;
                // The id is looked up through the style's name rather than taken from the loop
                // index.
                int styleId = styles.indexOfStyle(style.getName());
                this.reservedStyleIds.add(Integer.valueOf(styleId));
                this.slotByStyleId.append(styleId, headingSlot);
                this.styleIdBySlot[headingSlot] = styleId;
            }
        }
        assert styles.getDefaultSpanStyle() != null;
        int defaultSpanStyleId = styles.getDefaultSpanStyleId();
        assert defaultSpanStyleId != -1;
        this.reservedStyleIds.add(Integer.valueOf(defaultSpanStyleId));
        this.styleIdBySlot[10] = defaultSpanStyleId;
        this.slotByStyleId.append(defaultSpanStyleId, 10);
        // The default table style is optional. Without one, slot 11 is written as an empty entry.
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
        // Slots 13 and 14 are never filled here and always produce zero-length entries.
        this.styleIdBySlot[13] = -1;
        this.styleIdBySlot[14] = -1;
        // All other styles follow the 15 reserved slots in document order
        int slot = 15;
        // This loop must visit ids in the same order as the second loop in writeStyleSheet, so
        // that each style is written in the slot recorded for it here.
        for (int styleId = 0; styleId < styles.getStyleCount(); styleId++) {
            if (!this.reservedStyleIds.contains(Integer.valueOf(styleId))) {
                this.slotByStyleId.append(styleId, slot);
                slot++;
            }
        }
    }

    static {
        // Each built-in name maps to its array position. The extra names below then point at
        // existing positions, and they replace the array's value if they already occur there.
        for (int i = 0; i < BuiltInStyleNames.names.length; i++) {
            STYLE_INDEX_BY_NAME.put(BuiltInStyleNames.names[i], Integer.valueOf(i));
        }
        STYLE_INDEX_BY_NAME.put("comment text", 30);
        STYLE_INDEX_BY_NAME.put("comment reference", 39);
        STYLE_INDEX_BY_NAME.put("table normal", 105);
        STYLE_INDEX_BY_NAME.put("comment subject", 106);
    }

    /**
     * Writes one style entry: a length word, the 18-byte descriptor, the name, then one, two or
     * three formatting blocks depending on the style kind. It returns the bytes written, including
     * the leading length word. blocksSize repeats writeFormatBlock's layout in advance: each block
     * costs 2 length bytes plus its data, plus a pad byte when its length is odd.
     */
    private int writeStyleEntry(OLEOutputStream2 out, int slot, Style style, StyleSheet.StyleDescriptor styleDescriptor, DocumentModel documentModel) throws IOException {
        DynamicByteArray firstBlock;
        DynamicByteArray secondBlock;
        DynamicByteArray thirdBlock = null;
        int start = (int) out.position();
        short blocksSize = 0;
        if (style instanceof ParagraphStyle) {
            firstBlock = paragraphFormat((ParagraphStyle) style, slot, documentModel);
            secondBlock = spanFormat((SpanStyle) style, slot, documentModel);
            // The 4 covers the two 2-byte length words, and each odd-length block adds a pad byte.
            blocksSize = (short) (firstBlock.getLength() + secondBlock.getLength() + 4);
            if ((firstBlock.getLength() & 1) != 0) {
                blocksSize = (short) (blocksSize + 1);
            }
            if ((secondBlock.getLength() & 1) != 0) {
                blocksSize = (short) (blocksSize + 1);
            }
        } else if (style instanceof SpanStyle) {
            firstBlock = spanFormat((SpanStyle) style, slot, documentModel);
            // A span style has one block: a 2-byte length word plus its data.
            blocksSize = (short) (firstBlock.getLength() + 2);
            if ((firstBlock.getLength() & 1) != 0) {
                blocksSize = (short) (blocksSize + 1);
            }
            secondBlock = null;
        } else if (style instanceof TableStyle) {
            // A table style has three blocks, written in this order: the table style encoding,
            // then the whole-table paragraph properties, then the whole-table span properties.
            firstBlock = tableStyleFormat((TableStyle) style);
            short firstSize = (short) (firstBlock.getLength() + 2);
            if ((firstBlock.getLength() & 1) != 0) {
                firstSize = (short) (firstSize + 1);
            }
            secondBlock = tableCellFormat((TableStyle) style, slot);
            // Accumulates the second block on top of the first block's padded size, and the third
            // block is added the same way below.
            short twoBlocksSize = (short) ((short) (secondBlock.getLength() + 2) + firstSize);
            if ((secondBlock.getLength() & 1) != 0) {
                twoBlocksSize = (short) (twoBlocksSize + 1);
            }
            thirdBlock = tableFormat((TableStyle) style);
            blocksSize = (short) ((short) (thirdBlock.getLength() + 2) + twoBlocksSize);
            if ((thirdBlock.getLength() & 1) != 0) {
                blocksSize = (short) (blocksSize + 1);
            }
        } else if (style instanceof NumberingStyle) {
            // A numbering style has a single paragraph-property block.
            firstBlock = numberingFormat((NumberingStyle) style, slot);
            blocksSize = (short) (firstBlock.getLength() + 2);
            if ((firstBlock.getLength() & 1) != 0) {
                blocksSize = (short) (blocksSize + 1);
            }
            secondBlock = null;
        } else {
            // Only the four style kinds above are expected. With assertions off, any other kind
            // fails later at the first-block assertion or write.
            assert false;
            secondBlock = null;
            firstBlock = null;
        }
        // Adds the 18-byte fixed header (six shorts, one dword, one short) and the name, counted
        // as length + 2 two-byte units. For example, "normal" with blocks of 5 and 8 bytes gives blocksSize
        // = 5 + 8 + 4 + 1 = 18. Then length = 18 + 16 + 18 = 52, and the method returns 54.
        short length = (short) (blocksSize + ((style.getName().length() + 2) * 2 + 18));
        // The entry length is also stored in the descriptor's reserved field, so it appears twice
        // in the output: once as the leading word and once inside the descriptor.
        styleDescriptor.reserved = length;
        out.writeShort(length);
        out.writeShort(styleDescriptor.istd);
        out.writeShort(styleDescriptor.typeAndFlags);
        out.writeShort(styleDescriptor.upxInfo);
        out.writeShort(styleDescriptor.reserved);
        out.writeShort(styleDescriptor.styleFlags);
        out.writeShort(styleDescriptor.charIstd);
        out.writeDword(styleDescriptor.reservedInt);
        out.writeShort(styleDescriptor.listInfo);
        out.writeLengthPrefixedString(style.getName());
        // The blocks are written in the same order their sizes were summed, and their count
        // matches the upx count set in createStyleDescriptor.
        assert firstBlock != null;
        writeFormatBlock(out, firstBlock);
        if (secondBlock != null) {
            writeFormatBlock(out, secondBlock);
        }
        if (thirdBlock != null) {
            writeFormatBlock(out, thirdBlock);
        }
        int end = (int) out.position();
        // Confirms that the precomputed length matches the bytes actually written, so the leading
        // length word is correct.
        assert end - start == length + 2;
        return length + 2;
    }

    /**
     * Builds the descriptor fields for one style. Next, link and base references are resolved
     * through slots, so it must already hold every style's slot.
     */
    private StyleSheet.StyleDescriptor createStyleDescriptor(Style style, SparseIntArray slots) {
        StyleSheet.StyleDescriptor styleDescriptor = new StyleSheet.StyleDescriptor();
        // Semi-hidden styles and names that are not built in get the fixed value 4094. Other
        // styles get their built-in index, matched case-insensitively.
        if (style.isSemiHiddenFlag()) {
            styleDescriptor.istd = StyleSheet.StyleDescriptor.istdMask.setShortValue(styleDescriptor.istd, (short) 4094);
        } else {
            Integer builtInIndex = STYLE_INDEX_BY_NAME.get(style.getName().toLowerCase());
            if (builtInIndex != null) {
                styleDescriptor.istd = StyleSheet.StyleDescriptor.istdMask.setShortValue(styleDescriptor.istd, builtInIndex.shortValue());
            } else {
                styleDescriptor.istd = StyleSheet.StyleDescriptor.istdMask.setShortValue(styleDescriptor.istd, (short) 4094);
            }
        }
        if (style instanceof ParagraphStyle) {
            // Type codes 1 to 4 go with upx counts 2, 1, 3 and 1. These counts equal the number of
            // blocks writeStyleEntry writes for paragraph, span, table and numbering styles.
            styleDescriptor.typeAndFlags = StyleSheet.StyleDescriptor.styleTypeMask.setShortValue(styleDescriptor.typeAndFlags, (short) 1);
            styleDescriptor.upxInfo = StyleSheet.StyleDescriptor.upxCountMask.setShortValue(styleDescriptor.upxInfo, (short) 2);
            int nextStyleId = ((ParagraphStyle) style).getNextStyleId();
            if (nextStyleId != -1) {
                // A next style id that has no slot is left out rather than written.
                int nextSlot = slots.get(nextStyleId, -1);
                if (nextSlot != -1) {
                    styleDescriptor.upxInfo = StyleSheet.StyleDescriptor.paragraphBaseMask.setShortValue(styleDescriptor.upxInfo, (short) nextSlot);
                }
            }
            int linkStyleId = ((ParagraphStyle) style).getLinkStyleId();
            if (linkStyleId != -1) {
                int linkSlot = slots.get(linkStyleId, -1);
                if (linkSlot != -1) {
                    styleDescriptor.charIstd = StyleSheet.StyleDescriptor.charStyleIndexMask.setShortValue(styleDescriptor.charIstd, (short) linkSlot);
                }
            }
        } else if (style instanceof SpanStyle) {
            styleDescriptor.typeAndFlags = StyleSheet.StyleDescriptor.styleTypeMask.setShortValue(styleDescriptor.typeAndFlags, (short) 2);
            styleDescriptor.upxInfo = StyleSheet.StyleDescriptor.upxCountMask.setShortValue(styleDescriptor.upxInfo, (short) 1);
            int linkStyleId = ((SpanStyle) style).getLinkStyleId();
            if (linkStyleId != -1) {
                // Unlike the paragraph branch, an id missing from slots reads as 0 here, which is
                // the SparseIntArray default.
                styleDescriptor.charIstd = StyleSheet.StyleDescriptor.charStyleIndexMask.setShortValue(styleDescriptor.charIstd, (short) slots.get(linkStyleId));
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
        // A style with no base, or whose base id has no slot, gets 4095 as its base.
        int baseSlot = slots.get(style.getBaseId(), -1);
        int base = baseSlot == -1 ? 4095 : baseSlot;
        styleDescriptor.typeAndFlags = StyleSheet.StyleDescriptor.baseStyleMask.setShortValue(styleDescriptor.typeAndFlags, (short) base);
        styleDescriptor.styleFlags = StyleSheet.StyleDescriptor.bit1Mask.setShortBoolean(styleDescriptor.styleFlags, style.isHidden());
        styleDescriptor.styleFlags = StyleSheet.StyleDescriptor.bit10Mask.setShortBoolean(styleDescriptor.styleFlags, style.isLockedFlagSet());
        styleDescriptor.styleFlags = StyleSheet.StyleDescriptor.bit11Mask.setShortBoolean(styleDescriptor.styleFlags, style.isUnhideWhenUsed());
        styleDescriptor.styleFlags = StyleSheet.StyleDescriptor.bit12FlagMask.setShortBoolean(styleDescriptor.styleFlags, style.isQuickStyle());
        styleDescriptor.styleFlags = StyleSheet.StyleDescriptor.bit9Mask.setShortBoolean(styleDescriptor.styleFlags, style.isLocked());
        // Property 1207 is optional. Its flag bit is set only when the style carries the property.
        BooleanProperty booleanProperty = (BooleanProperty) style.getProperty(1207);
        if (booleanProperty != null) {
            styleDescriptor.styleFlags = StyleSheet.StyleDescriptor.bit8Mask.setShortBoolean(styleDescriptor.styleFlags, booleanProperty.getValue());
        }
        // The style's priority is stored in listInfo through listIndexMask.
        styleDescriptor.listInfo = StyleSheet.StyleDescriptor.listIndexMask.setShortValue(styleDescriptor.listInfo, (short) style.getPriority());
        return styleDescriptor;
    }

    /**
     * Numbering styles use the clear-tabs variant of the paragraph encoding, while paragraph
     * styles use the tabs variant.
     */
    private DynamicByteArray numberingFormat(NumberingStyle numberingStyle, int slot) {
        return this.paragraphFormatter.buildParagraphWithClearTabs(numberingStyle.getParagraphProperties(), slot);
    }

    private DynamicByteArray paragraphFormat(ParagraphStyle paragraphStyle, int slot, DocumentModel documentModel) {
        // Slot 0 is the default paragraph style. Its properties are built from a fresh object: the
        // document defaults are applied first and the style's own properties second.
        if (slot == 0) {
            // The "normal" style also carries the document's default paragraph properties
            assert documentModel != null;
            ParagraphProperties paragraphProperties = new ParagraphProperties();
            ElementProperties defaultProperties = documentModel.getStyles().getDefaultParagraphProperties();
            if (defaultProperties != null) {
                defaultProperties.applyTo(paragraphProperties);
            }
            ElementProperties styleProperties = paragraphStyle.getParagraphProperties();
            if (styleProperties != null) {
                styleProperties.applyTo(paragraphProperties);
            }
            return this.paragraphFormatter.buildParagraphWithTabs(paragraphProperties, slot);
        }
        return this.paragraphFormatter.buildParagraphWithTabs(paragraphStyle.getParagraphProperties(), slot);
    }

    private DynamicByteArray spanFormat(SpanStyle spanStyle, int slot, DocumentModel documentModel) {
        // Same layering as paragraphFormat, with the document's default span properties applied
        // before the slot-0 style's own span properties.
        if (slot == 0) {
            // The "normal" style also carries the document's default span properties
            assert documentModel != null;
            SpanProperties spanProperties = new SpanProperties();
            ElementProperties defaultProperties = documentModel.getStyles().getDefaultSpanProperties();
            if (defaultProperties != null) {
                defaultProperties.applyTo(spanProperties);
            }
            ElementProperties styleProperties = spanStyle.getSpanProperties();
            if (styleProperties != null) {
                styleProperties.applyTo(spanProperties);
            }
            return this.spanFormatter.buildSprms(spanProperties, false);
        }
        return this.spanFormatter.buildSprms(spanStyle.getSpanProperties(), false);
    }

    /**
     * Encodes the whole-table span properties, falling back to a new empty array when the style
     * has no whole-table format.
     */
    private DynamicByteArray tableFormat(TableStyle tableStyle) {
        TableStyle.TableFormat wholeTableFormat = tableStyle.getWholeTableFormat();
        if (wholeTableFormat != null) {
            return this.spanFormatter.buildSprms(wholeTableFormat.getSpanProps(), false);
        }
        return new DynamicByteArray(1);
    }

    /**
     * Encodes the whole-table paragraph properties with the same fallback as tableFormat.
     */
    private DynamicByteArray tableCellFormat(TableStyle tableStyle, int slot) {
        TableStyle.TableFormat wholeTableFormat = tableStyle.getWholeTableFormat();
        if (wholeTableFormat != null) {
            return this.paragraphFormatter.buildParagraphWithTabs(wholeTableFormat.getParagraphProps(), slot);
        }
        return new DynamicByteArray(1);
    }

    /**
     * Writes a 16-bit length, the block data, and a zero pad byte when the length is odd. This is
     * the layout that blocksSize in writeStyleEntry assumes.
     */
    private void writeFormatBlock(OLEOutputStream2 out, DynamicByteArray block) throws IOException {
        int length = block.getLength();
        assert length <= 65535;
        out.writeWord(length);
        out.write(block.getData(), 0, block.getLength());
        // Blocks are padded to an even length
        if ((length & 1) != 0) {
            out.writeByte((byte) 0);
        }
    }

    private DynamicByteArray tableStyleFormat(TableStyle tableStyle) {
        return this.tableStyleFormatter.buildTableStyle(tableStyle);
    }

    /**
     * Writes the whole style sheet and returns its size in bytes, including the leading size word.
     * initFormatters must have been called first.
     */
    public int writeStyleSheet(OLEOutputStream2 out, DocumentModel documentModel) throws IOException {
        Styles documentStyles = documentModel.getStyles();
        // 646 is the byte count of the header that follows this word: 11 shorts (22 bytes) plus
        // 156 dwords (624 bytes).
        int size = 646;
        out.writeShort((short) 646);
        // The entry count is the 15 fixed slots plus every non-reserved style, which matches the
        // number of entries the two loops below write.
        int entryCount = 15;
        for (int styleId = 0; styleId < documentStyles.getStyleCount(); styleId++) {
            if (!this.reservedStyleIds.contains(Integer.valueOf(styleId))) {
                entryCount++;
            }
        }
        out.writeShort((short) entryCount);
        out.writeShort((short) 18);
        out.writeShort((short) 1);
        out.writeShort((short) 156);
        out.writeShort((short) 15);
        out.writeShort((short) 0);
        out.writeShort((short) 0);
        out.writeShort((short) 0);
        out.writeShort((short) 0);
        out.writeShort((short) 0);
        out.writeShort((short) 4);
        for (int n = 0; n < 156; n++) {
            out.writeDword(0);
        }
        // Empty reserved slots are written as zero-length entries
        for (int slot = 0; slot < this.styleIdBySlot.length; slot++) {
            if (this.styleIdBySlot[slot] == -1) {
                out.writeShort((short) 0);
                size += 2;
            } else {
                // A filled fixed slot is written through the same path as any other style, using
                // its fixed slot number.
                Style style = documentStyles.getStyle(this.styleIdBySlot[slot]);
                size += writeStyleEntry(out, slot, style, createStyleDescriptor(style, this.slotByStyleId), documentModel);
            }
        }
        // Starts at 15, so non-reserved styles are numbered exactly as the constructor assigned
        // them in slotByStyleId.
        int nextSlot = this.styleIdBySlot.length;
        for (int styleId = 0; styleId < documentStyles.getStyleCount(); styleId++) {
            if (!this.reservedStyleIds.contains(Integer.valueOf(styleId))) {
                Style style = documentStyles.getStyle(styleId);
                size += writeStyleEntry(out, nextSlot, style, createStyleDescriptor(style, this.slotByStyleId), documentModel);
                nextSlot++;
            }
        }
        // Adds the leading size word, which was not counted in size.
        return size + 2;
    }

    /**
     * Creates the formatters over the slot map built in the constructor. Call this once before
     * writeStyleSheet.
     */
    public void initFormatters(ListTable listTable) {
        this.paragraphFormatter = new DocTableWriter(this.slotByStyleId, this.styles, listTable, null);
        this.tableStyleFormatter = new DocTableWriter(this.slotByStyleId, this.styles, listTable, null);
        this.spanFormatter = new SpanSprmBuilder(this.slotByStyleId);
    }
}
