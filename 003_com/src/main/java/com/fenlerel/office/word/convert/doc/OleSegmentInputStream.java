/*
 * Exposes the byte range from offset to offset plus len of a PoiDocumentStream as an InputStream.
 * The segment keeps its own read position and seeks the shared source to it before every read, so
 * several segments can read one source in turn. Each read holds the source's lock across the seek
 * and the read, so the two steps happen together.
 */
package com.fenlerel.office.word.convert.doc;

import java.io.EOFException;
import java.io.InputStream;

// OleSegmentInputStream provides an InputStream view on a segment of a PoiDocumentStream

public class OleSegmentInputStream extends InputStream 
{	
	PoiDocumentStream source;
	long startOffset;
	long endOffset;
	long readOffset;
	
	public OleSegmentInputStream(PoiDocumentStream srcDoc, long offset, int len)
	{
		startOffset = offset;
		endOffset = offset + len;
		readOffset = offset;
		source = srcDoc;
	}

	@Override
	public int available()
	{
		// Bytes left in the segment: offset 100 with len 50, after 20 bytes are read, gives 150 -
		// 120 = 30.
		return (int)(endOffset - readOffset);
	}
	
	@Override
	public int read() throws EOFStreamException, EOFException
	{
		synchronized (source)
		{		
			if (readOffset >= endOffset)
				return -1;
			
			source.seek(IOLEDataStream.SeekType.begin, readOffset);
			
			byte b = source.readByte();
			
			readOffset++;
			
			// Masking gives 0..255, so a byte 0xFF comes back as 255 and not as -1, which would
			// mean end of stream.
			return b & 0xFF;
			
		}
	}
	
	@Override
	public int read(byte[] b)
	{
		return read(b, 0, b.length);
	}
	
	@Override
	public int read(byte[] dest, int start, int len)
	{
		synchronized (source)
		{		
			int readLen;
			
			if (readOffset >= endOffset)
			{
				readLen = -1;
			}
			else
			{
				// Clamps the request to the bytes left in the segment, so a read never passes
				// endOffset.
				readLen = (int)Math.min(len, endOffset - readOffset);
			
				source.seek(IOLEDataStream.SeekType.begin, readOffset);
				
				readLen = source.read(dest, start, readLen);
				
				readOffset += readLen;
			}
			
			return readLen;
			
		}
	}
	
	@Override
	public synchronized void reset()
	{
		// Returns to the segment start; no mark is needed.
		readOffset = startOffset;
	}
	
	@Override
	public long skip(long n)
	{
		long oldOffset = readOffset;
		readOffset += n;
		
		if (readOffset < 0)
			readOffset = 0;
		
		// Clamping at endOffset makes the returned count the bytes actually skipped.
		if (readOffset > endOffset)
			readOffset = endOffset;
		
		return readOffset - oldOffset;
	}
}
