/*
 * Exposes the bytes of source between startPos and endPos as a stream of their own, with position
 * counted from startPos. The first read, skip or mark calls init, which skips source forward by
 * startPos, so source must be at its start when the slice is used.
 */
package com.fenlerel.office.excel.chart2;

import java.io.IOException;
import java.io.InputStream;

public class SliceInputStream extends InputStream
{
	public SliceInputStream(InputStream source, int startPos, int endPos)
	{
		this.source = source;
		_startPos = startPos;
		_endPos = endPos;
		position = 0;
	}
	private InputStream source = null;
	private int _startPos = 0;
	private int _endPos = 0;
	private boolean initialized = false;
	private int position = 0;
	private int markPosition = 0;

	@Override
	public int available()
	{
		// For example, startPos 100, endPos 150 and position 20 give 30.
		return _endPos - (_startPos + position);
	}

	@Override
	public void close()
	{
		try
		{
			source.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public void init() throws IOException
	{
		if (initialized)
			return;
		int skiped = _startPos;
		// Loops because skip may move fewer bytes than asked.
		while(skiped > 0)
		{
			skiped -= source.skip(skiped);
		}
		initialized = true;
	}

	@Override
	public void mark(int readLimit)
	{
		try
		{
			init();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		markPosition = position;
		source.mark(readLimit);
	}

	@Override
	public boolean markSupported()
	{
		return source.markSupported();
	}

	@Override
	public int read() throws IOException
	{
		init();
		// the slice ends at its end position, before the bytes that follow it in the source
		if (available() <= 0)
			return -1;
		position++;
		return source.read();
	}

	@Override
	public int read(byte[] buffer) throws IOException
	{
		return read(buffer, 0, buffer.length);
	}

	@Override
	public int read(byte[] buffer, int offset, int count) throws IOException
	{
		init();
		if (count > 0 && available() <= 0)
			return -1;
		// Clamping keeps reads inside the slice: with 10 bytes left, a request for 80 asks source
		// for at most 10.
		if (count > available())
			count = available();
		position += count;
		return source.read(buffer, offset, count);
	}

	@Override
	public void reset() throws IOException
	{
		// Depends on source's own mark, so position is restored only when source supports reset.
		source.reset();
		position = markPosition;
	}

	@Override
	public long skip(long count) throws IOException
	{
		init();
		position += count;
		return source.skip(count);
	}
}
