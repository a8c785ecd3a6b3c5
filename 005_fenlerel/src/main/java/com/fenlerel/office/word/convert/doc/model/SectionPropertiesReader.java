/*
 * Parses a section's sprm run from an IOLEDataStream into a SectionProperties. readSections loops
 * until the stream ends. Each pass reads a 2-byte opcode and gets the operand length from its top
 * three bits through the inherited sizeFor. readSprm then decodes the sprms it recognizes into
 * model property codes, and the loop seeks to the end of the operand so unrecognized sprms are
 * skipped. Column position and width sprms are collected in a ColumnsBuilder created for each
 * call, and they become one ColumnsProperty under code 317 only after the loop ends.
 */
package com.fenlerel.office.word.convert.doc.model;

import android.util.SparseIntArray;

import com.fenlerel.list.IntArrayList;
import com.fenlerel.office.word.convert.doc.ConverterContext;
import com.fenlerel.office.word.convert.doc.EOFStreamException;
import com.fenlerel.office.word.convert.doc.IOLEDataStream;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ColumnElement;
import com.fenlerel.office.word.documentModel.properties.ColumnsProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SectionProperties;

import java.util.ArrayList;

public class SectionPropertiesReader extends BorderHighlightReader
{

    /**
     * Maps a stored break byte to the model section type. It swaps 0 and 2 and keeps 1, 3 and 4,
     * the same mapping SectionPropertiesWriter.writeSectionType applies in reverse.
     */
    protected SparseIntArray breakTypeMap = new SparseIntArray();

    public SectionPropertiesReader(ConverterContext converter)
    {
        super(converter);

        breakTypeMap.append(0, 2);
        breakTypeMap.append(1, 1);
        breakTypeMap.append(2, 0);
        breakTypeMap.append(3, 3);
        breakTypeMap.append(4, 4);
    }

    public SectionProperties readSection(IOLEDataStream dataStream) throws EOFStreamException
    {
        SectionProperties properties = new SectionProperties();

        readSections(dataStream, properties);

        return properties;
    }

    public void readSections(IOLEDataStream dataStream,
            SectionProperties properties) throws EOFStreamException
    {
        short opCode;
        // A builder is created for each call, so column data from different calls never mixes.
        final ColumnsBuilder columnsBuilder = new ColumnsBuilder(properties);

        while (!dataStream.isAtEnd())
        {
            try
            {
                opCode = dataStream.getShort();
            }
            catch (EOFStreamException e)
            {
                // TODO
                // Should we really ignore the EOF exception ?!
                break;
            }

            // The top three bits select the operand size. For example, opcode 0x3009 gives size
            // code 1 (1 byte) and case 0x09. For a negative short such as 0xB01F, the int mask
            // still yields 5, which means 2 bytes.
            final byte sizeFlag = (byte)((opCode & 0xe000) >> 13);
            final int propSize = sizeFor(dataStream, sizeFlag, opCode);
            // The position is taken after sizeFor, so for size code 6 it already lies past the
            // length byte.
            final long offset = dataStream.position();

            readSprm(dataStream, propSize, opCode, columnsBuilder);

            // Seeking from the recorded start keeps the next opcode aligned however many operand
            // bytes readSprm consumed, including none for unknown sprms.
            dataStream.seek(IOLEDataStream.SeekType.begin, offset + propSize);
        }
        // Columns are flushed only once all sprms have been read, so position and width sprms can
        // arrive in any order.
        columnsBuilder.flushColumns();
    }

    public void readSprm(final IOLEDataStream dataStream,
                         final int propSize,
                         final short opCode,
                         final ColumnsBuilder builder) throws EOFStreamException
    {
        // The byte cast keeps only the low 8 of the 9 masked bits.
        final byte spra = (byte)(opCode & 0x01ff);

        switch (spra)
        {
            case 0x03:
                short col = dataStream.readUnsignedByte();
                int pos = dataStream.readUnsignedShort();

                // Positions are kept only for column index 43 or less and values 718 or more. Any
                // other operand is dropped, but the seek in readSections still skips it.
                if (col <= 43 &&
                    pos >= 718)
                {
                    builder.addColumnPosition(col, pos);
                }
                break;
            case 0x04:
                col = dataStream.readUnsignedByte();
                final int width = dataStream
                        .readUnsignedShort();

                if (col <= 43)
                {
                    builder.addColumnWidth(col, width);
                }
                break;
            // Break property
            case 0x09:
                // Values missing from breakTypeMap, such as 5 or more, default to model type 2.
                final int bType = breakTypeMap.get(dataStream.readUnsignedByte(),
                        2);
                builder.properties.putProperty(300,
                        IntProperty.create(bType));
                break;
            case 0x05:
                final boolean newPage = dataStream.readUnsignedByte() != 0;
                builder.properties.putProperty(318,
                        BooleanProperty.valueOf(newPage));
                break;
            case 0x0a:
                builder.properties.putProperty(325,
                        BooleanProperty.valueOf(dataStream.readUnsignedByte() != 0));
                break;
            case 0x0b:
                // no of columns
                final int nCols = dataStream.readUnsignedShort() + 1;
                builder.properties.putProperty(312,
                        IntProperty.create(nCols));
                break;
            case 0x0c:
                final int dxaColumns = (dataStream.readUnsignedShort());
                builder.properties.putProperty(313,
                        IntProperty.create(dxaColumns));
                break;
            case 0x17:
                final int dxaPgn = (dataStream.readUnsignedShort());
                builder.properties.putProperty(310,
                        IntProperty.create(dxaPgn));
                break;
            case 0x18:
                final int dyaPgn = (dataStream.readUnsignedShort());
                builder.properties.putProperty(309,
                        IntProperty.create(dyaPgn));
                break;
            case 0x19:
                final boolean lnInHeader = (dataStream.readUnsignedByte() != 0);
                builder.properties.putProperty(314,
                        BooleanProperty.valueOf(lnInHeader));
                break;
            // Restart flag (2 for restart)
            case 0x1d:
                // Only a raw 2 sets the model value 1. Every other value gives 0.
                final short pgnRestart = (dataStream.readUnsignedByte());
                builder.properties.putProperty(301,
                        IntProperty.create(pgnRestart == 2 ? 1 : 0));
                break;
            case 0x1f:
                final int startingPageNumber = dataStream.readUnsignedShort();
                builder.properties.putProperty(303,
                        IntProperty.create(startingPageNumber));
                break;
            case 0x20:
                final int pageNumberFormat = dataStream.readUnsignedShort();
                builder.properties.putProperty(302, 
                        IntProperty.create(pageNumberFormat));
                break;
            case 0x21:
                builder.properties.putProperty(306,
                        IntProperty.create(dataStream.readUnsignedShort()));
                break;
            case 0x22:
                final int lineNumberRestart = dataStream.readUnsignedShort();
                builder.properties.putProperty(307,
                        IntProperty.create(lineNumberRestart));
                break;
            case 0x23:
                // Read as a signed short, so 0xFFFF becomes -1 rather than the 65535 that
                // readUnsignedShort would give.
                final int lineNumberXPos = (int)(dataStream.getShort());
                builder.properties.putProperty(304,
                        IntProperty.create(lineNumberXPos));
                break;
            case 0x24:
                final int lineNumberYPos = (int)(dataStream.getShort());
                builder.properties.putProperty(305,
                        IntProperty.create(lineNumberYPos));
                break;
            case 0x25:
                final int headerXPos = dataStream.readUnsignedShort();
                builder.properties.putProperty(308,
                        IntProperty.create(headerXPos));
                break;
            case 0x30:
                // The page width takes a 4-byte operand, matching writeIntProperty in the writer.
                final int pageWidth = dataStream.getInt();
                builder.properties.putProperty(326,
                        IntProperty.create(pageWidth));
                break;
            case 0x31:
                // The page height is read signed, so values of 0x8000 and above come out negative.
                final int pageHeight = (int)(dataStream.getShort());
                builder.properties.putProperty(327,
                        IntProperty.create(pageHeight));
                break;
            case 0x32:
                final int marginLeft = dataStream.readUnsignedShort();
                builder.properties.putProperty(328,
                        IntProperty.create(marginLeft));
                break;
            case 0x44:
                builder.properties.putProperty(311,
                        IntProperty.create(dataStream.getInt()));
                break;
            default:
                break;
        }
    }

    /**
     * Collects column data across a sprm run in two parallel lists indexed by column. Both lists
     * are created on first use, and properties is the section that receives the result.
     */
    static class ColumnsBuilder
    {
        public SectionProperties properties;

        public IntArrayList columnPositions;

        public IntArrayList columnWidths;

        public ColumnsBuilder(SectionProperties properties)
        {
            this.properties = properties;
        }

        public void addColumnPosition(int columnIndex, int value)
        {
            ensureColumns(columnIndex);
            columnPositions.set(columnIndex, value);
        }

        public void addColumnWidth(int columnIndex, int width)
        {
            ensureColumns(columnIndex);
            columnWidths.set(columnIndex, width);
        }

        /**
         * Grows both lists together so they always have the same length. Positions are padded with
         * -1 and widths with 0: adding column 2 to empty lists creates 3 entries each.
         */
        private void ensureColumns(int maxIndex)
        {
            if (columnPositions == null)
            {
                columnPositions = new IntArrayList();
                columnWidths = new IntArrayList();
            }

            while(columnPositions.size() <= maxIndex)
            {
                columnPositions.add(-1);
                columnWidths.add(0);
            }
        }

        /**
         * Does nothing if no column sprm was seen. Otherwise it builds one ColumnElement from each
         * position and width pair, in index order.
         */
        public void flushColumns()
        {
            if (columnPositions != null)
            {
                ArrayList<ColumnElement> columns = new ArrayList<ColumnElement>();
                final int columnCount = columnPositions.size();
                for (int i = 0; i < columnCount; i++) {
                	columns.add(
                            new ColumnElement(
                                    columnPositions.get(i),
                                    columnWidths.get(i))
                    );
                }

                properties.putProperty(317,
                        new ColumnsProperty(columns));
            }
        }
    }

    /** Same as readSection. */
    public SectionProperties read(IOLEDataStream dataStream) throws EOFStreamException
    {
        return readSection(dataStream);
    }
}
