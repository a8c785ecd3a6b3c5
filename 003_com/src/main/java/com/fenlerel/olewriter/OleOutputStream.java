package com.fenlerel.olewriter;

import java.io.IOException;
import java.io.OutputStream;

/**
 * One stream of a compound file being written. The bytes are kept until the file is closed, so
 * a writer can seek back to fix up earlier values and then carry on at the end.
 */
public class OleOutputStream extends OutputStream implements SectorSink
{
	private byte[] data = new byte[4096];
	private int length;
	private int position;
	private boolean closed;

	OleOutputStream()
	{
	}

	private void ensureCapacity(int size)
	{
		if (size > data.length)
		{
			byte[] grown = new byte[Math.max(size, data.length * 2)];
			System.arraycopy(data, 0, grown, 0, length);
			data = grown;
		}
	}

	@Override
	public void write(int b) throws IOException
	{
		ensureCapacity(position + 1);
		data[position++] = (byte) b;
		if (position > length)
			length = position;
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException
	{
		ensureCapacity(position + count);
		System.arraycopy(buffer, offset, data, position, count);
		position += count;
		if (position > length)
			length = position;
	}

	/**
	 * Moves to pos, which must not be past the end written so far.
	 */
	@Override
	public void seek(int pos) throws IOException
	{
		if (pos < 0 || pos > length)
			throw new IOException("Seek outside the stream: " + pos);
		position = pos;
	}

	@Override
	public void skipToEnd()
	{
		position = length;
	}

	@Override
	public void close() throws IOException
	{
		closed = true;
	}

	boolean isClosed()
	{
		return closed;
	}

	int size()
	{
		return length;
	}

	byte[] getData()
	{
		return data;
	}
}
