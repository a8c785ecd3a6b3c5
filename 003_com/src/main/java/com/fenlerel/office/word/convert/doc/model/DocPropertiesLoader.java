/*
 * Turns property modifier lists (grpprls) from a Word binary document into paragraph and table
 * properties of the document model. Each two-byte opcode is split by three masks into a type
 * field, a group code and a size class. getSprmParameterSize then yields the parameter length, and
 * a switch on the group code picks the handler. Table sprms write either into a TableStateTracker
 * for the current row and cells, or into the style chosen by a TableFormatSelector; paragraph
 * sprms write into a ModelNode. After each handled sprm the loops seek to just past its parameter,
 * so a handler that reads fewer bytes, or none, cannot shift the next opcode. Group codes 0x46 and
 * 0x6b point at a grpprl stored in the table stream; readDataBlock loads it, and references inside
 * that block are not followed.
 */
package com.fenlerel.office.word.convert.doc.model;

import android.util.Log;

import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.convert.doc.ByteArrayDataStream;
import com.fenlerel.office.word.convert.doc.ConverterContext;
import com.fenlerel.office.word.convert.doc.EOFStreamException;
import com.fenlerel.office.word.convert.doc.IOLEDataStream;
import com.fenlerel.office.word.convert.doc.TableFormatSelector;
import com.fenlerel.office.word.convert.doc.TableStateTracker;
import com.fenlerel.office.word.convert.doc.types.FIBAbstractType;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.BorderProperty;
import com.fenlerel.office.word.documentModel.properties.CellProperties;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.ParagraphProperties;
import com.fenlerel.office.word.documentModel.properties.TabElement;
import com.fenlerel.office.word.documentModel.properties.TableProperties;
import com.fenlerel.office.word.documentModel.properties.TableRowProperties;
import com.fenlerel.office.word.documentModel.properties.TabsProperty;
import com.fenlerel.office.word.documentModel.properties.WidthProperty;

import java.util.ArrayList;

/**
 * Keeps no instance fields of its own. It relies on the inherited context and on inherited helpers
 * such as readBorder, readBorder80, readShading, applyShading, createColorBorder, readBorderCode
 * and borderStyles, which read or build border, shading and colour values.
 */
public class DocPropertiesLoader extends ParserBase {

    /**
     * The context goes to the base class. Later code reads it through the inherited context field
     * for the file version and for the style and list index maps.
     */
    public DocPropertiesLoader(ConverterContext context) {
        super(context);
    }

    /**
     * With a selector, it returns the cell properties of the selected style, creating them and
     * attaching them to that style on first use. With a null selector, it returns a new detached
     * object, so writes made by the 0x7C and 0x7f–0x87 table cases are then not kept anywhere.
     */
    private final CellProperties getCellProperties(TableFormatSelector tableFormatSelector)
    {
        CellProperties cellProperties = null;
        if (null != tableFormatSelector) {
            cellProperties = (CellProperties)tableFormatSelector.getStyle().getCellProperties();
            if (null == cellProperties)
            {
                cellProperties = new CellProperties();
                tableFormatSelector.getStyle().setCellProperties( cellProperties );
            }
        }
        if (null == cellProperties)
            cellProperties = new CellProperties();
        return cellProperties;
    }

    /**
     * A tracker takes precedence over the selector, so with a live row the table-level sprms land
     * on the row state rather than on a style. Callers must pass a tracker or a selector, because
     * the selector branch dereferences it. Style properties are created lazily and stored back on
     * the style, so later sprms find the same object.
     */
    private final TableProperties getTableProperties(TableStateTracker tableState, TableFormatSelector tableFormatSelector)
    {
        TableProperties tableProperties;
        if (null != tableState)
            tableProperties = tableState.getTableProperties();
        else
        {
            tableProperties = (TableProperties)tableFormatSelector.getStyle().getTableProperties();
            if (null == tableProperties)
            {
                tableProperties = new TableProperties();
                tableFormatSelector.getStyle().setTableProperties( tableProperties );
            }
        }
        return tableProperties;
    }

    /**
     * The parameter is three bytes: start index, exclusive end index and a flag. The flag maps to
     * key 514 as 0→0, 1→1 and 2→3; any other flag falls back to 0. All three bytes are read before
     * the range check.
     */
    private void readCellVerticalAlignment(IOLEDataStream dataStream, TableStateTracker tableState) throws EOFStreamException {
        assert null != tableState;

        if (null != tableState) {
            int startIn = dataStream.readUnsignedByte();
            short endIn = dataStream.readUnsignedByte();

            short flag = dataStream.readUnsignedByte();

            // When ensureCellRange refuses the range, nothing is stored; the caller's seek past
            // the parameter keeps the stream aligned.
            if (tableState.ensureCellRange(startIn, endIn)) {
                IntProperty alignment;
                if (flag == 0) {
                    alignment = IntProperty.valueOf(0);
                } else if (flag == 1) {
                    alignment = IntProperty.valueOf(1);
                } else if (flag == 2) {
                    alignment = IntProperty.valueOf(3);
                } else {
                    alignment = IntProperty.valueOf(0);
                }

                // The end is exclusive: start 1 and end 3 write cells 1 and 2 only.
                for (int i = startIn; i < endIn; i++) {
                    CellProperties cellProperties = tableState.getCellProperties(i);
                    cellProperties.setProperty(514, alignment);
                }
            }
        }
    }

    /**
     * The six-byte parameter holds start, end, a flag byte and a three-byte width from readWidth.
     * One width is written under up to four keys, chosen by the low four flag bits.
     */
    private void readCellMargins(IOLEDataStream dataStream, TableStateTracker tableState, int len) throws EOFStreamException {
        assert null != tableState;

        if (null != tableState) {
            assert len == 6;

            int startIn = dataStream.readUnsignedByte();
            short endIn = dataStream.readUnsignedByte();

            // The flag byte and the width are read only inside this check. The rest of the
            // parameter is skipped by the caller's seek when the range is refused.
            if (tableState.ensureCellRange(startIn, endIn)) {
                byte flags = dataStream.readByte();
                WidthProperty widthProperty = readWidth(dataStream);

                // A width of type 0 (NONE) changes nothing, so earlier margins on these cells
                // survive.
                if (widthProperty != WidthProperty.NONE) {
                    for (int i = startIn; i < endIn; ++i) {
                        CellProperties cellProperties = tableState.getCellProperties(i);

                        // Bit 0x01 goes to key 504, 0x02 to 506, 0x04 to 505 and 0x08 to 507. For
                        // example, flags 0x05 set keys 504 and 505 to the same width.
                        if ((flags & 0x01) != 0)
                            cellProperties.setProperty(504, widthProperty);

                        if ((flags & 0x02) != 0)
                            cellProperties.setProperty(506, widthProperty);

                        if ((flags & 0x04) != 0)
                            cellProperties.setProperty(505, widthProperty);

                        if ((flags & 0x08) != 0)
                            cellProperties.setProperty(507, widthProperty);
                    }
                }
            }
        }
    }

    /**
     * The parameter is one four-byte colour per cell, from cell 0 upward; length 12 gives three
     * cells. A colour only recolours a border that already exists under typeIndex, keeping that
     * border's style and size; cells without a border there are left as they are.
     */
    private void readCellBorderColors(IOLEDataStream dataStream, TableStateTracker tableState, int length, int typeIndex) throws EOFStreamException {
        assert null != tableState;

        if (null != tableState) {
            assert length % 4 == 0;
            final int cellsCount = (length / 4);

            if (tableState.ensureCellRange(0, cellsCount)) {
                for (int i = 0; i < cellsCount; ++i) {
                    CellProperties cellProperties = tableState.getCellProperties(i);

                    BorderProperty borderProperty = (BorderProperty)cellProperties.getProperty(typeIndex);
                    // The colour is read before the null test, so each cell consumes its four
                    // bytes even when it has no border to recolour, and later cells stay paired
                    // with their own colours.
                    int colorVal = dataStream.getInt();
                    if (null != borderProperty) {
                        ColorProperty colorProperty = toColorProperty(colorVal);
                        cellProperties.setProperty(typeIndex, BorderProperty.create(borderProperty.getBorderStyle(), borderProperty.getSize(), colorProperty));
                    }
                }
            }
        }
    }

    /**
     * The cell count is the parameter length divided by 10, and the range starts at typeIndex. The
     * callers pass 0, 22 or 44 as the start, so length 30 with start 22 covers cells 22, 23 and
     * 24.
     */
    private void readCellRangeWithStep(IOLEDataStream dataStream, TableStateTracker tableState, short typeIndex, int length) throws EOFStreamException {
        assert null != tableState;

        if (null != tableState) {
            final int cellsCount = (length / 10);
            readCellBorderRange(dataStream, tableState, typeIndex, (short)(typeIndex + cellsCount));
        }
    }

    /**
     * For every cell in the exclusive range, readShading reads one shading entry and stores it
     * under keys 517, 515 and 516. Entries are read back to back in cell order.
     */
    private void readCellBorderRange(IOLEDataStream dataStream, TableStateTracker tableState, short fromIndex, short toIndex) throws EOFStreamException {
        if (tableState.ensureCellRange(fromIndex, toIndex)) {
            for (short i = fromIndex; i < toIndex; ++i) {
                CellProperties cellProperties = tableState.getCellProperties(i);
                readShading(dataStream, cellProperties, 517, 515, 516);
            }
        }
    }

    /**
     * Used by group 0x6A when there is no row tracker. The first short selects a style level on
     * the selector, and the remaining length−2 bytes are a nested run of table sprms applied to
     * that level. The loop stops once the byte budget is used up.
     */
    private void readNestedGrpprl(IOLEDataStream dataStream, TableFormatSelector tableFormatSelector, int length) throws EOFStreamException {
        int ilev = dataStream.getShort();
        tableFormatSelector.select(ilev);

        long startPosition = dataStream.position();
        int grpprlLength = length - 2;

        while (grpprlLength > 0) {
            short opcode = dataStream.getShort();
            // The top three bits give the size class. For opcode 0xd608, 0xd608 & 0xE000 = 0xC000,
            // shifted right by 13 gives 6.
            short spra = (short) ((opcode & SPRM_TYPE_MASK) >> 13);
            int sprmParameterSize = getSprmParameterSize(dataStream, (byte)spra, opcode);

            // Bits 10–12 give the type field. For 0xd608 this is 0x1400 >> 10 = 5, the table type
            // that the assert expects here.
            byte t = (byte) ((opcode & T_MASK) >> 10);
            assert t == 5;

            long endPosition = dataStream.position();

            // A null tracker makes every handler fall back to the selector's current style through
            // getTableProperties, getTableRowProperties and getCellProperties.
            applyTableSprm(dataStream, sprmParameterSize, opcode, null, tableFormatSelector);

            // Seeking to the end of the parameter makes the next opcode read correct however many
            // bytes the handler consumed.
            dataStream.seek(IOLEDataStream.SeekType.begin, endPosition + sprmParameterSize);

            // The bytes charged include the opcode and any size prefix, because startPosition was
            // set just after the previous parameter. A two-byte opcode with a two-byte parameter
            // costs 4.
            grpprlLength -= (endPosition + sprmParameterSize - startPosition);
            startPosition = endPosition + sprmParameterSize;
        }

        // Resets the selector to level 0, so that later sprms outside this nested run do not keep
        // writing to the nested level.
        tableFormatSelector.select(0);

    }

    /**
     * Reads a flags short and a width short, then four borders in the fixed order of keys 508,
     * 510, 509 and 511. In the flags, bits 5–6 give key 519, bits 7–8 give key 514 and bits 9–11
     * choose how the width is stored under key 503.
     */
    private void readTableCellDescriptor(IOLEDataStream dataStream, CellProperties cellProperties) throws EOFStreamException {
        short flags = dataStream.getShort();
        short width = dataStream.getShort();

        // Only the values 3 (stored as 0) and 1 (stored as 1) set key 519; values 0 and 2 leave it
        // unset.
        int vAlign = ((flags >> 5) & 0x03);
        if (0x03 == vAlign) {
            cellProperties.setProperty(519, IntProperty.valueOf(0));
        }
        if (0x01 == vAlign) {
            cellProperties.setProperty(519, IntProperty.valueOf(1));
        }

        // Option 1 stores AUTO, option 2 stores the width as type 1 and option 3 as type 2.
        // Options 0 and 4–7 leave key 503 untouched, and the width short has been consumed anyway.
        int widthOption = (int)((flags >> 9) & 0x07);
        switch(widthOption) {
            case 1:
                cellProperties.setProperty(503, WidthProperty.AUTO);
                break;
            case 2:
                cellProperties.setProperty(503, new WidthProperty(1, (int)width));
                break;
            case 3:
                cellProperties.setProperty(503, new WidthProperty(2, (int)width));
                break;

        }

        // vertical merging flag
        int iVert = ((flags >> 7) & 0x03);
        // This uses the same 2→3 remapping as readCellVerticalAlignment and group 0x7C, so key 514
        // receives consistent values from all three paths. Unlike the width, key 514 is always
        // written here, so a 0 clears an earlier value.
        if (iVert == 2) iVert = 3;
        cellProperties.setProperty(514, IntProperty.valueOf(iVert));

        // borders
        readBorder80(dataStream, cellProperties, 508);
        // The border reads follow on directly from the two shorts. Their order fixes which bytes
        // belong to which key, so reordering these calls would swap sides.
        readBorder80(dataStream, cellProperties, 510);
        readBorder80(dataStream, cellProperties, 509);
        readBorder80(dataStream, cellProperties, 511);

    }

    /**
     * Stores whatever readWidth returns, including NONE. This differs from readCellMargins and the
     * table width readers, which skip NONE.
     */
    private void readWidthProperty(IOLEDataStream dataStream, HashMapElementProperties elementProperties, int typeIndex) throws EOFStreamException {
        WidthProperty widthProperty = readWidth(dataStream);
        elementProperties.setProperty(typeIndex, widthProperty);
    }

    /**
     * Values of 4 and above are clamped to 3, so a byte of 7 is stored as 3. The byte is signed,
     * so values 0x80–0xFF arrive negative and pass through unchanged.
     */
    private void readParagraphAlignment(IOLEDataStream dataStream, ParagraphProperties paragraphProperties) throws EOFStreamException {
        byte alignValue = dataStream.readByte();
        if (alignValue >= 4) alignValue = 3;

        paragraphProperties.setProperty(208, IntProperty.valueOf(alignValue));
    }

    /**
     * Reads a count, skips 2·count bytes twice (4 bytes per entry in total), and then reads the
     * added stops with their leaders. The skipped entries are not recorded, and the result
     * replaces key 221.
     */
    private void readTabStopsSkipping(IOLEDataStream dataStream, ParagraphProperties paragraphProperties, int len) throws EOFStreamException {
        short cntDel = dataStream.readUnsignedByte();
        dataStream.seek(IOLEDataStream.SeekType.current, cntDel * 2);
        dataStream.seek(IOLEDataStream.SeekType.current, cntDel * 2);

        ArrayList<TabElement> tabElements = new ArrayList<TabElement>();

        readTabStopLeaders(dataStream, tabElements);

        paragraphProperties.setProperty(221, new TabsProperty(tabElements));
    }

    /**
     * The six-byte parameter is start, end, a flag byte and a three-byte width. The start and end
     * are asserted to be 0 and 1 but are only consumed, never used.
     */
    private void readTableWidthFlags(IOLEDataStream dataStream, TableProperties tableProperties, int len) throws EOFStreamException {
        assert len == 6;

        int startIn = dataStream.readUnsignedByte();
        assert startIn == 0;

        int endIn = dataStream.readUnsignedByte();
        assert endIn == 1;

        byte flags = dataStream.readByte();
        WidthProperty widthProperty = readWidth(dataStream);
        if (widthProperty == WidthProperty.NONE) return;

        // The flag bits map to keys 1003 (0x01), 1005 (0x02), 1004 (0x04) and 1006 (0x08), all
        // holding the same width.
        if ((flags & 0x01) != 0)
            tableProperties.setProperty(1003, widthProperty);

        if ((flags & 0x02) != 0)
            tableProperties.setProperty(1005, widthProperty);

        if ((flags & 0x04) != 0)
            tableProperties.setProperty(1004, widthProperty);
        if ((flags & 0x08) != 0)
            tableProperties.setProperty(1006, widthProperty);
    }

    /**
     * Reads a count byte and then that many signed shorts. Each position becomes a TabElement with
     * alignment 0 and leader 1. A count of 0 adds nothing, though the byte is still consumed.
     */
    private void readTabPositions(IOLEDataStream dataStream, ArrayList<TabElement> tabElements) throws EOFStreamException {
        int cnt = dataStream.readUnsignedByte();

        short[] tabsPos = new short[cnt];
        for (int i = 0; i < tabsPos.length; ++i) {
            tabsPos[i] = dataStream.getShort();
        }

        for (int i = 0; i < cnt; ++i) {
            TabElement tabElement = new TabElement(0, tabsPos[i], 1);
            tabElements.add(tabElement);
        }
    }

    /**
     * Consumes one byte and uses it only to pick a border style from the inherited borderStyles
     * table. Width is always 4 and colour is always automatic.
     */
    private BorderProperty readBorderValue(IOLEDataStream dataStream) throws EOFStreamException {

        short bExplicit = dataStream.readUnsignedByte();

        int borderStyle = 2;
        // The byte is unsigned, so only the upper bound matters; an index past the end of the
        // table gives style 2.
        if (bExplicit >= 0 && bExplicit < borderStyles.length) {
            borderStyle = borderStyles[bExplicit];
        }

        short borderWidth = 4;

        ColorProperty color = ColorProperty.autoColor;

        return BorderProperty.create(borderStyle, borderWidth, color);
    }

    /**
     * Same lookup as getTableProperties, but for row properties. The tracker's row wins; otherwise
     * the selector style's row properties are created on first use and stored back on the style.
     */
    private final TableRowProperties getTableRowProperties(TableStateTracker tableState, TableFormatSelector tableFormatSelector)
    {
        TableRowProperties tableRowProperties;
        if (null != tableState)
            tableRowProperties = tableState.getRowProperties();
        else
        {
            tableRowProperties = (TableRowProperties)tableFormatSelector.getStyle().getRowProperties();
            if (null == tableRowProperties)
            {
                tableRowProperties = new TableRowProperties();
                tableFormatSelector.getStyle().setRowProperties( tableRowProperties );
            }
        }
        return tableRowProperties;
    }

    /**
     * The parameter holds start, end and an unsigned short width, all read before the range check.
     * The width is stored as type 2 under key 503.
     */
    private void readCellPreferredWidths(IOLEDataStream dataStream, TableStateTracker tableState) throws EOFStreamException {
        assert null != tableState;

        if (null != tableState) {
            short startIn = (short)dataStream.readUnsignedByte();
            short endIn = (short)dataStream.readUnsignedByte();
            int width = dataStream.readUnsignedShort();

            if (tableState.ensureCellRange(startIn, endIn)) {
                for (int i = startIn; i < endIn; ++i) {
                    CellProperties cellProperties = tableState.getCellProperties(i);
                    WidthProperty widthProperty = (WidthProperty)cellProperties.getProperty(503);
                    // Only cells with no key 503 yet receive this width. A cell that already has a
                    // width, for example from the 0x08 grid or 0x35, keeps it, so the order of the
                    // sprms decides the result.
                    if (null == widthProperty) {
                        cellProperties.setProperty(503, new WidthProperty(2, width));
                    }
                }
            }
        }
    }

    /**
     * The cell count is the length divided by 4, and each cell consumes four one-byte border
     * values for keys 508, 510, 509 and 511 in that order. Length 8 sets two cells, and every
     * cell's four borders are replaced.
     */
    private void readCellBorderSets(IOLEDataStream dataStream, TableStateTracker tableState, int length) throws EOFStreamException {
        assert null != tableState;

        if (null != tableState) {
            final int cellCount = length >> 2;

            if (tableState.ensureCellRange(0, cellCount)) {
                for (short i = 0; i < cellCount; ++i) {
                    CellProperties cellProperties = tableState.getCellProperties(i);

                    cellProperties.setProperty(508, readBorderValue(dataStream));
                    cellProperties.setProperty(510, readBorderValue(dataStream));
                    cellProperties.setProperty(509, readBorderValue(dataStream));
                    cellProperties.setProperty(511, readBorderValue(dataStream));
                }
            }
        }

    }

    /**
     * Reads two unsigned shorts: a first-line value and an option. Option 1 stores the value with
     * mode 0 under key 205, and the value goes under key 206.
     */
    private void readParagraphIndents(IOLEDataStream dataStream, ParagraphProperties paragraphProperties) throws EOFStreamException {
        int firstLine = dataStream.readUnsignedShort();
        int leftIndentOption = dataStream.readUnsignedShort();

        if (leftIndentOption == 1)
        {
            paragraphProperties.setProperty(206, IntProperty.valueOf(firstLine));
            paragraphProperties.setProperty(205, IntProperty.valueOf(0));
        }
        else if (firstLine >= 33856)
        {
            // With any other option, values at or above 33856 are read as a negative 16-bit
            // amount. For example, 65000 stores 536 with mode 2, while 720 stores 720 with mode 1.
            paragraphProperties.setProperty(206, IntProperty.valueOf(65536 - firstLine));
            paragraphProperties.setProperty(205, IntProperty.valueOf(2));
        }
        else {
            paragraphProperties.setProperty(206, IntProperty.valueOf(firstLine));
            paragraphProperties.setProperty(205, IntProperty.valueOf(1));
        }

    }

    /**
     * Two lists are read back to back into one list: positions only, with alignment 0, then
     * positions with alignment and leader bytes. The combined list replaces key 221, and len is
     * not used.
     */
    private void readTabStops(IOLEDataStream dataStream, ParagraphProperties paragraphProperties, int len) throws EOFStreamException {
        ArrayList<TabElement> tabElements = new ArrayList<TabElement>();

        readTabPositions(dataStream, tabElements);
        readTabStopLeaders(dataStream, tabElements);

        TabsProperty tabsProperty = new TabsProperty(tabElements);
        paragraphProperties.setProperty(221, tabsProperty);
    }

    /**
     * The six-byte parameter is start, end and flags, all asserted and otherwise ignored, followed
     * by a three-byte width. A NONE width leaves key 1001 unchanged.
     */
    private void readTableDefaultWidth(IOLEDataStream dataStream, TableProperties tableProperties, int len) throws EOFStreamException {
        assert 6 == len;

        short startIn = (short)dataStream.readUnsignedByte();
        assert 0 == startIn;

        short endIn = (short)dataStream.readUnsignedByte();
        assert 1 == endIn;

        byte flags = dataStream.readByte();
        assert 0xf == flags;

        WidthProperty widthProperty = readWidth(dataStream);
        if (widthProperty == WidthProperty.NONE)
            return;

        tableProperties.setProperty(1001, widthProperty);
    }

    /**
     * Reads a count, then count positions, then count descriptor bytes, pairing each position with
     * the descriptor at the same index. Every position therefore needs a matching descriptor byte
     * later in the stream.
     */
    private void readTabStopLeaders(IOLEDataStream dataStream, ArrayList<TabElement> tabElements) throws EOFStreamException {
        int cnt = dataStream.readUnsignedByte();

        short[] tabsPos = new short[cnt];
        for (int i = 0; i < tabsPos.length; ++i) {
            tabsPos[i] = dataStream.getShort();
        }

        for (int i = 0; i < cnt; ++i) {
            byte tbd = dataStream.readByte();
            int alignment = 1; // Default

            // The low three bits index tabAlignments. Index 7 is past its seven entries, so it
            // keeps the default 1. For example, descriptor 0x0A has index 2 and gives alignment 3.
            final int alignmentIndex = tbd & 0x07;
            if (alignmentIndex < tabAlignments.length) {
                alignment = tabAlignments[alignmentIndex];
            } else {
                assert false;
            }

            // Bits 3–5 plus one give the leader, and results above 6 fall back to 1. Descriptor
            // 0x0A gives (0x08 >> 3) + 1 = 2, while 0x38 would give 8, stored as 1.
            int leader = ((tbd & 0x38) >> 3) + 1;
            if (leader > 6) leader = 1;

            TabElement tabElement = new TabElement(alignment, tabsPos[i], leader);

            tabElements.add(tabElement);
        }
    }

    /**
     * Always consumes three bytes: a type byte and a signed short value. Type 0 returns NONE and
     * type 1 returns AUTO, both ignoring the value. Type 2 keeps the value as type 1, and every
     * other byte, including negative ones, keeps it as type 2.
     */
    private WidthProperty readWidth(IOLEDataStream dataStream) throws EOFStreamException {
        byte ftsWidth = dataStream.readByte();
        short value = dataStream.getShort();

        WidthProperty widthProperty;
        if (ftsWidth == 0)
            widthProperty = WidthProperty.NONE;
        else if (ftsWidth == 1)
            widthProperty = WidthProperty.AUTO;
        else if (ftsWidth == 2)
            widthProperty = new WidthProperty(1, value);
        else
            widthProperty = new WidthProperty(2, value);

        return widthProperty;
    }

    /**
     * Start, end and an unsigned short span are handed straight to insertCells. Unlike its
     * neighbours, this handler checks no range first.
     */
    private void readCellSpan(IOLEDataStream dataStream, TableStateTracker tableState) throws EOFStreamException {
        assert null != tableState;

        if (null != tableState) {
            short startIn = dataStream.readUnsignedByte(),
                    endIn = dataStream.readUnsignedByte();
            int span = dataStream.readUnsignedShort();

            tableState.insertCells(startIn, endIn, span);
        }
    }

    /**
     * The five-byte parameter is start, end and a three-byte width that is read only when the
     * range is accepted. Every cell in the range gets the same width under key 503, replacing any
     * earlier one, including NONE.
     */
    private void readCellWidthRange(IOLEDataStream dataStream, TableStateTracker tableState, int len) throws EOFStreamException {
        assert null != tableState;

        if (null != tableState) {
            assert len == 5;

            int startIn = dataStream.readUnsignedByte(),
                    endIn = dataStream.readUnsignedByte();

            if (tableState.ensureCellRange(startIn, endIn)) {
                WidthProperty widthProperty = readWidth(dataStream);
                for (int i = startIn; i < endIn; ++i) {
                    CellProperties cellProperties = tableState.getCellProperties(i);
                    cellProperties.setProperty(503, widthProperty);
                }
            }
        }
    }

    /**
     * Six consecutive border records, 24 bytes in all as asserted, go to keys 1007, 1009, 1008,
     * 1010, 1011 and 1012 in that order. The call order defines the byte layout.
     */
    private void readTableMarginsA(IOLEDataStream dataStream, TableProperties tableProperties, int len) throws EOFStreamException {
        assert len == 24;

        readBorder80(dataStream, tableProperties, 1007);
        readBorder80(dataStream, tableProperties, 1009);
        readBorder80(dataStream, tableProperties, 1008);

        readBorder80(dataStream, tableProperties, 1010);
        readBorder80(dataStream, tableProperties, 1011);
        readBorder80(dataStream, tableProperties, 1012);
    }

    /**
     * Start and end are read first; the value byte is read only for an accepted range. Any
     * non-zero value stores true under key 502 for every cell in the range.
     */
    private void readCellBooleanFlag(IOLEDataStream dataStream, TableStateTracker tableState) throws EOFStreamException {
        assert null != tableState;

        if (null != tableState) {
            short startIn = (short)dataStream.readUnsignedByte(),
                    endIn = (short)dataStream.readUnsignedByte();

            if (tableState.ensureCellRange(startIn, endIn)) {
                short val = (short) dataStream.readByte();
                BooleanProperty booleanProperty = BooleanProperty.fromBoolean(val != 0);

                for (int i = startIn; i < endIn; ++i) {
                    CellProperties cellProperties = tableState.getCellProperties(i);
                    cellProperties.setProperty(502, booleanProperty);
                }
            }
        }
    }

    /**
     * The parameter holds a cell count, count+1 boundary shorts and then per-cell descriptors.
     * setCellCount runs before any cell is touched, so getCellProperties below covers indices 0 to
     * count−1.
     */
    private void readCellWidthGrid(IOLEDataStream dataStream, TableStateTracker tableState, int length) throws EOFStreamException {
        assert null != tableState;

        if (null != tableState) {
            final short cellCount = dataStream.readUnsignedByte();

            tableState.setCellCount(cellCount);

            short leftCellX = dataStream.getShort();

            // The first boundary becomes the table's left position under key 1002, as type 2.
            tableState.getTableProperties().setProperty(1002, new WidthProperty(2, leftCellX));

            for (int i = 0; i < cellCount; ++i) {
                short rightCellX = dataStream.getShort();

                CellProperties cellProperties = tableState.getCellProperties(i);
                // Each width is the gap between neighbouring boundaries. With boundaries 0, 1440
                // and 2880, both cells get 1440. A decreasing boundary gives a negative width.
                cellProperties.setProperty(503, new WidthProperty(2, (rightCellX - leftCellX)));

                leftCellX = rightCellX;
            }

            // cell descriptors follow the boundaries, 20 bytes each
            int remain = length - 2 - (cellCount + 1) * 2;
            // Descriptors are read only while bytes remain, 20 bytes each. For two cells with
            // length 47, remain starts at 47 − 2 − 6 = 39, so two descriptors are read (39, then
            // 19). A shorter parameter leaves the later cells with only their grid widths.
            for (int i = 0; i < cellCount && remain > 0; ++i, remain -= 20) {
                CellProperties cellProperties = tableState.getCellProperties(i);
                readTableCellDescriptor(dataStream, cellProperties);
            }
        }
    }

    private void readTableMarginsB(IOLEDataStream dataStream, TableProperties tableProperties, int len) throws EOFStreamException {
        assert len == 48;

        readBorder(dataStream, tableProperties, 1007);
        readBorder(dataStream, tableProperties, 1009);
        readBorder(dataStream, tableProperties, 1008);

        readBorder(dataStream, tableProperties, 1010);
        readBorder(dataStream, tableProperties, 1011);
        readBorder(dataStream, tableProperties, 1012);
    }

    /**
     * Both shorts are consumed even without a tracker, which keeps the stream position right for
     * the version without the caller's help. The first short is discarded.
     */
    private void readTableFlags(IOLEDataStream dataStream, TableStateTracker tableState) throws EOFStreamException {

        dataStream.getShort();

        int params = dataStream.getShort();

        if (null != tableState) {
            int lookSettings = 0;
            // Only bits 5–10 of the second short are copied, each to the same bit position. For
            // example, 0x0FFF becomes 0x07E0 and 0x001F becomes 0, stored under key 1019.
            if (((params >> 10) & 0x01) > 0) lookSettings |= 0x0400;
            if (((params >> 9) & 0x01) > 0) lookSettings |= 0x0200;
            if (((params >> 8) & 0x01) > 0) lookSettings |= 0x0100;
            if (((params >> 7) & 0x01) > 0) lookSettings |= 0x0080;
            if (((params >> 6) & 0x01) > 0) lookSettings |= 0x0040;
            if (((params >> 5) & 0x01) > 0) lookSettings |= 0x0020;

            tableState.getTableProperties().setProperty(1019, IntProperty.valueOf(lookSettings));
        }
    }

    /**
     * The eleven-byte parameter holds start, end, a side-flag byte and a border read by
     * readBorderCode. A null border changes nothing; otherwise the low four flag bits choose among
     * keys 508, 510, 509 and 511, as in readCellBorderColor.
     */
    private void readCellBorderFlags(IOLEDataStream dataStream, TableStateTracker tableState, int len) throws EOFStreamException {
        assert null != tableState;

        if (null != tableState) {
            assert len == 11;

            final int startIn = dataStream.readUnsignedByte(),
                    endIn = dataStream.readUnsignedByte();

            if (tableState.ensureCellRange(startIn, endIn)) {
                short grf = dataStream.readUnsignedByte();

                BorderProperty borderProperty = readBorderCode(dataStream);

                if (null != borderProperty) {
                    for (int i = startIn; i < endIn; ++i) {

                        CellProperties cellProperties = tableState.getCellProperties(i);

                        if ((grf & 0x01) != 0)
                            cellProperties.setProperty(508, borderProperty);

                        if ((grf & 0x02) != 0)
                            cellProperties.setProperty(510, borderProperty);

                        if ((grf & 0x04) != 0)
                            cellProperties.setProperty(509, borderProperty);

                        if ((grf & 0x08) != 0)
                            cellProperties.setProperty(511, borderProperty);

                    }
                }
            }
        }
    }

    /**
     * After start and end come two ints and a short, read only when the range is accepted.
     * applyShading combines the three values into entries under keys 517, 515 and 516 for each
     * cell in the range.
     */
    private void readCellSpacing(IOLEDataStream dataStream, TableStateTracker tableState, int len) throws EOFStreamException {
        assert null != tableState;

        if (null != tableState) {
            assert len == 12;

            final int startIn = dataStream.readUnsignedByte(),
                    endIn = dataStream.readUnsignedByte();

            if (tableState.ensureCellRange(startIn, endIn)) {
                int spacingTopBottom = dataStream.getInt();
                int spacingLeftRight = dataStream.getInt();
                short dyaHRule = dataStream.getShort();

                for (int i = startIn; i < endIn; ++i) {
                    applyShading(spacingTopBottom, spacingLeftRight, dyaHRule, tableState.getCellProperties(i), 517, 515, 516);
                }
            }
        }
    }

    /**
     * Every field, including the four-byte colour, is read before the range check. A colour that
     * createColorBorder turns into BorderProperty.noBorder (compared by identity) leaves all cells
     * unchanged.
     */
    private void readCellBorderColor(IOLEDataStream dataStream, TableStateTracker tableState, int len) throws EOFStreamException {
        assert null != tableState;

        if (null != tableState) {
            assert 7 == len;

            final int startIn = dataStream.readUnsignedByte(),
                    endIn = dataStream.readUnsignedByte();
            final short grf = dataStream.readUnsignedByte();
            final int rgbValue = dataStream.getInt();

            BorderProperty color = createColorBorder(rgbValue);

            if (tableState.ensureCellRange(startIn, endIn)) {
                if (color != BorderProperty.noBorder) {
                    for (int i = startIn; i < endIn; ++i) {
                        CellProperties cellProperties = tableState.getCellProperties(i);

                        if ((grf & 0x01) != 0)
                            cellProperties.setProperty(508, color);

                        if ((grf & 0x02) != 0)
                            cellProperties.setProperty(510, color);

                        if ((grf & 0x04) != 0)
                            cellProperties.setProperty(509, color);

                        if ((grf & 0x08) != 0)
                            cellProperties.setProperty(511, color);

                    }
                }
            }
        }
    }

    /**
     * One short per cell from cell 0, so the count is the length divided by 2. Each short goes
     * through applyShading80 into keys 517, 515 and 516; length 6 shades three cells.
     */
    private void readCellBorderList(IOLEDataStream dataStream, TableStateTracker tableState, int length) throws EOFStreamException {
        assert null != tableState;

        if (null != tableState) {
            final int cellCount = (length >> 1);
            if (tableState.ensureCellRange(0, cellCount)) {
                for (short i = 0; i < cellCount; ++i) {
                    short shading = dataStream.getShort();
                    applyShading80(shading, tableState.getCellProperties(i), 517, 515, 516);
                }
            }
        }
    }

    /**
     * Size class 6 means a variable length prefix. Opcode 0xd608 uses a two-byte prefix reduced by
     * one; 0xc60d and every other class-6 opcode use one prefix byte. Reading the prefix advances
     * the stream, so the parameter starts right after it.
     */
    @Override
    protected int getSprmParameterSize(IOLEDataStream dataStream, byte spra, short opcode) throws EOFStreamException {
        switch(spra) {
            case 6:
                switch(opcode) {
                    case (short)0xd608: // two-byte size that counts one extra byte
                        return dataStream.readUnsignedShort() - 1;

                    case (short)0xc60d:
                        return (int)dataStream.readUnsignedByte();
                }
                return (int)dataStream.readUnsignedByte();
        }
        // Every other size class is sized by the base class.
        return super.getSprmParameterSize(dataStream, spra, opcode);
    }

    /**
     * Seeks to pos, reads a signed short length and then that many bytes into a new in-memory
     * stream. A null stream or a length outside 1–16290 returns null, which callers treat as
     * nothing to apply.
     */
    protected ByteArrayDataStream readDataBlock(IOLEDataStream dataStream, int pos) throws EOFStreamException {    // May return null

        assert null != dataStream;
        if (null == dataStream)
            return null;

        byte[] data;

        // Locks the shared stream so the seek, the length read and the data read cannot interleave
        // with another thread's seek on the same object.
        synchronized( dataStream )
        {
            dataStream.seek(IOLEDataStream.SeekType.begin, pos);
            int dataLength = (int) dataStream.getShort();

            if (dataLength <= 0 || dataLength > 16290)
                return null;

            data = new byte[dataLength];
            dataStream.read(data);
        }

        return new ByteArrayDataStream(data);
    }

    /**
     * An empty stream returns a node with nothing set. Otherwise the first short is a style index,
     * mapped through the context and stored under key 0 before the grpprl runs. A later 0x00 or
     * 0x02 sprm can therefore overwrite it.
     */
    public ModelNode readParagraphProperties(IOLEDataStream dataStream, IOLEDataStream tableStream) throws EOFStreamException {
        ModelNode restrictions = new ModelNode();
        boolean blank = dataStream.isEndOfStream();

        if (!blank) {
            short istd = dataStream.getShort();

            int styleIndex = context.mapStyleIndex(istd);

            restrictions.properties.setProperty(0, IntProperty.valueOf(styleIndex));
            applyParagraphGrpprl(dataStream, tableStream, restrictions);
        }

        return restrictions;
    }

    /**
     * Applies the block as table sprms only. A null block, from a null stream or a bad length, is
     * ignored.
     */
    public void applyGrpprlAt(IOLEDataStream dataStream, int pos, TableStateTracker tableState, TableFormatSelector tableFormatSelector) throws EOFStreamException {
        ByteArrayDataStream byteDataStream = readDataBlock(dataStream, pos);
        if (byteDataStream != null) {
            // a referenced grpprl is applied as it stands; references inside it are not followed
            applyTableGrpprl(byteDataStream, null, tableState, tableFormatSelector);
        }
    }

    /**
     * Applies the block as paragraph sprms into the same node. Because it is applied with a null
     * table stream, references inside the block reach readDataBlock with null and are dropped.
     */
    public void readPapxAt(IOLEDataStream dataStream, int pos, ModelNode restrictions) throws EOFStreamException {
        ByteArrayDataStream byteDataStream = readDataBlock(dataStream, pos);
        if (byteDataStream != null) {
            // a referenced grpprl is applied as it stands; references inside it are not followed
            applyParagraphGrpprl(byteDataStream, null, restrictions);
        }
    }

    /**
     * The sprmPos argument carries the parameter length in bytes, not a position. Some cases read
     * less than that length, or nothing when the tracker is null; the caller's seek afterwards
     * restores alignment. Some groups act only for the word97 and word2000 versions.
     */
    protected void applyTableSprm(IOLEDataStream dataStream, int sprmPos, short opcode,
                                  TableStateTracker tableState,
                                  TableFormatSelector tableFormatSelector)
        throws EOFStreamException
    {
        FIBAbstractType.WordVersion wordVersion = context.getFileInformationBlock().getVersion();
        switch (opcode & SPRM_SGC_MASK) {
            case 0x00: {
                short tableLook = dataStream.getShort();

                // The short is consumed for every version, but key 1013 is set only for these two.
                // Group 0x8A sets the same key for every version.
                if (wordVersion == FIBAbstractType.WordVersion.word97 || wordVersion == FIBAbstractType.WordVersion.word2000) {
                    getTableProperties(tableState, tableFormatSelector).setProperty(1013, IntProperty.valueOf(tableLook));
                }

                break;
            }
            case 0x01:
            {
                short cellX = dataStream.getShort();
                getTableProperties(tableState, tableFormatSelector).setProperty( 1002, new WidthProperty(2, cellX) );
                break;
            }
            case 0x02: {
                short taclDel = dataStream.getShort();
                // Shifts an existing left position by the signed delta, for example 100 − 30 = 70.
                // With no earlier key 1002 the delta is read and dropped.
                WidthProperty widthProperty = (WidthProperty) getTableProperties(tableState, tableFormatSelector).getProperty( 1002 );
                if (null != widthProperty) {
                    int newTableCellLeft = widthProperty.getValue() - (int) taclDel;
                    getTableProperties(tableState, tableFormatSelector).setProperty(1002, new WidthProperty(2, newTableCellLeft));
                }
                break;
            }

            case 0x04: {
                byte fCantSplit = dataStream.readByte();
                // Only a value of exactly 1 means true, and the flag is kept only on a live row;
                // style-level data drops it.
                if (null != tableState) {
                    tableState.getRowProperties().setProperty(TableRowProperties.CANT_SPLIT, BooleanProperty.fromBoolean(fCantSplit == 1));
                }

                break;
            }
            case 0x05:
            {

                readTableMarginsA(dataStream,
                        getTableProperties(tableState, tableFormatSelector),
                        sprmPos);

                break;
            }
            case 0x07: {
                short dyRow = dataStream.getShort();

                // Zero stores mode 0 under key 1103 and no value. A negative height stores mode 1
                // with its magnitude, so −240 gives 1 and 240. A positive height stores mode 2
                // with the value itself under key 1102.
                if (dyRow == 0) {
                    getTableRowProperties(tableState, tableFormatSelector).setProperty(1103, IntProperty.valueOf(0));
                } else if (dyRow < 0) {
                    getTableRowProperties(tableState, tableFormatSelector).setProperty(1103, IntProperty.valueOf(1));
                    getTableRowProperties(tableState, tableFormatSelector).setProperty(1102, IntProperty.valueOf(-dyRow));
                } else {
                    getTableRowProperties(tableState, tableFormatSelector).setProperty(1103, IntProperty.valueOf(2));
                    getTableRowProperties(tableState, tableFormatSelector).setProperty(1102, IntProperty.valueOf(dyRow));
                }
                break;
            }
            case 0x08: {
                // Like the other cell-level handlers, this needs a live tracker. With a null
                // tracker it reads nothing, and the caller skips the parameter.
                readCellWidthGrid(dataStream, tableState, sprmPos);
                break;
            }

            case 0x09: {
                if (wordVersion == FIBAbstractType.WordVersion.word97 || wordVersion == FIBAbstractType.WordVersion.word2000) {
                    readCellBorderList(dataStream, tableState, sprmPos);
                }
                break;
            }
            case 0x0a: {
                readTableFlags(dataStream, tableState);
                break;

            }
            case 0x0b: {
                // A non-zero short sets key 1017 to true; group 0x64 below handles the same key
                // the same way.
                short fRepeatHeader = dataStream.getShort();
                getTableProperties(tableState, tableFormatSelector).setProperty(1017, BooleanProperty.fromBoolean(fRepeatHeader != 0));

                break;
            }
            case 0x0c: {
                if (wordVersion == FIBAbstractType.WordVersion.word97 || wordVersion == FIBAbstractType.WordVersion.word2000) {
                    // Groups 0x0c, 0x12 and 0x16 start their cell ranges at 44, 0 and 22 and are
                    // limited to the word97 and word2000 versions. Groups 0x72, 0x70 and 0x71 use
                    // the same starts for all versions.
                    readCellRangeWithStep(dataStream, tableState, (short) 44, sprmPos);
                }
                break;
            }
            case 0x12: {
                if (wordVersion == FIBAbstractType.WordVersion.word97 || wordVersion == FIBAbstractType.WordVersion.word2000) {
                    readCellRangeWithStep(dataStream, tableState, (short) 0, sprmPos);
                }
                break;
            }
            case 0x13: {
                readTableMarginsB(dataStream,
                        getTableProperties(tableState, tableFormatSelector), sprmPos);

                break;
            }
            case 0x14: {
                readWidthProperty(dataStream, getTableProperties(tableState, tableFormatSelector), 1000);
                break;
            }
            case 0x15: {
                // The single parameter byte is consumed and discarded.
                dataStream.readByte();
                break;
            }
            case 0x16: {
                if (wordVersion == FIBAbstractType.WordVersion.word97 || wordVersion == FIBAbstractType.WordVersion.word2000) {
                    readCellRangeWithStep(dataStream, tableState, (short) 22, sprmPos);
                }
                break;
            }
            // Groups 0x1a–0x1d recolour existing borders under keys 508, 510, 509 and 511
            // respectively.
            case 0x1a: {
                readCellBorderColors(dataStream, tableState, sprmPos, 508);
                break;
            }
            case 0x1b:
            {
                readCellBorderColors(dataStream, tableState, sprmPos, 510);
                break;
            }
            case 0x1c: {
                readCellBorderColors(dataStream, tableState, sprmPos, 509);
            break;
            }
            case 0x1d: {
                readCellBorderColors(dataStream, tableState, sprmPos, 511);
                break;
            }
            case 0x20:
            {
                readCellBorderColor(dataStream, tableState, sprmPos);
                break;
            }
            case 0x21: {
                readCellSpan(dataStream, tableState);
                break;
            }

            case 0x23: {
                readCellPreferredWidths(dataStream, tableState);
                break;
            }
            case 0x2c: {
                readCellVerticalAlignment(dataStream, tableState);
                break;
            }
            case 0x2d: {
                if (wordVersion == FIBAbstractType.WordVersion.word97 || wordVersion == FIBAbstractType.WordVersion.word2000) {
                    readCellSpacing(dataStream, tableState, sprmPos);
                }
                break;
            }
            case 0x2f: {
                    readCellBorderFlags(dataStream, tableState, sprmPos);
                break;
            }
            case 0x32: {
                readCellMargins(dataStream, tableState, sprmPos);
                break;
            }
            case 0x33: {
                readTableDefaultWidth(dataStream, getTableProperties(tableState, tableFormatSelector), sprmPos);
                break;
            }

            case 0x34: {
                readTableWidthFlags(dataStream, getTableProperties(tableState, tableFormatSelector), sprmPos);
                break;
            }
            case 0x35: {
                readCellWidthRange(dataStream, tableState, sprmPos);
                break;
            }
            case 0x36: {
                readCellBooleanFlag(dataStream, tableState);
                break;
            }
            case 0x3A: {

                int iTable = dataStream.readUnsignedShort();

                int iStylePropertiesId = context.mapStyleIndex(iTable);
                // A mapped index of −1 means the style could not be mapped; key 0 is then left as
                // it was.
                if (iStylePropertiesId != -1)
                    getTableProperties(tableState, tableFormatSelector).setProperty(0, IntProperty.valueOf(iStylePropertiesId));

                break;
            }
            case 0x3E: {
                // Only valid at style level. With a live row the parameter is skipped, and with a
                // style it is read as the width-flags layout.
                assert null == tableState;
                if (null == tableState)
                    readTableWidthFlags(dataStream, getTableProperties(tableState, tableFormatSelector), sprmPos);
                break;
            }
            case 0x60: {
                // Table shading goes into keys 1016, 1014 and 1015 of the table or style
                // properties.
                readShading(dataStream,
                        getTableProperties(tableState, tableFormatSelector),
                        1016, 1014, 1015);

                break;
            }
            case 0x61: {
                readWidthProperty(dataStream,
                        getTableProperties(tableState, tableFormatSelector),
                        1002);
                break;
            }
            case 0x62: {
                readCellBorderSets(dataStream, tableState, sprmPos);
                break;
            }
            case 0x64: {
                short fRepeatHeader = dataStream.getShort();
                getTableProperties(tableState, tableFormatSelector).setProperty(1017, BooleanProperty.fromBoolean(fRepeatHeader != 0));
                break;
            }
            case 0x6A:
            {
                // The nested run can only be applied to a style, because readNestedGrpprl switches
                // the selector's level. With a live row it is skipped.
                assert null == tableState;
                if (null == tableState)
                    readNestedGrpprl(dataStream, tableFormatSelector, sprmPos);
                break;
            }
            case 0x70: {
                readCellRangeWithStep(dataStream, tableState, (short) 0, sprmPos);

                break;
            }
            case 0x71: {
                readCellRangeWithStep(dataStream, tableState, (short) 22, sprmPos);

                break;
            }
            case 0x72: {
                readCellRangeWithStep(dataStream, tableState, (short) 44, sprmPos);

                break;
            }
            case 0x7C:
            {
                // Same 2→3 remapping as the cell descriptor. The value is stored on the selected
                // style's cell properties and never on the tracker's cells.
                byte fFlow = dataStream.readByte();
                byte overlap = (fFlow == 2) ? (byte)3 : fFlow;
                getCellProperties(tableFormatSelector).setProperty( 514, IntProperty.valueOf(overlap) );
                break;
            }

            case 0x7f: {
                // Groups 0x7f–0x86 each read one border into a fixed cell key (508, 509, 510, 511,
                // 512, 513, 520 and 521), using the style-or-detached object from
                // getCellProperties.
                readBorder(dataStream, getCellProperties(tableFormatSelector), 508);
                break;
            }
            case 0x80: {
                readBorder(dataStream, getCellProperties(tableFormatSelector), 509);
                break;
            }
            case 0x81: {
                readBorder(dataStream, getCellProperties(tableFormatSelector), 510);
                break;
            }
            case 0x82: {
                readBorder(dataStream, getCellProperties(tableFormatSelector), 511);
                break;
            }
            case 0x83: {
                readBorder(dataStream, getCellProperties(tableFormatSelector), 512);

                break;
            }
            case 0x84: {
                readBorder(dataStream, getCellProperties(tableFormatSelector), 513);
                break;

            }
            case 0x85: {
                readBorder(dataStream, getCellProperties(tableFormatSelector), 520);
                break;
            }
            case 0x86: {
                readBorder(dataStream, getCellProperties(tableFormatSelector), 521);
                break;
            }
            case 0x87:
            {

                readShading(dataStream, getCellProperties(tableFormatSelector), 517, 515, 516);
                break;
            }
            case 0x88: {
                // Groups 0x88 and 0x89 store the raw signed byte under keys 1020 and 1021 with no
                // range check.
                byte justRH = dataStream.readByte();
                getTableProperties(tableState, tableFormatSelector).setProperty(1020, IntProperty.valueOf(justRH));

                break;
            }
            case 0x89: {
                byte justRH = dataStream.readByte();
                getTableProperties(tableState, tableFormatSelector).setProperty(1021, IntProperty.valueOf(justRH));
                break;

            }
            case 0x8A:
            {
                short tableLook = dataStream.getShort();
                getTableProperties(tableState, tableFormatSelector).setProperty( 1013, IntProperty.valueOf(tableLook) );
                break;
            }
        }
    }

    /**
     * The sprmPos argument is the parameter length. Only the default branch uses it to skip; every
     * other case reads its own fields, and the caller then seeks to the end of the parameter
     * anyway.
     */
    public void applyParagraphSprm(IOLEDataStream dataStream, IOLEDataStream tableStream, int sprmPos, short opcode, ModelNode restrictions) throws EOFStreamException {
        switch ((byte) (opcode & SPRM_SGC_MASK)) {
            case 0x00: {
                int istd = dataStream.readUnsignedShort();
                istd = context.mapStyleIndex(istd);
                restrictions.properties.setProperty(0, IntProperty.valueOf(istd));
                break;
            }
            case 0x01: {
                break;
            }
            case 0x02: {
                // Adjusts the style already stored under key 0, which is a mapped index. With no
                // style yet the byte is never read.
                IntProperty oldStyleReference = (IntProperty) restrictions.properties.getProperty(0);
                if (null == oldStyleReference)
                    break;
                int istd = oldStyleReference.getValue();

                // Only indices 1–9 are shifted by the signed byte, so 5 with a delta of 2 gives 7;
                // other indices ignore the delta.
                if (istd <= 9 && istd >= 1) {
                    byte diff = dataStream.readByte();
                    restrictions.properties.setProperty(0, IntProperty.valueOf(istd + diff));
                }
                break;
            }
            case 0x03: {
                FIBAbstractType.WordVersion wordVersion = context.getFileInformationBlock().getVersion();
                // Reads the alignment only for word97; for other versions it steps over the one
                // byte.
                if (wordVersion == FIBAbstractType.WordVersion.word97) {
                    readParagraphAlignment(dataStream, restrictions.properties);
                } else {
                    dataStream.seek(IOLEDataStream.SeekType.current, 1);
                }

                break;
            }
            case 0x05: {
                byte flag = dataStream.readByte();
                restrictions.properties.setProperty(223, BooleanProperty.fromBoolean(flag == 1));
                break;
            }
            case 0x06: {
                byte flag = dataStream.readByte();
                restrictions.properties.setProperty(222, BooleanProperty.fromBoolean(flag == 1));
                break;
            }
            case 0x07: {
                byte flag = dataStream.readByte();
                restrictions.properties.setProperty(224, BooleanProperty.fromBoolean(flag == 1));
                break;
            }

            case 0x0A: {
                byte lvl = dataStream.readByte();
                restrictions.properties.setProperty(210, IntProperty.valueOf(lvl));
                break;
            }
            case 0x0B: {
                short ilfo = dataStream.getShort();
                // A value of 0 or 0xF801 stores −1 under key 209.
                if (ilfo == 0 || ilfo == (short) 0xF801)
                    restrictions.properties.setProperty(209, IntProperty.valueOf(-1));
                else {
                    // A negative value is made positive before lookup, so −3 and 3 map the same
                    // way. Negating −32768 yields −32768 again in a short.
                    if (ilfo < 0)
                        ilfo = (short) -ilfo;

                    // A lookup result of −1 leaves key 209 unchanged.
                    int lfo = context.mapListIndex(ilfo);
                    if (lfo != -1)
                        restrictions.properties.setProperty(209, IntProperty.valueOf(lfo));
                }
                break;
            }
            case 0x0D: {
                readTabStops(dataStream, restrictions.properties, sprmPos);
                break;
            }

            case 0x0E: {
                short leftIndent = dataStream.getShort();
                FIBAbstractType.WordVersion wordVersion = context.getFileInformationBlock().getVersion();
                if (wordVersion == FIBAbstractType.WordVersion.word97) {
                    restrictions.properties.setProperty(201, IntProperty.valueOf(leftIndent));
                }

                break;
            }
            case 0x0F: {
                short indent = dataStream.getShort();
                FIBAbstractType.WordVersion wordVersion = context.getFileInformationBlock().getVersion();
                if (wordVersion == FIBAbstractType.WordVersion.word97) {
                    restrictions.properties.setProperty(200, IntProperty.valueOf(indent));
                }
                break;
            }
            case 0x10: {
                short indentDelta = dataStream.getShort();
                FIBAbstractType.WordVersion wordVersion = context.getFileInformationBlock().getVersion();
                if (wordVersion == FIBAbstractType.WordVersion.word97) {
                    // Adds the signed delta to an earlier right indent, for example 720 + (−120) =
                    // 600. With no earlier key 200 the delta is dropped, and for other versions it
                    // is ignored.
                    IntProperty oldPropIndentRight = (IntProperty)restrictions.properties.getProperty(200);

                    if (null == oldPropIndentRight)
                        break;

                    int indentRight = oldPropIndentRight.getValue();

                    restrictions.properties.setProperty(200, IntProperty.valueOf(indentRight + indentDelta));
                }
                break;
            }
            case 0x11: {
                short leftIndent = dataStream.getShort();
                restrictions.properties.setProperty(202, IntProperty.valueOf(leftIndent));
                break;
            }
            case 0x12: {
                readParagraphIndents(dataStream, restrictions.properties);
                break;
            }
            case 0x13: {
                int spacingBefore = dataStream.readUnsignedShort();
                // The value is unsigned, so only the upper bound can trigger; anything above 31680
                // is stored as 0. Group 0x14 applies the same rule to key 204.
                if (spacingBefore < 0 || spacingBefore > 31680) {
                    spacingBefore = 0;
                }
                restrictions.properties.setProperty(203, IntProperty.valueOf(spacingBefore));
                break;
            }
            case 0x14: {
                int spacingAfter = dataStream.readUnsignedShort();
                if (spacingAfter < 0 || spacingAfter > 31680) {
                    spacingAfter = 0;
                }
                restrictions.properties.setProperty(204, IntProperty.valueOf(spacingAfter));
                break;
            }
            case 0x15: {
                readTabStopsSkipping(dataStream, restrictions.properties, sprmPos);
                break;
            }
            case 0x16: {
                byte fInTable = dataStream.readByte();

                // A value of 1 marks the paragraph as in a table and sets level 1. Any other value
                // clears inTable but leaves an earlier level as it is.
                restrictions.inTable = (fInTable == 1);
                if (restrictions.inTable) {
                    restrictions._tableLevel = 1;
                }
                break;
            }
            case 0x17: {
                byte fTtp = dataStream.readByte();

                // Groups 0x17 and 0x4C both set rowEnd from a value of exactly 1.
                restrictions.rowEnd = (fTtp == 1);
                break;
            }
            case 0x24:
            {
                readBorder80(dataStream, restrictions.properties, 214);
                break;
            }
            case 0x25: {
                readBorder80(dataStream, restrictions.properties, 216);
                break;
            }
            case 0x26:
            {
                readBorder80(dataStream, restrictions.properties, 215);
                break;
            }

            case 0x27: {
                readBorder80(dataStream, restrictions.properties, 217);
                break;
            }
            case 0x28: {
                readBorder80(dataStream, restrictions.properties, 218);
                break;
            }

            case 0x2D: {
                readShading80(dataStream, restrictions.properties, 213, 211, 212);
                break;
            }

            case 0x41: {
                byte flag = dataStream.readByte();
                restrictions.properties.setProperty(220, BooleanProperty.fromBoolean(flag == 1));
                break;
            }

            case 0x46: {
                // The four-byte value is an offset into the table stream. The referenced grpprl is
                // merged into this same node, and group 0x6b below does the same.
                int grpprlPos = dataStream.getInt();

                IOLEDataStream _dataStream = tableStream;

                readPapxAt(_dataStream, grpprlPos, restrictions);
                break;
            }

            case 0x47: {
                byte flag = dataStream.readByte();
                restrictions.properties.setProperty(225, BooleanProperty.fromBoolean(flag == 1));
                break;
            }
            case 0x49: {
                int grpprlPos = dataStream.getInt();
                // The full four-byte value becomes the table level, overriding the 1 set by group
                // 0x16 when it comes later.
                restrictions._tableLevel = grpprlPos;
                break;
            }
            case 0x4B: {
                byte flag = dataStream.readByte();
                restrictions.innerCell = (flag == 1);
                break;
            }
            case 0x4C: {
                byte fTtp = dataStream.readByte();

                restrictions.rowEnd = (fTtp == 1);
                break;
            }
            case 0x4D: {
                readShading(dataStream, restrictions.properties, 213, 211, 212);
                break;
            }
            case 0x4E: {
                readBorder(dataStream, restrictions.properties, 214);
                break;
            }
            case 0x4F: {
                readBorder(dataStream, restrictions.properties, 216);
                break;
            }
            case 0x50: {
                readBorder(dataStream, restrictions.properties, 215);
                break;
            }
            case 0x51: {
                readBorder(dataStream, restrictions.properties, 217);
                break;
            }
            case 0x52: {
                readBorder(dataStream, restrictions.properties, 218);
                break;
            }
            case 0x5D: {
                short indentLeft = dataStream.getShort();
                restrictions.properties.setProperty(201, IntProperty.valueOf(indentLeft));
                break;
            }
            case 0x5E: {
                short indentRight = dataStream.getShort();
                restrictions.properties.setProperty(200, IntProperty.valueOf(indentRight));
                break;
            }
            case 0x60: {
                short firstLineIndent = dataStream.getShort();
                restrictions.properties.setProperty(202, IntProperty.valueOf(firstLineIndent));
                break;
            }
            case 0x61: {
                readParagraphAlignment(dataStream, restrictions.properties);
                break;

            }
            case 0x6b: {

                int grpPos = dataStream.getInt();
                IOLEDataStream _dataStream = tableStream;

                readPapxAt(_dataStream, grpPos, restrictions);
                break;
            }
            default: {
                // Unknown groups skip exactly the parameter length, so the stream is ready for the
                // next opcode even without the caller's seek.
                dataStream.seek(IOLEDataStream.SeekType.current, sprmPos);
                break;
            }
        }
    }

    /**
     * Applies the table properties of a grpprl that follows a 2-byte prefix.
     * @param dataStream - prl stream
     * @param tableStream - table stream
     * @param tableState - state of table
     */
    public void applyPrlAfterSkip(IOLEDataStream dataStream, IOLEDataStream tableStream,
                                  TableStateTracker tableState) throws EOFStreamException {
        // skip the 2-byte prefix
        dataStream.seek(IOLEDataStream.SeekType.current, 2);
        // apply only table properties
        applyTableGrpprl(dataStream, tableStream, tableState, null);
    }

    /**
     * Runs to the end of the stream, applying table-type sprms and following paragraph-type
     * references 0x46 and 0x6b into the table stream; all other sprms are skipped. A null table
     * stream makes those references read nothing. The tracker is committed once, after every sprm
     * has been applied.
     */
    public void applyTableGrpprl(IOLEDataStream dataStream, IOLEDataStream tableStream,
                                 TableStateTracker tableState, TableFormatSelector tableFormatSelector) throws EOFStreamException {
        // once a 0x6b reference has been applied, the remaining table sprms are skipped
        boolean _continue = true;

        while (!dataStream.isEndOfStream())
        {
            short opDel = dataStream.getShort();
            // The size class decides how getSprmParameterSize finds the length. For 0xd608 it is
            // 6, so a two-byte length prefix is read here before any handler runs.
            short spra = (short) ((opDel & SPRM_TYPE_MASK) >> 13);
            int sprmParameterSize = getSprmParameterSize(dataStream, (byte)spra, opDel);
            byte t = (byte) ((opDel & T_MASK) >> 10);
            // Type 5 marks a table sprm and type 1 a paragraph sprm. For 0xd608, (0xd608 & 0x1c00)
            // >> 10 = 5, and its group is 0xd608 & 0x1ff = 0x008.
            if (t == 0x05 /*tapx*/ && _continue)
            {
                long savePos = dataStream.position();
                applyTableSprm(dataStream, sprmParameterSize, opDel, tableState, tableFormatSelector);
                // Realigns to the end of the parameter whatever the handler read, for example when
                // a cell handler refused a range.
                dataStream.seek(IOLEDataStream.SeekType.begin, savePos + sprmParameterSize);
            }
            else if ( t == 0x01 /*papx*/ )
            {
                long savePos = dataStream.position();
                byte sgc = (byte) (opDel & SPRM_SGC_MASK);

                if (sgc == 0x6b || sgc == 0x46) {
                    int grpprlPos = dataStream.getInt();
                    this.applyGrpprlAt(tableStream, grpprlPos, tableState, tableFormatSelector);

                    // Stops later table sprms in this list, but references that come after it are
                    // still followed, because the paragraph branch ignores _continue.
                    if (sgc == 0x6b)
                        _continue = false;
                }
                else
                {
                    // Every other paragraph sprm is skipped here; paragraph properties are handled
                    // only by applyParagraphGrpprl.
                    dataStream.seek(IOLEDataStream.SeekType.current, sprmParameterSize);
                }

                assert dataStream.position() == savePos + sprmParameterSize;
                dataStream.seek(IOLEDataStream.SeekType.begin, savePos + sprmParameterSize);
            }
            else
            {
                dataStream.seek(IOLEDataStream.SeekType.current, sprmParameterSize);
            }
        }

        // Commit runs even when no sprm touched the tracker, so the row state is finalised for
        // every applied list.
        if (tableState != null)
            tableState.commit();
    }

    /**
     * Reads opcodes until the stream ends. Table sprms only set hasTableProperties and are
     * skipped; paragraph sprms are applied and the stream is realigned after each one. With fewer
     * than two bytes left the stream jumps to its end and the loop stops.
     */
    public void applyParagraphGrpprl(IOLEDataStream dataStream, IOLEDataStream tableStream, ModelNode restrictions) throws EOFStreamException {
        while (!dataStream.isEndOfStream())
        {

            if (dataStream.remaining() >= 2)
            {
                short opcode = dataStream.getShort();

                int sprmParameterSize = getSprmParameterSize(dataStream, (byte) ((opcode & SPRM_TYPE_MASK) >> 13), opcode);

                byte t = (byte) ((opcode & T_MASK) >> 10);


                if (t == 0x05 /*tapx*/)
                {
                    // The table sprm is not applied here; the flag lets callers know the paragraph
                    // carries table properties for a separate pass through applyTableGrpprl.
                    restrictions.hasTableProperties = true;
                    dataStream.seek(IOLEDataStream.SeekType.current, sprmParameterSize);
                }
                else if ( t== 0x01 /*papx*/ )
                {
                    long savePos = dataStream.position();
                    applyParagraphSprm(dataStream, tableStream, sprmParameterSize, opcode, restrictions);

                    // Realigns to the end of the parameter, since cases such as 0x02 or 0x0E may
                    // read less than the declared length.
                    dataStream.seek(IOLEDataStream.SeekType.begin, savePos + sprmParameterSize);
                } else if (dataStream.remaining() >= 1)
                {
                    // Other types are skipped by their declared size while at least one byte
                    // remains. At the exact end of the stream it only logs, and the loop ends on
                    // the next check.
                    dataStream.seek(IOLEDataStream.SeekType.current, sprmParameterSize);
                }
                else
                {
                    if (DebugFlags.VERBOSE)
                        Log.v("ParagraphPropertiesLoader", "Very strange grpprlInPapx size");
                }
            } else {
                if (DebugFlags.VERBOSE)
                    Log.v("ParagraphPropertiesLoader", "Strange grpprlInPapx size");
                // A single trailing byte cannot hold an opcode, so the stream is moved to its end
                // to end the loop.
                dataStream.seek(IOLEDataStream.SeekType.end, 0);
            }
        }
    }

    /**
     * Like readParagraphProperties, except that the leading style short is read and thrown away.
     * Key 0 is then set only if one of the sprms sets it.
     */
    public ModelNode readParagraphPropertiesSkipping(IOLEDataStream dataStream, IOLEDataStream tableStream) throws EOFStreamException
    {
        ModelNode restrictions = new ModelNode();
        if (!dataStream.isEndOfStream()) {
            // the style index is skipped
            dataStream.getShort();
            applyParagraphGrpprl(dataStream, tableStream, restrictions);
        }

        return restrictions;
    }

    /**
     * Selects bits 10–12 of an opcode, the type field compared with 1 and 5 in the grpprl loops.
     */
    private final static int T_MASK = 0x1c00;
    /**
     * Selects bits 13–15, which are shifted down by 13 to give the size class.
     */
    private final static int SPRM_TYPE_MASK = 0xE000;
    /**
     * Selects bits 0–8, the group code that the switch statements dispatch on.
     */
    private final static int SPRM_SGC_MASK = 0x1ff;

    /**
     * Indexed by the low three bits of a tab descriptor. Entries 0–4 give 1–5, entry 5 gives 1 and
     * entry 6 gives 6; index 7 falls outside and keeps readTabStopLeaders' default.
     */
    private static final int[] tabAlignments = new int[] { 1, 2, 3, 4, 5, 1, 6 };
}
