/*
 * Writes text characters and their property runs into the main stream in 512-byte sectors.
 * startDocument must run first: it pads the stream to 2048 and creates the buffers and maps.
 * writeChar fills a TextBuffer and writes each full sector. The property methods encode data
 * through SprmEncoder, TableSprmWriter or TailWriter and add it to charBlock, textBlock or
 * tailBlock. Each block is written at nextOffset when it runs out of room, and charSectors or
 * textSectors record its sector number. finish flushes the partial text sector and the remaining
 * blocks, then writes rootBlock and the tail block.
 */
package com.fenlerel.office.word.convert.doc;

import android.util.SparseIntArray;

import com.fenlerel.office.word.convert.doc.model.CharBlock;
import com.fenlerel.office.word.convert.doc.model.ListTable;
import com.fenlerel.office.word.convert.doc.model.ModelElement;
import com.fenlerel.office.word.convert.doc.model.PageEntry;
import com.fenlerel.office.word.convert.doc.model.SectorChain;
import com.fenlerel.office.word.convert.doc.model.SectorTable;
import com.fenlerel.office.word.convert.doc.model.SizeLimits;
import com.fenlerel.office.word.convert.doc.model.SprmBuffer;
import com.fenlerel.office.word.convert.doc.model.SprmEncoder;
import com.fenlerel.office.word.convert.doc.model.TableSprmWriter;
import com.fenlerel.office.word.convert.doc.model.TailWriter;
import com.fenlerel.office.word.convert.doc.model.TextBuffer;
import com.fenlerel.office.word.convert.doc.model.TextSink;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.styles.Styles;
import com.fenlerel.olewriter.OLEOutputStream2;
import com.fenlerel.util.ByteData;

import java.io.IOException;

public class WordDocWriter
{
	SectorChain rootBlock;
	SectorTable sectorTable;

	SprmBuffer tailBlock;
	CharBlock charBlock;
	SizeLimits textBlock;
	PageEntry headerBlock;
	
	TextBuffer currentSector;
	
	ModelElement charSectors;
	ModelElement textSectors;
	
	OLEOutputStream2 mainStream;
	OLEOutputStream2 tableStream;
				
	TextSink tailStyles;
	TableSprmWriter spanProperties;
	SprmEncoder propertyWriter;
	TailWriter tailWriter;
	
	/**
	 * Next free, sector-aligned position for a block. writeChar reserves 512 bytes here whenever
	 * it opens a text sector, so blocks written while that sector fills land after it.
	 */
	int nextOffset;
	/**
	 * Text offset where the pending character run begins. Each append records a run from here up
	 * to currentSector's current offset, then moves this forward; textCp does the same for
	 * paragraph data.
	 */
	int charCp;
	int textCp;
	int charCount;
		
	byte[] zeros = new byte[512];
	/**
	 * True while no text sector is open; the initial true makes the first writeChar open one.
	 */
	boolean sectorClosed = true;
	
	public WordDocWriter(OLEOutputStream2 dstStream, OLEOutputStream2 dstTable, SparseIntArray sprmToIndex, Styles styles, ListTable listTable)
	{
		mainStream = dstStream;
		tableStream = dstTable;
		
		propertyWriter = new SprmEncoder(sprmToIndex, styles, listTable, tableStream);
		spanProperties = new TableSprmWriter(sprmToIndex);
		tailWriter = new TailWriter();
		tailStyles = new TextSink();
		sectorTable = new SectorTable();
	}

	/**
	 * Appends zeros in chunks of at most 512 bytes until the stream length reaches limit. A length
	 * of 2000 with limit 2048 writes 48 bytes; a stream already at or past limit is left as is.
	 */
	private void padStreamTo(int limit) throws IOException
	{
		int nextOffset = (int)mainStream.getLength();
		
		while (nextOffset < limit)
		{
			mainStream.write(zeros, 0, Math.min(zeros.length, limit - nextOffset));
			nextOffset = (int)mainStream.getLength();
		}
	}
	
	public void writeSpanProperties(ElementProperties docStyle, ElementProperties charStyle) throws IOException
	{
		ByteData data = spanProperties.encodeSpan(docStyle, charStyle);
		appendCharData(data);
	}
	
	public void writeProperties(ElementProperties props, boolean clean) throws IOException
	{
		ByteData data = spanProperties.encodeSpan(props, clean);		
		appendCharData(data);
	}
	
	public void writeTextParagraph(ElementProperties props, int listLevel, TableState tableState) throws IOException
	{
		ByteData data = propertyWriter.encodeTextParagraph(props, listLevel, tableState);
		appendTextData(data);
	}
	
	/**
	 * A run that does not fit makes the full block go out at nextOffset. The block's final offset
	 * is recorded with its sector number, for example 3072 / 512 = 6, and an empty block starts
	 * before the run is added.
	 */
	protected void appendCharData(ByteData data) throws IOException
	{
		if (!charBlock.hasRoomFor(data.getLength()))
		{			
			padStreamTo(nextOffset);
			mainStream.seek(OLEOutputStream2.SeekType.end, 0);
			assert mainStream.position() == nextOffset;
			charBlock.buildSector();
			mainStream.write(charBlock.data);
			charSectors.append(charBlock.getOffset(charBlock.getCount()), nextOffset/ 512);
			nextOffset = (int)mainStream.position();
			charBlock.reset();
		}
		
		charBlock.addRun(charCp, currentSector.getCurrentOffset(), data);
		charCp = currentSector.getCurrentOffset();
	}
	
	public void writeSpan(SpanProperties spanProps, int docStyle) throws IOException
	{
		ByteData data = spanProperties.encodeSpan(spanProps, docStyle);
		appendCharData(data);
		
	}
	
	public void startDocument() throws IOException
	{
		// Text begins at byte 2048, which is sector 4; the bytes before it are zero padding.
		// rootBlock and both sector maps start from this position.
		padStreamTo(2048);
		mainStream.seek(OLEOutputStream2.SeekType.begin, 2048);
		
		int streamPosition = (int)mainStream.position();
		currentSector = new TextBuffer(streamPosition/512, true);
		nextOffset = streamPosition;
		
		charBlock = new CharBlock();
		textBlock = new SizeLimits();
		tailBlock = new SprmBuffer();
		
		rootBlock = new SectorChain();
		rootBlock.addValue(streamPosition);
		headerBlock = new PageEntry(streamPosition);
		
		charSectors = new ModelElement(streamPosition);
		textSectors = new ModelElement(streamPosition);
		
		charCp = streamPosition;
		textCp = streamPosition;
		charCount = 0;
	}
	
	/**
	 * The order matters. The open text sector goes to its reserved offset first, then the
	 * character and paragraph blocks, then rootBlock, and last the tail block. Each write after
	 * the first lands at nextOffset, which advances each time.
	 */
	public void finish() throws IOException
	{		
		if (!sectorClosed)
		{
			// The sector's space was reserved earlier, so the stream may be shorter than its
			// offset and need padding before the seek.
			padStreamTo(currentSector.getSectorOffset());
			mainStream.seek(OLEOutputStream2.SeekType.begin, currentSector.getSectorOffset());
			mainStream.write(currentSector.data);
			
			sectorTable.append(charCount, currentSector.getSectorOffset());
			
			sectorClosed = true;
		}
		
		if (!charBlock.isEmpty())
		{			
			padStreamTo(nextOffset);
			mainStream.seek(OLEOutputStream2.SeekType.end, 0);
			assert mainStream.position() == nextOffset;
			charBlock.buildSector();
			mainStream.write(charBlock.data);
			charSectors.append(charBlock.getOffset(charBlock.getCount()), nextOffset/ 512);
			nextOffset = (int)mainStream.position();
		}

		if (!textBlock.isEmpty())
		{			
			padStreamTo(nextOffset);
			mainStream.seek(OLEOutputStream2.SeekType.end, 0);
			assert mainStream.position() == nextOffset;
			textBlock.buildSector();
			mainStream.write(textBlock.data);
			textSectors.append(textBlock.getOffset(textBlock.getCount()), nextOffset/ 512);
			nextOffset = (int)mainStream.position();
		}
		
		updateRoot();
		
		padStreamTo(nextOffset);
		mainStream.seek(OLEOutputStream2.SeekType.end, 0);
		// headerBlock takes the final text offset and rootBlock's sector number, computed before
		// rootBlock is written.
		headerBlock.setCount(currentSector.getCurrentOffset());
		headerBlock.setPage(nextOffset/512);
		
		assert mainStream.position() == nextOffset;
		rootBlock.buildSector();
		mainStream.write(rootBlock.data);
		nextOffset = (int)mainStream.position();
		
		if (!tailBlock.isEmpty())
		{
			padStreamTo(nextOffset);
			mainStream.seek(OLEOutputStream2.SeekType.end, 0);
			assert mainStream.position() == nextOffset;
			mainStream.write(tailBlock.data);
			tailBlock.register(tailStyles, nextOffset);
			nextOffset = (int)mainStream.position();
		}
	}
	
	/**
	 * Adds the current text offset to rootBlock; finish calls this to mark where the text ends.
	 */
	public void updateRoot()
	{
		rootBlock.addValue(currentSector.getCurrentOffset());
	}
	
	public int getCharCount()
	{
		return charCount;
	}
	
	public void writeChar(char c) throws IOException
	{
		// A sector opens on the first character after a close. The stream end must equal
		// nextOffset and sit on a 512 boundary, and nextOffset moves 512 ahead to reserve the new
		// sector.
		if (sectorClosed)
		{			
			mainStream.seek(OLEOutputStream2.SeekType.end, 0);
			int position = (int)mainStream.position();
			assert position == nextOffset;
			assert position % 512 == 0;
			currentSector.reset(position);
			nextOffset += 512;
		}
		
		currentSector.putChar(c);
		charCount++;
		sectorClosed = false;
		
		if (currentSector.isFull())
		{
			// The sector is written back at its reserved offset, because property blocks may
			// already follow it. sectorTable records the running character count with the sector's
			// offset.
			padStreamTo(currentSector.getSectorOffset());
			mainStream.seek(OLEOutputStream2.SeekType.begin, currentSector.getSectorOffset());
			mainStream.write(currentSector.data);
			sectorTable.append(charCount, currentSector.getSectorOffset());			
			sectorClosed = true;
		}
	}
	
	public void writeTableElement(ElementProperties props, int listLevel, TableState tableState) throws IOException
	{
		ByteData data = propertyWriter.encodeTableElement(props, listLevel, tableState);
		appendTextData(data);
	}
	
	public void writeCharacterProperties(ElementProperties props) throws IOException
	{
		writeProperties(props, false);
	}
	
	public void writeDocProperties(ElementProperties docStyle, int lid) throws IOException
	{
		ByteData data = spanProperties.encodeDocProperties(docStyle, lid);
		appendCharData(data);
	}
	
	public void writeCharacterProperties(ElementProperties docStyle, int lid) throws IOException
	{
		ByteData data = spanProperties.encodeCharacterProperties(docStyle, lid);
		appendCharData(data);
	}
	
	public void writeTextProperties(ElementProperties props, int lid) throws IOException
	{
		ByteData data = propertyWriter.encodeTextProperties(props, lid);
		appendTextData(data);
	}
	
	/**
	 * Works like appendCharData, but for paragraph data in textBlock, mapped through textSectors.
	 */
	protected void appendTextData(ByteData data) throws IOException
	{
		// properties larger than the block limit are not split
		if (data.getLength() > SizeLimits.getMaxEntrySize())
		{
		}
		
		if (!textBlock.hasRoomFor(data.getLength()))
		{			
			padStreamTo(nextOffset);
			mainStream.seek(OLEOutputStream2.SeekType.end, 0);
			assert mainStream.position() == nextOffset;
			textBlock.buildSector();
			mainStream.write(textBlock.data);
			textSectors.append(textBlock.getOffset(textBlock.getCount()), nextOffset/ 512);
			nextOffset = (int)mainStream.position();
			
			textBlock.reset();
		}
		
		textBlock.addParagraph(textCp, currentSector.getCurrentOffset(), data);
		textCp = currentSector.getCurrentOffset();
	}
	
	public void writeCharSpan(ElementProperties tableState) throws IOException
	{
		ByteData data = spanProperties.encodeCharSpan(tableState);
		appendCharData(data);
	}
	
	/**
	 * When the tail block is full it is written without buildSector and registered with tailStyles
	 * at its offset. Each entry is keyed by charCount, not by a text offset.
	 */
	public void writeTail(ElementProperties tableState) throws IOException
	{
		ByteData data = tailWriter.encodeTail(tableState);
		
		if (!tailBlock.hasRoomFor(data.getLength()))
		{			
			padStreamTo(nextOffset);
			mainStream.seek(OLEOutputStream2.SeekType.end, 0);
			assert mainStream.position() == nextOffset;
			
			mainStream.write(tailBlock.data);
			tailBlock.register(tailStyles, nextOffset);
			nextOffset = (int)mainStream.position();
			tailBlock.reset();
		}
		
		tailBlock.addEntry(charCount, data);
	}
}
