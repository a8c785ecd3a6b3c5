package com.fenlerel.util;

/**
 * A byte array that grows as it is written. Values are written little-endian at the current
 * position; the length is the furthest position ever written, so a write after setPosition back
 * overwrites without shortening.
 */
public class DynamicByteArray
{
	private byte[] data;
	private int position;
	private int length;

	public DynamicByteArray(int capacity)
	{
		data = new byte[Math.max(capacity, 16)];
	}

	public void reset()
	{
		position = 0;
		length = 0;
	}

	public int getLength()
	{
		return length;
	}

	public int position()
	{
		return position;
	}

	public void setPosition(int pos)
	{
		assert pos >= 0 && pos <= length;
		position = pos;
	}

	/**
	 * The backing array; only its first getLength() bytes are valid.
	 */
	public byte[] getData()
	{
		return data;
	}

	public void writeByte(byte value)
	{
		ensure(1);
		data[position++] = value;
		advanced();
	}

	public void writeUnsignedByte(short value)
	{
		writeByte((byte) (value & 0xFF));
	}

	public void writeShort(short value)
	{
		ensure(2);
		data[position++] = (byte) (value & 0xFF);
		data[position++] = (byte) ((value >> 8) & 0xFF);
		advanced();
	}

	public void writeUnsignedShort(int value)
	{
		writeShort((short) (value & 0xFFFF));
	}

	public void writeInt(int value)
	{
		ensure(4);
		data[position++] = (byte) (value & 0xFF);
		data[position++] = (byte) ((value >> 8) & 0xFF);
		data[position++] = (byte) ((value >> 16) & 0xFF);
		data[position++] = (byte) ((value >> 24) & 0xFF);
		advanced();
	}

	private void ensure(int count)
	{
		if (position + count > data.length)
		{
			byte[] grown = new byte[Math.max(data.length * 2, position + count)];
			System.arraycopy(data, 0, grown, 0, length);
			data = grown;
		}
	}

	private void advanced()
	{
		if (position > length)
			length = position;
	}
}
