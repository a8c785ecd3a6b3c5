/*
 * Writes a document's text and formatting into an OLE stream in 512-byte pages, starting at byte
 * 2048. Characters collect in a text block that is written back at its own start offset when full.
 * Character, paragraph and picture property buffers collect in separate blocks that are appended
 * at writePos, the running end of written blocks, when the next buffer would not fit. Each closed
 * character or paragraph block records its last text position and its page (writePos / 512) in a
 * bin table. init must run before any write, and finish closes the open blocks and writes the
 * file-info sector.
 */
package com.fenlerel.office.word.convert.doc;

import java.io.IOException;

import android.util.SparseIntArray;

import com.fenlerel.office.word.convert.doc.model.CharPositionMap;
import com.fenlerel.office.word.convert.doc.model.FormattedRangeWriter;
import com.fenlerel.office.word.convert.doc.model.DocTableWriter;
import com.fenlerel.office.word.convert.doc.model.ListTable;
import com.fenlerel.office.word.convert.doc.model.PageEntry;
import com.fenlerel.office.word.convert.doc.model.PlcBuilder;
import com.fenlerel.office.word.convert.doc.model.PositionList;
import com.fenlerel.office.word.convert.doc.model.SectionPropertiesWriter;
import com.fenlerel.office.word.convert.doc.model.SectorChain;
import com.fenlerel.office.word.convert.doc.model.SectorRecordWriter;
import com.fenlerel.office.word.convert.doc.model.SpanSprmBuilder;
import com.fenlerel.office.word.convert.doc.model.SprmBuffer;
import com.fenlerel.office.word.convert.doc.model.TextCursor;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.styles.Styles;
import com.fenlerel.olewriter.OLEOutputStream2;
import com.fenlerel.util.DynamicByteArray;

public class DocBlockWriter
{
    /**
     * The language map feeds both property builders, and the data stream goes only to the table
     * writer; nothing is written until init.
     */
    public DocBlockWriter(OLEOutputStream2 stream, OLEOutputStream2 dataStream, SparseIntArray langIDBase, Styles styleTable, ListTable listTable)
    {
        oleStream = stream;
        this.dataStream = dataStream;
        charPropsWriter = new DocTableWriter(langIDBase, styleTable, listTable, this.dataStream);
        propsFactory = new SpanSprmBuilder(langIDBase);
        specialPropsBuilder = new SectionPropertiesWriter();
        pageIndexer = new PositionList();
        charPosMap = new FormattedRangeWriter();
    }

    public void init() throws IOException
    {
        // Zero-fills the stream up to 2048 bytes so that the text can start there, which is page 4
        // (2048 / 512).
        padTo(2048);
        oleStream.seek(OLEOutputStream2.SeekType.begin, 2048);
        int pos = (int)oleStream.position();
        textBlock = new TextCursor(pos / 512, true);
        // writePos starts at the text offset; the first writeChar reserves this page for text and
        // moves writePos to 2560, so property blocks land after it.
        writePos = pos;
        charBlock = new PlcBuilder();
        paraBlock = new SectorRecordWriter();
        pictureBlock = new SprmBuffer();
        fileInfoBlock = new SectorChain();
        // The first boundary in the file-info sector is the start of the text; updateFileInfoBlock
        // adds later ones.
        fileInfoBlock.addValue(pos);
        fibWriter = new PageEntry(pos);
        charBinTable = new CharPositionMap(pos);
        paraBinTable = new CharPositionMap(pos);
        // The first property entry in each block therefore covers text from the start of the text.
        lastCharEnd = pos;
        lastParaEnd = pos;
        charCount = 0;
    }

    public void writeChar(char ch) throws IOException
    {
        // A fresh text block opens at the stream end, which must equal writePos and be
        // page-aligned; writePos then skips the 512 bytes reserved for it so that property blocks
        // closed in the meantime go after this page.
        if (needNewBlock)
        {
            oleStream.seek(OLEOutputStream2.SeekType.end, 0);
            int pos = (int)oleStream.position();
            assert (pos == writePos);
            assert (pos % 512 == 0);
            textBlock.reset(pos);
            writePos += 512;
        }
        textBlock.writeChar(ch);
        ++charCount;
        needNewBlock = false;
        // A full block is written in place at its start offset, and charCount is recorded against
        // that offset in charPosMap; needNewBlock makes the next character open a new block.
        if (textBlock.isFull())
        {
            padTo(textBlock.getStartOffset());
            oleStream.seek(OLEOutputStream2.SeekType.begin, textBlock.getStartOffset());
            oleStream.write(textBlock.data);
            charPosMap.append(charCount, textBlock.getStartOffset());
            needNewBlock = true;
        }
    }

    // Appends zero bytes until the stream reaches the given length.
    private void padTo(int targetPos) throws IOException
    {
        int pos = (int)oleStream.getLength();
        while (pos < targetPos)
        {
            // Each pass writes at most one 512-byte zero buffer and rereads the length, so going
            // from 0 to 2048 takes four writes.
            oleStream.write(zeroPad, 0, Math.min(512, targetPos - pos));
            pos = (int)oleStream.getLength();
        }
    }

    public void writeCharProps(ElementProperties props) throws IOException
    {
        // Character properties use the same sprm builder as paragraph properties, with resetAll
        // false, and go into the character block.
        writeParaProps(props, false);
    }

    public void writeListProps(ElementProperties props) throws IOException
    {
        DynamicByteArray buffer = propsFactory.buildDefaultSprms(props);
        appendCharBlockData(buffer);
    }

    public void writeFrameProps(ElementProperties props, ElementProperties paraProps) throws IOException
    {
        DynamicByteArray buffer = propsFactory.buildWithUnknown(props, paraProps);
        appendCharBlockData(buffer);
    }

    public void writeParaProps(ElementProperties props, boolean resetAll) throws IOException
    {
        DynamicByteArray buffer = propsFactory.buildSprms(props, resetAll);
        appendCharBlockData(buffer);
    }

    public void writeSpanProps(SpanProperties props, int charCount) throws IOException
    {
        DynamicByteArray buffer = propsFactory.buildSpanSprms(props, charCount);
        appendCharBlockData(buffer);
    }

    public void writeTableProps(ElementProperties props, int iTap) throws IOException
    {
        DynamicByteArray buffer = propsFactory.buildWithIndex(props, iTap);
        appendCharBlockData(buffer);
    }

    public void writeSectionProps(ElementProperties props, int charCount) throws IOException
    {
        DynamicByteArray buffer = propsFactory.buildWithIndexAndFlag(props, charCount);
        appendCharBlockData(buffer);
    }

    protected void appendCharBlockData(DynamicByteArray buffer) throws IOException
    {
        // When the buffer does not fit, the current block is closed: the reserved text page is
        // zero-filled up to writePos, the block with its table is written at the stream end, its
        // last position and page go to charBinTable, and writePos moves past it.
        if (!charBlock.canFit(buffer.getLength()))
        {
            // close current block
            padTo(writePos);
            oleStream.seek(OLEOutputStream2.SeekType.end, 0);
            assert (oleStream.position() == writePos);
            charBlock.writeTable();
            oleStream.write(charBlock.data);
            int lastPos = charBlock.getPosition(charBlock.getCount());
            charBinTable.append(lastPos, writePos / 512);
            writePos = (int)oleStream.position();
            charBlock.reset();
        }
        // The entry spans from the end of the previous entry to the current text position, so
        // properties must be written after the characters they describe.
        charBlock.addEntry(lastCharEnd, textBlock.getPosition(), buffer);
        lastCharEnd = textBlock.getPosition();
    }

    public void writeCharRun(ElementProperties props, int para) throws IOException
    {
        DynamicByteArray buffer = charPropsWriter.buildCellPropertiesWithLevel(props, para);
        appendParaBlockData(buffer);
    }

    public void writeParaRun(ElementProperties props, int charCount, TableState tableState) throws IOException
    {
        DynamicByteArray buffer = charPropsWriter.buildCellPropertiesAt(props, charCount, tableState);
        appendParaBlockData(buffer);
    }

    public void writeTableRun(ElementProperties props, int charCount, TableState tableState) throws IOException
    {
        DynamicByteArray buffer = charPropsWriter.buildCellPropertiesWithBorders(props, charCount, tableState);
        appendParaBlockData(buffer);
    }

    /**
     * Works like appendCharBlockData, but the block is written with its header and recorded in
     * paraBinTable; the table writer builds the buffers from the three run methods above.
     */
    protected void appendParaBlockData(DynamicByteArray buffer) throws IOException
    {
        if (buffer.getLength() > SectorRecordWriter.getCapacity());
        if (!paraBlock.canFit(buffer.getLength()))
        {
            // close current block
            padTo(writePos);
            oleStream.seek(OLEOutputStream2.SeekType.end, 0);
            assert (oleStream.position() == writePos);
            paraBlock.writeHeader();
            oleStream.write(paraBlock.data);
            int lastPos = paraBlock.getBoundary(paraBlock.getCount());
            paraBinTable.append(lastPos, writePos / 512);
            writePos = (int)oleStream.position();
            paraBlock.reset();
        }
        paraBlock.add(lastParaEnd, textBlock.getPosition(), buffer);
        lastParaEnd = textBlock.getPosition();
    }

    public void writePictureProps(ElementProperties props) throws IOException
    {
        // Picture properties are keyed by the current charCount. A closed picture block is written
        // with no table step, and its page position goes to pageIndexer through appendTo.
        DynamicByteArray serialized = specialPropsBuilder.serialize(props);
        if (!pictureBlock.canFit(serialized.getLength()))
        {
            // close current block
            padTo(writePos);
            oleStream.seek(OLEOutputStream2.SeekType.end, 0);
            assert (oleStream.position() == writePos);
            oleStream.write(pictureBlock.data);
            pictureBlock.appendTo(pageIndexer, writePos);
            writePos = (int)oleStream.position();
            pictureBlock.reset();
        }
        pictureBlock.addEntry(charCount, serialized);
    }

    public void updateFileInfoBlock()
    {
        // Adds the current text position as another boundary; finish calls this once more before
        // it writes the sector.
        fileInfoBlock.addValue(textBlock.getPosition());
    }

    public void finish() throws IOException
    {
        // close all open blocks
        if (!needNewBlock)
        {
            padTo(textBlock.getStartOffset());
            oleStream.seek(OLEOutputStream2.SeekType.begin, textBlock.getStartOffset());
            oleStream.write(textBlock.data);
            charPosMap.append(charCount, textBlock.getStartOffset());
            needNewBlock = true;
        }
        if (!charBlock.isEmpty())
        {
            // close current block
            padTo(writePos);
            oleStream.seek(OLEOutputStream2.SeekType.end, 0);
            assert (oleStream.position() == writePos);
            charBlock.writeTable();
            oleStream.write(charBlock.data);
            int lastPos = charBlock.getPosition(charBlock.getCount());
            charBinTable.append(lastPos, writePos / 512);
            writePos = (int)oleStream.position();
        }
        if (!paraBlock.isEmpty())
        {
            // close current block
            padTo(writePos);
            oleStream.seek(OLEOutputStream2.SeekType.end, 0);
            assert (oleStream.position() == writePos);
            paraBlock.writeHeader();
            oleStream.write(paraBlock.data);
            int lastPos = paraBlock.getBoundary(paraBlock.getCount());
            paraBinTable.append(lastPos, writePos / 512);
            writePos = (int)oleStream.position();
        }
        // The order is fixed: text, character block, paragraph block, then the file-info sector at
        // writePos, and the picture block last.
        updateFileInfoBlock();
        padTo(writePos);
        oleStream.seek(OLEOutputStream2.SeekType.end, 0);
        // fibWriter gets the final text position and the sector's page; for example, writePos 4096
        // gives page 8.
        fibWriter.setCount(textBlock.getPosition());
        fibWriter.setPage(writePos / 512);
        assert (oleStream.position() == writePos);
        fileInfoBlock.buildSector();
        oleStream.write(fileInfoBlock.data);
        writePos = (int)oleStream.position();
        if (!pictureBlock.isEmpty())
        {
            // close current block
            padTo(writePos);
            oleStream.seek(OLEOutputStream2.SeekType.end, 0);
            assert (oleStream.position() == writePos);
            oleStream.write(pictureBlock.data);
            pictureBlock.appendTo(pageIndexer, writePos);
            writePos = (int)oleStream.position();
        }
    }


    public int getCharCount()
    {
        return charCount;
    }


    /**
     * Stream offset at which the next closed block is written.
     */
    int writePos;
    TextCursor textBlock;
    PlcBuilder charBlock;
    SectorRecordWriter paraBlock;
    SprmBuffer pictureBlock;

    SectorChain fileInfoBlock;
    PageEntry fibWriter;

    /**
     * Text positions where the last character and paragraph entries ended; the next entry starts
     * there.
     */
    int lastCharEnd;
    int lastParaEnd;
    CharPositionMap charBinTable;
    CharPositionMap paraBinTable;

    /**
     * Characters written so far; it is also the key for picture entries.
     */
    int charCount;
    byte[] zeroPad = new byte[512];

    /**
     * True before the first character and after each text block is flushed.
     */
    boolean needNewBlock = true;
    OLEOutputStream2 oleStream;
    OLEOutputStream2 dataStream;
    DocTableWriter charPropsWriter;
    SpanSprmBuilder propsFactory;
    SectionPropertiesWriter specialPropsBuilder;

    PositionList pageIndexer;
    FormattedRangeWriter charPosMap;
}
