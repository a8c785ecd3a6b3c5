/*
 * Static helpers that store values into a byte array in little-endian order, low byte first, so
 * callers can build sector, table and directory records in a scratch buffer before writing them to
 * a file.
 */
package com.fenlerel.olewriter;

import java.util.Arrays;

public class ByteUtil
{
	protected static void fillFF(byte[] buffer)
	{
		Arrays.fill(buffer, (byte) 0xFF);
	}

	public static void putChar(byte[] buffer, int pos, char value)
	{
		assert buffer != null;
		assert pos >= 0;
		assert pos < buffer.length;

		// Example: char 0x1234 stores 0x34 at pos and 0x12 at pos + 1.
		buffer[pos + 0] = (byte) (value & 0xFF);
		buffer[pos + 1] = (byte) ((value >> 8) & 0xFF);
	}

	public static void putShort(byte[] buffer, int pos, short value)
	{
		assert buffer != null;
		assert pos >= 0;
		assert pos < buffer.length;

		buffer[pos + 0] = (byte) (value & 0xFF);
		buffer[pos + 1] = (byte) ((value >> 8) & 0xFF);
	}

	/**
	 * Only the low eight bits of the char are stored.
	 */
	public static void putByte(byte[] buffer, int pos, char value)
	{
		assert buffer != null;
		assert pos >= 0;
		assert pos < buffer.length;

		buffer[pos + 0] = (byte) (value & 0xFF);
	}

	public static void putInt(byte[] buffer, int pos, int value)
	{
		assert buffer != null;
		assert pos >= 0;
		assert pos < buffer.length;

		// Each shift by 8 brings the next byte down, and only the low eight bits of each step are
		// kept; -2 (0xFFFFFFFE) is stored as FE FF FF FF.
		buffer[pos + 0] = (byte) (value & 0xFF);
		value >>= 8;
		buffer[pos + 1] = (byte) (value & 0xFF);
		value >>= 8;
		buffer[pos + 2] = (byte) (value & 0xFF);
		value >>= 8;
		buffer[pos + 3] = (byte) (value & 0xFF);
	}
}
