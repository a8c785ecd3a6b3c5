/*
 * Writes little-endian numbers and two-byte-per-character strings to an OleOutputStream, and
 * tracks its own write position and the highest position reached. Every write goes through
 * writeRaw, which forwards the bytes to the sink and advances both counters. seek moves the sink
 * inside the written range, or sends it to the end.
 */
package com.fenlerel.olewriter;

import java.io.IOException;

public class OLEOutputStream2
{
	long writePos;

	/**
	 * Highest position written so far; seeks at or beyond it are clamped to it.
	 */
	long length;

	public enum SeekType
	{
		begin, current, end
	}

	OleOutputStream sink;

	/**
	 * Shared scratch for encoding a single value; each write call uses at most four bytes of it.
	 */
	byte buffer[] = new byte[32];

	public OLEOutputStream2(OleOutputStream sink)
	{
		this.sink = sink;
		writePos = 0;

		length = 0;
	}

	public void writeShort(short value) throws IOException
	{
		buffer[0] = (byte) (value & 0xFF);
		// The mask drops the sign extension of a negative short, so -2 is written as FE FF.
		buffer[1] = (byte) ((value & 0xFF00) >> 8);
		writeRaw(buffer, 0, 2);
	}

	public void writeLowByte(short value) throws IOException
	{
		buffer[0] = (byte) (value & 0xFF);
		writeRaw(buffer, 0, 1);
	}

	public void writeChar(char value) throws IOException
	{
		buffer[0] = (byte) (value & 0xFF);
		buffer[1] = (byte) ((value & 0xFF00) >> 8);
		writeRaw(buffer, 0, 2);
	}

	public void seek(SeekType type, int offset) throws IOException
	{
		long newPos;

		if (type == SeekType.begin)
			newPos = offset;
		else if (type == SeekType.end)
		{
			newPos = length + offset;
		}
		else
		{
			// current
			newPos = writePos + offset;
		}

		// Targets at or past length go to the end. Example: with length 100 and writePos 95, a
		// current seek of +10 lands at 100, not 105.
		if (newPos < length)
		{
			assert newPos >= 0;
			sink.seek((int) newPos);
			writePos = newPos;
		}
		else
		{
			sink.skipToEnd();
			writePos = length;
		}
	}

	public long getLength()
	{
		return length;
	}

	/**
	 * "ab" gives 02 00 61 00 62 00 00 00: a count, two bytes per character, then a zero
	 * terminator.
	 */
	public void writeLengthPrefixedString(String text) throws IOException
	{
		short i, len;

		len = (short) text.length();

		writeShort(len);

		for (i = 0; i < len; i++)
			writeShort((short) text.charAt(i));

		writeShort((short) 0);
	}

	public void writeTerminatedString(String text) throws IOException
	{
		short i, len;

		len = (short) text.length();

		for (i = 0; i < len; i++)
			writeShort((short) text.charAt(i));

		writeShort((short) 0);
	}

	/**
	 * No terminator is written; (len + 1) * 2 equals the bytes written, two for the count plus two
	 * per character.
	 */
	public int writeCountedString(String text) throws IOException
	{
		int len;
		short i;

		len = text.length();

		writeWord(len);

		for (i = 0; i < len; i++)
			writeShort((short) text.charAt(i));

		return (len + 1) * 2;
	}

	protected void writeRaw(byte[] buffer, int offset, int len) throws IOException
	{
		assert (buffer.length >= offset + len);

		sink.write(buffer, offset, len);

		writePos += len;

		// Taking the maximum keeps length from shrinking when earlier bytes are rewritten after a
		// seek.
		length = Math.max(writePos, length);
	}

	public long position()
	{
		return writePos;
	}

	public void writeByte(byte value) throws IOException
	{
		buffer[0] = (byte) (value & 0xFF);
		writeRaw(buffer, 0, 1);
	}

	public void writeWord(int value) throws IOException
	{
		buffer[0] = (byte) (value & 0xFF);
		buffer[1] = (byte) ((value & 0xFF00) >> 8);
		writeRaw(buffer, 0, 2);
	}

	public void writeDword(int value) throws IOException
	{
		buffer[0] = (byte) (value & 0xFF);
		buffer[1] = (byte) ((value & 0xFF00) >> 8);
		buffer[2] = (byte) ((value & 0xFF0000) >> 16);
		// The shift sign-extends, but the byte cast keeps only the low eight bits, so the top byte
		// is still correct.
		buffer[3] = (byte) ((value & 0xFF000000) >> 24);
		writeRaw(buffer, 0, 4);
	}

	public void write(byte[] bytes) throws IOException
	{
		writeRaw(bytes, 0, bytes.length);
	}

	public void write(byte[] bytes, int offset, int length) throws IOException
	{
		writeRaw(bytes, offset, length);
	}
}
