/*
 * Serializes paragraph, table-style and table-cell formatting from ElementProperties into the byte
 * buffer inherited from PropertyWriterBase, as a run of 2-byte codes, each followed by its
 * operand. Each public build method resets that buffer, appends a style index or level, then
 * paragraph and tab data, then any row or table data, and returns that same buffer. The caller
 * must consume the result before the next build call. A record longer than SectorRecordWriter's
 * capacity has its properties moved into the OLE stream and replaced by an offset, and table grids
 * are built in a scratch buffer and referenced by offset the same way.
 */
package com.fenlerel.office.word.convert.doc.model;

import java.io.IOException;

import android.util.SparseIntArray;

import com.fenlerel.office.word.convert.doc.TableState;
import com.fenlerel.office.word.convert.doc.usermodel.TableCellDescriptor;
import com.fenlerel.office.word.documentModel.properties.BorderProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.TabElement;
import com.fenlerel.office.word.documentModel.properties.TableRowProperties;
import com.fenlerel.office.word.documentModel.properties.TabsProperty;
import com.fenlerel.office.word.documentModel.properties.WidthProperty;
import com.fenlerel.office.word.documentModel.styles.ParagraphStyle;
import com.fenlerel.office.word.documentModel.styles.Style;
import com.fenlerel.office.word.documentModel.styles.Styles;
import com.fenlerel.office.word.documentModel.styles.TableStyle;
import com.fenlerel.olewriter.OLEOutputStream2;
import com.fenlerel.util.DynamicByteArray;

/**
 * Holds mutable state between calls: the inherited buffer and tempStream are reused by every build
 * method.
 */
public class DocTableWriter extends PropertyWriterBase
{
    /**
     * Width added to the running cell boundary in writeCellWidths for each cell without a type-2
     * width; static and non-final, so every instance sees the same value.
     */
    private static short defaultWidth = (short) 4000;

    /**
     * Maps tab alignment values 0 to 6 to the 3-bit code in the low bits of each tab byte;
     * alignments 0 and 1 both give 0, 5 gives 4 and 6 gives 6, so code 5 is never produced.
     */
    private static final int[] tabCodes =
    { 0, 0, 1, 2, 3, 4, 6 };

    /**
     * Maps model style ids to the indices actually written; lookups in this class pass -1 as the
     * missing value, except the constructor, where SparseIntArray.get returns 0 for a missing key.
     */
    SparseIntArray styleIndexMap;
    OLEOutputStream2 oleStream;
    Styles styles;
    /**
     * Scratch buffer swapped in for buffer while writeCellGrid builds the table-start data; it is
     * reset after each use so it never carries bytes into the next grid.
     */
    DynamicByteArray tempStream = new DynamicByteArray(512);
    ListTable numberingTable;
    /**
     * Written whenever a paragraph has no style property or its style id is not in styleIndexMap.
     */
    int defaultStyleIndex;

    /**
     * The default paragraph style is resolved once here, so styles must return a non-null default
     * paragraph style or getName fails.
     */
    public DocTableWriter(SparseIntArray styleIndexMap, Styles styles,
                          ListTable numberingTable, OLEOutputStream2 oleStream)
    {
        this.oleStream = oleStream;
        
        assert (styleIndexMap != null);
        assert (styles != null);

        this.numberingTable = numberingTable;

        this.styleIndexMap = styleIndexMap;
        this.styles = styles;
        ParagraphStyle style = this.styles.getDefaultParagraphStyle();

        int styleId = this.styles.indexOfStyle(style.getName());
        this.defaultStyleIndex = this.styleIndexMap.get(styleId);
    }

    /**
     * Output is the style level as a short, the paragraph properties, then the full tab-stop list
     * with deletions and additions.
     */
    public DynamicByteArray buildParagraphWithTabs(ElementProperties pProps,
            int styleLevel)
    {
        buffer.reset();

        buffer.writeShort((short) styleLevel);
        writeParagraphProperties(pProps);
        writeTabStops(pProps);

        return buffer;
    }

    /**
     * Same as buildParagraphWithTabs except that tabs go through writeClearTabs, which writes only
     * added tabs and a zero deletion count.
     */
    public DynamicByteArray buildParagraphWithClearTabs(
            ElementProperties pProps, int styleLevel)
    {
        buffer.reset();

        buffer.writeShort((short) styleLevel);
        writeParagraphProperties(pProps);
        writeClearTabs(pProps);

        return buffer;
    }

    /**
     * Conditional formats are tagged with one mask bit each, from 0x0001 to 0x0800, and the
     * whole-table conditional format uses 0. A null format writes nothing, so only the formats the
     * style defines appear.
     */
    public DynamicByteArray buildTableStyle(TableStyle pStyle)
    {
        buffer.reset();

        TableStyle.TableFormat wholeTableFormat = pStyle.getWholeTableFormat();

        if (wholeTableFormat != null)
            writeTableFormat(wholeTableFormat);
        
        //write conditional formats
        writeConditionalFormat(0x0000, pStyle.getWholeTableCondFormat());
        writeConditionalFormat(0x0001, pStyle.getFirstRowFormat());
        writeConditionalFormat(0x0002, pStyle.getLastRowFormat());
        writeConditionalFormat(0x0004, pStyle.getFirstColumnFormat());
        writeConditionalFormat(0x0008, pStyle.getLastColumnFormat());
        writeConditionalFormat(0x0010, pStyle.getColumnBandingFormat1());
        writeConditionalFormat(0x0020, pStyle.getColumnBandingFormat0());
        writeConditionalFormat(0x0040, pStyle.getRowBandingFormat1());
        writeConditionalFormat(0x0080, pStyle.getRowBandingFormat0());
        writeConditionalFormat(0x0100, pStyle.getCellFormat(0));
        writeConditionalFormat(0x0200, pStyle.getCellFormat(1));
        writeConditionalFormat(0x0400, pStyle.getCellFormat(2));
        writeConditionalFormat(0x0800, pStyle.getCellFormat(3));

        return buffer;
    }

    /**
     * Unlike the other builders, no leading style index or level is written; the buffer starts
     * directly with paragraph properties.
     */
    public DynamicByteArray buildSimpleParagraph(ElementProperties pProps)
    {
        buffer.reset();

        writeParagraphProperties(pProps);
        writeClearTabs(pProps);

        return buffer;
    }

    /**
     * A level above 0 adds the same two flag entries that writeRowHeader writes, but without
     * needing a TableState.
     */
    public DynamicByteArray buildCellPropertiesWithLevel(
            ElementProperties props, int level) throws IOException
    {
        buffer.reset();

        writeAllProperties(props);

        if (level > 0)
        {
            putBooleanByte(9238, true);
            putIntAt(26185, level);
        }

        // Checked after everything is appended, so the whole record is measured; an oversized
        // record is cut down to its style index plus an offset into the OLE stream.
        if (buffer.getLength() > SectorRecordWriter.getCapacity())
            writeStyleRecord(props);

        return buffer;
    }

    /**
     * writeRowHeader asserts a level above 0 and a non-null state, so callers must pass both.
     */
    public DynamicByteArray buildCellPropertiesAt(
            ElementProperties paraProps, int currentLevel, TableState state) throws IOException
    {

        buffer.reset();

        writeAllProperties(paraProps);
        writeRowHeader(currentLevel, state);

        if (buffer.getLength() > SectorRecordWriter.getCapacity())
            writeStyleRecord(paraProps);

        return buffer;
    }

    /**
     * Appends the table grid through writeCellGrid; an oversized result then also goes to the OLE
     * stream, which writeStreamData uses without a null check.
     */
    public DynamicByteArray buildCellPropertiesWithBorders(
            ElementProperties props, int currentLevel, TableState state) throws IOException
    {
        buffer.reset();
        writeAllProperties(props);
        writeCellGrid(currentLevel, state);

        if (buffer.getLength() > SectorRecordWriter.getCapacity())
            writeStyleRecord(props);
        
        return buffer;
    }

    /**
     * The style index must come first: writeStyleRecord skips exactly the first 2 bytes when
     * moving the rest to the data stream.
     */
    private void writeAllProperties(ElementProperties props)
    {
        writeStyleIndex(props);
        writeParagraphProperties(props);
        writeTabStops(props);
    }

    /**
     * Each helper writes an entry only when its property id is set, so an empty property set
     * writes nothing; several ids are written under two different codes.
     */
    private void writeParagraphProperties(ElementProperties props)
    {
        if (props == null)
            return;

        writeByteProperty(props, 208, 9219);
        writeByteProperty(props, 208, 9313);

        IntProperty listLevel = (IntProperty) props
                .getPropertyIfSet(210);

        if (listLevel != null)
            putByteAt(9738, (byte) listLevel.getValue());

        IntProperty numbering = (IntProperty) props
                .getPropertyIfSet(209);

        // A value of -1 writes 0; 0 stays 0; any other value goes through
        // numberingTable.getOverrideIndex, and a -1 lookup result also falls back to 0. With no
        // numberingTable, nothing is written outside of assertions.
        if (numbering != null)
        {
            if (numbering.getValue() == -1)
                putIntAsShort(17931, 0);
            else if (numberingTable != null)
            {
                int v = numbering.getValue();
                int instance = (v != 0) ? numberingTable.getOverrideIndex(v) : 0;
                assert (instance != -1);
                putIntAsShort(17931,
                        (instance != -1) ? instance : 0);
            }
            else
                assert (false);
        }

        writeShortProperty(props, 201, 33806);
        writeShortProperty(props, 201, 33885);
        writeShortProperty(props, 200, 33807);
        writeShortProperty(props, 200, 33886);

        writeShortProperty(props, 202, 33809);
        writeShortProperty(props, 202, 33888);

        IntProperty lineSpacing = (IntProperty) props.getPropertyIfSet(206);
        IntProperty lineSpacingType = (IntProperty) props.getPropertyIfSet(205);
        // The operand is two unsigned shorts. Type 0 writes the value and then 1. Type 2 writes
        // 65536 minus the value and then 0; for example, 240 becomes 65296. Any other type writes
        // the value and then 0. A missing type counts as 0.
        if (lineSpacing != null)
        {
            int type = (lineSpacingType != null) ? lineSpacingType.getValue() : 0;
            buffer.writeShort((short) 25618);
            if (type == 0)
            {
                buffer.writeUnsignedShort(lineSpacing.getValue());
                buffer.writeUnsignedShort(1);
            }
            else
            {
                if (type == 2)
                    buffer.writeUnsignedShort(65536 - lineSpacing.getValue());
                else
                    buffer.writeUnsignedShort(lineSpacing.getValue());
                buffer.writeUnsignedShort(0);
            }
        }

        writeShortProperty(props, 203, 42003);
        writeShortProperty(props, 204, 42004);

        // Each of the five border ids is written twice: once in full through writeBorderProperty,
        // and once through writeBorderSimple under a second code.
        writeBorderProperty(props, 214, 25636);
        writeBorderSimple(props, 214, 50766);

        writeBorderProperty(props, 216, 25637);
        writeBorderSimple(props, 216, 50767);

        writeBorderProperty(props, 215, 25638);
        writeBorderSimple(props, 215, 50768);

        writeBorderProperty(props, 217, 25639);
        writeBorderSimple(props, 217, 50769);

        writeBorderProperty(props, 218, 25640);
        writeBorderSimple(props, 218, 50770);

        // Shading combines three property ids (213, 211, 212) into one entry.
        writeShadingProperty(props, 213, 211, 212, 50765);

        writeBooleanByte(props, 223, 9221);

        writeBooleanByte(props, 222, 9222);

        writeBooleanByte(props, 224, 9223);

        writeBooleanByte(props, 220, 9281);

        writeBooleanByte(props, 225, 9287);
    }

    /**
     * Writes exactly 2 bytes in every case: the mapped index, or defaultStyleIndex when the
     * property is absent or unmapped.
     */
    private void writeStyleIndex(ElementProperties props)
    {
        IntProperty style = null;
        if (props != null)
            style = (IntProperty) props
                    .getPropertyIfSet(0);

        if (style == null)
            buffer.writeShort((short) defaultStyleIndex);
        else
        {
            short index = (short) styleIndexMap
                    .get(style.getValue(), -1);
            assert (index != -1);
            if (index == -1)
                buffer.writeShort((short) defaultStyleIndex);
            else
                buffer.writeShort(index);
        }
    }

    /**
     * Only tabs with a nonzero alignment are counted. The length byte 2 + 3*size covers the zero
     * deletion count, the added-tab count, a 2-byte position for each tab and one code byte for
     * each tab. For example, two tabs give 8.
     */
    private void writeClearTabs(ElementProperties props)
    {
        if (props == null)
            return;

        TabsProperty tabs = (TabsProperty) props
                .getPropertyIfSet(221);
        if (tabs != null)
        {
            int size = 0;
            for (int i = 0; i < tabs.size(); i++)
            {
                if (tabs.getTab(i).getAlignment() != 0)
                    size++;
            }
            buffer.writeShort((short) -14827);
            buffer.writeUnsignedByte((short)(2 + 3 * size));
            buffer.writeUnsignedByte((short)0);
            writeTabPositions(tabs);
        }
    }

    /**
     * A tab with alignment 0 is treated as a deletion and written only by position. For example, 1
     * deletion and 2 additions give a length of 1 + 3 + 6 = 10, which matches the deletion count,
     * one position, the added count, two positions and two code bytes.
     */
    private void writeTabStops(ElementProperties props)
    {
        if (props == null)
            return;

        TabsProperty tabs = (TabsProperty) props
                .getPropertyIfSet(221);
        if (tabs != null)
        {
            int nTabs = tabs.size();
            buffer.writeShort((short) -14835);

            int nDelTabs = 0;

            //count tabs element that should be deleted;
            for (int i = 0; i < nTabs; i++)
            {
                if (tabs.getTab(i).getAlignment() == 0)
                    nDelTabs++;
            }

            int len = 1 + (1 + 2 * nDelTabs) + (nTabs - nDelTabs) * 3;
            buffer.writeUnsignedByte((short)len);
            buffer.writeUnsignedByte((short)nDelTabs);

            for (int i = 0; i < nTabs; i++)
            {
                if (tabs.getTab(i).getAlignment() == 0)
                    buffer.writeShort((short) tabs.getTab(i).getPosition());
            }

            writeTabPositions(tabs);
        }
    }

    /**
     * Writes the count of tabs with a nonzero alignment, then their positions, then one code byte
     * each, in the same order, so the position and code lists line up by index.
     */
    private void writeTabPositions(TabsProperty tabs)
    {
        int nTabs = tabs.size();
        int nDt95 = 0;

        for (int i = 0; i < nTabs; i++)
        {
            if (tabs.getTab(i).getAlignment() != 0)
                nDt95++;
        }

        buffer.writeUnsignedByte((short)nDt95);

        for (int i = 0; i < nTabs; i++)
        {
            if (tabs.getTab(i).getAlignment() != 0)
                buffer.writeShort((short) tabs.getTab(i).getPosition());
        }

        for (int i = 0; i < nTabs; i++)
        // write tcs - tab char codes
        {
            TabElement tab = tabs.getTab(i);
            if (tab.getAlignment() != 0)
            {
                // Negative alignments and alignments of 7 or more both end up as code 0.
                int code = (tab.getAlignment() < 0) ? 0 : tab.getAlignment();
                code = (code >= 0 && code < tabCodes.length) ? tabCodes[code] : 0;
                // The leader is stored as leader minus 1, clamped at 0, in bits 3 to 5. For
                // example, alignment 3 with leader 2 gives (1 << 3) | 2 = 10.
                int leader = tab.getLeader() - 1;
                if (leader < 0)
                    leader = 0;
                int tcs = ((leader & 0x07) << 3) | (code & 0x07);
                buffer.writeByte((byte) tcs);
            }
        }
    }

    /**
     * Levels above 1 add a third flag entry on top of the two written for every level.
     */
    private void writeRowHeader(int level, TableState state)
    {
        assert ((state != null));
        assert ((level > 0));

        putBooleanByte(9238, true);
        putIntAt(26185, level);

        if (level > 1)
            putBooleanByte(9291, true);
    }

    /**
     * If oleStream is null, no table-start data or offset entry is written; only the flags and the
     * tail are added.
     */
    private void writeCellGrid(int level, TableState state) throws IOException
    {	    
        assert ((state != null));
        assert ((level > 0));

        if (oleStream != null)
        {
                // Swaps tempStream in so that writeTableStart, which writes into buffer, builds a
                // separate block. Buffer must be restored before putIntAt, or the offset would
                // land in the scratch data instead of the record.
                DynamicByteArray saver = buffer;
                buffer = tempStream;

                writeTableStart(state, level);
                // Starts at 0 because the table-start block has no leading style index to skip.
                int size = writeStreamData(buffer, 0);

                buffer = saver;
                tempStream.reset();

                putIntAt(25707, size);
        }

        putBooleanByte(9238, true);
        putBooleanByte(9239, true);
        putIntAt(26185, level);
        if (level > 1)
        {
            putBooleanByte(9291, true);
            putBooleanByte(9292, true);
        }

        writeTableTail(state);
    }

    // Moves the properties after the style index to the data stream and refers to them by offset
    private void writeStyleRecord(ElementProperties props) throws IOException
    {
        // Start 2 skips the style index written first by writeAllProperties. After the reset, the
        // record is rebuilt as that index followed by the returned offset.
        int offset = writeStreamData(buffer, 2);
        buffer.reset();
        writeStyleIndex(props);
        putIntAt(26182, offset);
    }

    /**
     * Always appends at the current end of the OLE stream. It writes a length word and then the
     * bytes, and returns the position of the length word rather than of the data.
     */
    private int writeStreamData(DynamicByteArray data, int start) throws IOException
    {
        assert (data.getLength() - start > 0);
        oleStream.seek(OLEOutputStream2.SeekType.end, 0);
        int offset = (int) oleStream.position();
        oleStream.writeWord(data.getLength() - start);
        oleStream.write(data.getData(), start, data.getLength() - start);
        return offset;
    }

    /**
     * Cell widths cover cells from 0 to the full cell count, and shading is written last, after
     * the table-level borders and preferred width.
     */
    private void writeTableTail(TableState state)
    {	    
        writeCellWidths(state, 0, state.properties.size(), 54792);
        writeRowAlignment(state);

        writeTableIndent(state._tableProps);
        writeTableWidth(state._tableProps);

        writeBooleanShort(state._tableProps, 1017, 22027);
        writeBooleanShort(state._tableProps, 1017, 22116);

        writeTableBorders(state._tableProps);
        writePreferredWidth(state._tableProps);
        writeRowProperties(state._rowProps);
        writeShadingProperty(state._tableProps, 1016, 1014, 1015, 54880);
        writeCellShadingAll(state);
    }

    /**
     * Column count is written with a fixed width operand of 360, then per-cell widths; the table's
     * style index is included only when its id is in styleIndexMap.
     */
    private void writeTableStart(TableState state, int level)
    {	    
        putBooleanByte(9238, true);
        putBooleanByte(9239, true);		
        putIntAt(26185, level);
        if (level > 1)
        {
            putBooleanByte(9291, true);
            putBooleanByte(9292, true);
        }

        writeTableIndent(state._tableProps);
        writeTableWidth(state._tableProps);

        writeTableColumns(state.properties.size(), 360);
        writeColumnWidths(state);

        IntProperty style = (IntProperty) state._tableProps.getPropertyIfSet(0);
        if (style != null)
        {
            short index = (short) styleIndexMap.get(style.getValue(), -1);
            assert (index != -1);
            if (index != -1)
            {
                    buffer.writeShort((short) 22074);
                    buffer.writeShort(index);
            }
        }

        writeTableFlags(state._tableProps);
        writeRowAlignment(state);

        writeBooleanShort(state._tableProps, 1017, 22027);
        writeBooleanShort(state._tableProps, 1017, 22116);
        writePreferredWidth(state._tableProps);
        writeRowProperties(state._rowProps);
        writeShadingProperty(state._tableProps, 1016, 1014, 1015, 54880);
        writeTableBorders(state._tableProps);
        writeCellBorders(state);
        writeCellShadingAll(state);
    }


    private void writeRowProperties(ElementProperties props)
    {
        writeBooleanByte(props, TableRowProperties.cantSplitId, 13316);
    }

    private void writeTableIndent(ElementProperties props)
    {
        // The same indent value is written under two codes.
        IntProperty val = (IntProperty) props
                .getPropertyIfSet(1013);
        if (val != null)
        {
            int v = val.getValue();
            buffer.writeShort((short) 21504);
            buffer.writeShort((short) v);
            buffer.writeShort((short) 21642);
            buffer.writeShort((short) v);
        }
    }

    /**
     * The value is first truncated to a short. Anything below -38 is split: w becomes -38 and the
     * remainder goes in a second entry. For example, -100 gives -38 and a glue value of 62.
     */
    private void writeTableWidth(ElementProperties props)
    {
        WidthProperty val = (WidthProperty) props
                .getPropertyIfSet(1002);
        if (val != null)
        {
            int w = (short) val.getValue();
            int glue = 0;
            if (w < -38)
            {
                glue = -w - 38;
                w = w + glue;
            }

            buffer.writeShort((short) -27135);
            buffer.writeShort((short) w);
            if (glue != 0)
            {
                buffer.writeShort((short) -27134);
                buffer.writeShort((short) glue);
            }
        }
    }

    /**
     * A zero short comes first. Only the flag bits from 0x0020 to 0x0400 are copied, and all other
     * bits are dropped; for example, 0x0FFF becomes 0x07E0.
     */
    private void writeTableFlags(ElementProperties props)
    {
        IntProperty flags = (IntProperty) props
                .getPropertyIfSet(1019);
        if (flags != null)
        {
            int val = flags.getValue();
            buffer.writeShort((short) 29706);
            buffer.writeShort((short) 0);
            short b = 0;

            if ((val & 0x0400) > 0)
                b |= 0x0400;
            if ((val & 0x0200) > 0)
                b |= 0x0200;
            if ((val & 0x0100) > 0)
                b |= 0x0100;
            if ((val & 0x0080) > 0)
                b |= 0x0080;
            if ((val & 0x0040) > 0)
                b |= 0x0040;
            if ((val & 0x0020) > 0)
                b |= 0x0020;

            buffer.writeShort(b);
        }
    }

    /**
     * Type 3 writes a single byte 1 under its own code instead of a width; every other type goes
     * through writeWidthProperty.
     */
    private void writePreferredWidth(ElementProperties props)
    {
        WidthProperty val = (WidthProperty) props
                .getPropertyIfSet(1000);
        if (val != null)
        {
            if (val.getType() == 3)
            {
                buffer.writeShort((short) 13845);
                buffer.writeByte((byte) 1);
            }
            else
                writeWidthProperty(props, 1000, 62996);
        }
    }

    /**
     * Each cell gets a 5-byte operand: its index, the index past it, a type code and a width.
     * Types 2, 1 and 3 map to 3, 2 and 1, other types map to 0, and a missing width is written as
     * type 1 with width 0.
     */
    private void writeColumnWidths(TableState state)
    {
        int count = state.properties.size();
        
        for (int i = 0; i < count; i++)
        {
            ElementProperties ps = state.properties.get(i);
            WidthProperty val = (WidthProperty) ps
                    .getPropertyIfSet(503);
            buffer.writeShort((short) -10699);
            buffer.writeByte((byte) 5);
            buffer.writeByte((byte) i);
            buffer.writeByte((byte) (i + 1));

            if (val != null)
            {
                if (val.getType() == 2)
                {
                    buffer.writeByte((byte) 3);
                }
                else if (val.getType() == 1)
                {
                    buffer.writeByte((byte) 2);
                }
                else if (val.getType() == 3)
                {
                    buffer.writeByte((byte) 1);
                }
                else
                {
                    buffer.writeByte((byte) 0);
                }
                buffer.writeShort((short) val.getValue());
            }
            else
            {
                buffer.writeByte((byte) 1);
                buffer.writeShort((short) 0);
            }
        }

        // A second pass adds an extra entry only for cells whose width type is 2 or 1, giving the
        // cell range and the raw width.
        for (int i = 0; i < count; i++)
        {
            ElementProperties ps = state.properties.get(i);
            WidthProperty val = (WidthProperty) ps
                    .getPropertyIfSet(503);
            if (val != null
                    && (val.getType() == 2 || val
                            .getType() == 1))
            {
                buffer.writeShort((short) 30243);
                buffer.writeByte((byte) i);
                buffer.writeByte((byte) (i + 1));
                buffer.writeShort((short) val.getValue());
            }
        }
    }

    private void writeTableColumns(int nCol, int width)
    {
        // The operand is a zero byte, the column count as a byte, and the width as a short.
        buffer.writeShort((short) 30241);
        buffer.writeByte((byte) 0);
        buffer.writeByte((byte) nCol);
        buffer.writeShort((short) width);
    }

    private void writeTableBorders(ElementProperties props)
    {
        if (props == null)
            return;

        BorderProperty top = (BorderProperty) props.getPropertyIfSet(1007);
        BorderProperty bottom = (BorderProperty) props.getPropertyIfSet(1008);
        BorderProperty left = (BorderProperty) props.getPropertyIfSet(1009);
        BorderProperty right = (BorderProperty) props.getPropertyIfSet(1010);
        BorderProperty v = (BorderProperty) props.getPropertyIfSet(1012);
        BorderProperty h = (BorderProperty) props.getPropertyIfSet(1011);

        // If any of the six borders is set, all six are written in the order top, left, bottom,
        // right, inside horizontal, inside vertical; unset sides are passed to putBorderValue as
        // null.
        if (top != null || bottom != null || left != null || right != null || v != null || h != null)
        {
            buffer.writeShort((short) -10733);
            buffer.writeByte((byte) 0x30);
            putBorderValue(top);
            putBorderValue(left);
            putBorderValue(bottom);
            putBorderValue(right);
            putBorderValue(h);
            putBorderValue(v);
        }
    }

    private void writeCellBorders(TableState state)
    {                

        int count = state.properties.size();
        for (int i = 0; i < count; i++)
        {
            ElementProperties ps = state.properties.get(i);
            writeCellBorderSet(i, ps);
        }
    }

    /**
     * Sides use the bit values 1, 2, 4, 8, 16 and 32, each with its own property id; every set
     * border produces a separate entry for that one cell.
     */
    private void writeCellBorderSet(int cellIndex, ElementProperties ps)
    {
        writeCellBorder(cellIndex, (byte) 1,
                (BorderProperty) ps.getPropertyIfSet(508));
        writeCellBorder(cellIndex, (byte) 2,
                (BorderProperty) ps.getPropertyIfSet(
                        510));
        writeCellBorder(cellIndex, (byte) 4,
                (BorderProperty) ps.getPropertyIfSet(
                        509));
        writeCellBorder(cellIndex, (byte) 8,
                (BorderProperty) ps.getPropertyIfSet(
                        511));
        writeCellBorder(cellIndex, (byte) 16,
                (BorderProperty) ps.getPropertyIfSet(
                        520));
        writeCellBorder(cellIndex, (byte) 32,
                (BorderProperty) ps.getPropertyIfSet(
                        521));
    }

    /**
     * The cell range always spans a single cell, from cellIndex to cellIndex + 1.
     */
    private void writeCellBorder(int cellIndex, byte descriptor,
            BorderProperty val)
    {
        if (val != null)
        {
            buffer.writeShort((short) -10705);
            buffer.writeByte((byte) 0x0b);
            buffer.writeByte((byte) cellIndex);
            buffer.writeByte((byte) (cellIndex + 1));
            buffer.writeByte(descriptor);
            putBorderValue(val);
        }
    }

    /**
     * -1 means no alignment is set and nothing is written. Alignment 0 writes 0, alignment 1
     * writes the negated offset, and any other value writes the offset as is; for example,
     * alignment 1 with offset 200 writes -200.
     */
    private void writeRowAlignment(TableState state)
    {
        int alignment = state._rowProps.getIntProperty(1103, -1);
        if (alignment != -1)
        {
            buffer.writeShort((short) -27641);
            if (alignment == 0)
            {
                buffer.writeShort((short) 0);
            }
            else if (alignment == 1)
            {
                int left = state._rowProps.getIntProperty(1102, 0);
                buffer.writeShort((short) -left);
            }
            else
            {
                int right = state._rowProps.getIntProperty(1102, 0);
                buffer.writeShort((short) right);
            }
        }
    }

    private void writeCellWidths(TableState state, int start, int end, int pCode)
    {                

        // Clamps the cell count to [start, end); an empty range writes nothing at all.
        int count = state.properties.size();

        count = count < end ? count : end;

        count -= start;

        if (count <= 0)
            return;

        buffer.writeShort((short) pCode);

        int n = count;
        // For example, n = 3 gives 2 + 8 + 60 = 70, which covers the count byte, n + 1 boundary
        // shorts and a 20-byte descriptor for each cell.
        int len = 2 + 2 * (n + 1) + 20 * n;
        buffer.writeUnsignedShort(len);
        short size = (short) n;
        buffer.writeUnsignedByte(size);

        // Boundaries start at the table width when it is type 2, and at 0 otherwise. Each cell
        // then adds its own type-2 width, or defaultWidth. For example, a table value of 100 with
        // cells of 1000 (type 2) and no width gives 100, 1100 and 5100.
        short w = 0;

        WidthProperty wti = (WidthProperty) state._tableProps.getPropertyIfSet(1002);
        if (wti != null)
        {
            if (wti.getType() == 2)
                w = (short) wti.getValue();
        }
        buffer.writeShort(w);

        for (int i = 0; i < n; i++)
        {
            ElementProperties ps = state.properties.get(i);
            WidthProperty wi = (WidthProperty) ps.getPropertyIfSet(503);
            if (wi != null)
            {
                if (wi.getType() == 2)
                {
                        w = (short) (w + wi.getValue());
                }
                else
                {
                        w = (short) (w + defaultWidth);
                }
            }
            else
            {
                w = (short) (w + defaultWidth);
            }

            buffer.writeShort(w);
        }

        // One descriptor is reused for every cell and reset after each write. A width type other
        // than 1, 2 or 3 leaves its width type untouched.
        TableCellDescriptor c = new TableCellDescriptor();
        // the cell's own borders, else the table's on that side (outer at the table's edge,
        // inside between cells), else its style's: a Word 97 reader takes a cell's borders from
        // here only
        ElementProperties table = state._tableProps;
        IntProperty styleId = (IntProperty) table.getPropertyIfSet(0);
        Style style = styleId == null ? null : styles.getStyle(styleId.getValue());
        TableStyle.TableFormat styleFormat = style instanceof TableStyle ? ((TableStyle) style).getWholeTableFormat() : null;
        ElementProperties styleTable = styleFormat == null ? null : styleFormat.getTableProps();
        // lastRow picks the table's bottom border instead of its inside horizontal one. In the
        // same way, the top side uses the outer top only when no row has been written yet, the
        // first cell uses the outer left, and the last cell uses the outer right.
        boolean lastRow = state.cellDepth == state.nestingLevel;

        for (int i = 0; i < n; i++)
        {
            ElementProperties ps = state.properties.get(i);
            WidthProperty wi = (WidthProperty) ps.getPropertyIfSet(503);
            if (wi != null)
            {
                if (wi.getType() == 2)
                {
                        c.setWidthType((short) 3);
                }
                else if (wi.getType() == 1)
                {
                        c.setWidthType((short) 2);
                }
                else if (wi.getType() == 3)
                {
                        c.setWidthType((short) 1);
                }
                c.setWidth((short) wi.getValue());
            }
            c.setBorders(toBrc80(cellBorder(ps, 508, table, styleTable, state.rowsWritten == 0 ? 1007 : 1011)),
                    toBrc80(cellBorder(ps, 510, table, styleTable, i == 0 ? 1009 : 1012)),
                    toBrc80(cellBorder(ps, 509, table, styleTable, lastRow ? 1008 : 1011)),
                    toBrc80(cellBorder(ps, 511, table, styleTable, i == n - 1 ? 1010 : 1012)));

            c.writeTo(buffer);
            c.reset();
        }
    }

    /**
     * Returns the first border found, checking the cell side, then the table side, then the
     * style's table side; it returns null if none of them is set.
     */
    private static BorderProperty cellBorder(ElementProperties cell, int cellSide, ElementProperties table,
            ElementProperties styleTable, int tableSide)
    {
        BorderProperty border = (BorderProperty) cell.getPropertyIfSet(cellSide);
        if (border == null)
            border = (BorderProperty) table.getPropertyIfSet(tableSide);
        if (border == null && styleTable != null)
            border = (BorderProperty) styleTable.getPropertyIfSet(tableSide);
        return border;
    }

    /**
     * The length byte is back-patched. A zero byte is reserved, the mask and format are written,
     * and then the number of bytes after that length byte is stored there. For example, the 2-byte
     * mask plus 10 bytes of format gives 12.
     */
    private void writeConditionalFormat(int mask, TableStyle.TableFormat format)
    {	    
        if (format == null)
            return;

        buffer.writeShort((short) -10646);
        int pos0 = buffer.position();
        // save len pos
        buffer.writeByte((byte) 0);
        buffer.writeUnsignedShort(mask);
        writeTableFormat(format);
        int pos1 = buffer.position();
        buffer.setPosition(pos0);
        buffer.writeUnsignedByte((short) (pos1 - (pos0 + 1)));
        buffer.setPosition(pos1);
    }

    private void writeCellMargin(WidthProperty val, int side)
    {
        if (val != null)
        {

            buffer.writeShort((short) -10700);

            // 6 is the byte count of the rest: two cell-range bytes, the side, the type byte and
            // the 2-byte value.
            buffer.writeByte((byte) 0x06);
            buffer.writeByte((byte) 0);
            buffer.writeByte((byte) 1);
            buffer.writeByte((byte) side);
            // Type 0 writes a zero margin. Other types write type 3 with the value as a short.
            if (val.getType() == 0)
            {
                buffer.writeByte((byte) 0);
                buffer.writeShort((short) 0);
            }
            else
            {
                buffer.writeByte((byte) 3);
                buffer.writeShort((short) val.getValue());
            }
        }
    }

    private void writeCellMargins(ElementProperties props)
    {
        // Top, left, bottom and right margins use side bits 1, 2, 4 and 8, taken from property ids
        // 1003, 1005, 1004 and 1006.
        if (props == null)
            return;
        writeCellMargin((WidthProperty) props.getPropertyIfSet(1003),
                1);
        writeCellMargin((WidthProperty) props.getPropertyIfSet(1005),
                2);
        writeCellMargin((WidthProperty) props.getPropertyIfSet(1004),
                4);
        writeCellMargin((WidthProperty) props.getPropertyIfSet(1006),
                8);
    }

    /**
     * Each of eight cell border ids is written under its own code, and only when set.
     */
    private void writeBorderDefaults(ElementProperties props)
    {
        if (props == null)
            return;

        writeBorderSimple(props, 508, 54399);
        writeBorderSimple(props, 509, 54912);
        writeBorderSimple(props, 510, 54913);
        writeBorderSimple(props, 511, 54914);
        writeBorderSimple(props, 512, 54915);
        writeBorderSimple(props, 513, 54916);
        writeBorderSimple(props, 520, 54917);
        writeBorderSimple(props, 521, 54918);
    }

    /**
     * Table borders and margins come from the format's table properties, while the default borders
     * come from its cell properties.
     */
    private void writeTableFormat(TableStyle.TableFormat format)
    {
        writeTableBorders(format.getTableProps());
        writeBorderDefaults(format.getCellProps());
        writeCellMargins(format.getTableProps());
    }

    /**
     * Writes cells in [start, end), clamped to the cell count. Each cell takes 10 bytes (a pattern
     * int, a color int and a type short), so the length byte is count * 10. A null cell keeps
     * 0xFF000000 for both colors and type 0.
     */
    private void writeCellShading(TableState state, int start, int end, int sprm)
    {	      
        int count = state.properties.size();
        count = count < end ? count : end;
        count -= start;
        if (count > 0)
        {
            buffer.writeShort((short) sprm);
            buffer.writeUnsignedByte((short) (count * 10));

            for (int i = 0; i < count; i++)
            {
                ElementProperties ps = state.properties.get(start + i);
                int color = 0xFF000000, pattern = 0xFF000000;
                int shadingType = 0;
                if (ps != null)
                {
                    IntProperty shadingTypeProp = (IntProperty) ps.getPropertyIfSet(517);
                    if (shadingTypeProp != null)
                        shadingType = shadingMap[shadingTypeProp.getValue()];
                    pattern = getColorValue(ps, 515);
                    color = getColorValue(ps, 516);
                }

                buffer.writeInt(pattern);
                buffer.writeInt(color);
                buffer.writeUnsignedShort(shadingType);
            }
        }
    }

    /**
     * Cells are split into groups of indices 0–21, 22–43 and 44–62, so that each operand length
     * (at most 220) fits in one byte. The same groups are written again under a second set of
     * three codes.
     */
    private void writeCellShadingAll(TableState state)
    {
	
        writeCellShading(state, 0, 22, 54802);
        writeCellShading(state, 22, 44, 54806);
        writeCellShading(state, 44, 63, 54796);

        writeCellShading(state, 0, 22, 54896);
        writeCellShading(state, 22, 44, 54897);
        writeCellShading(state, 44, 63, 54898);
    }
}
