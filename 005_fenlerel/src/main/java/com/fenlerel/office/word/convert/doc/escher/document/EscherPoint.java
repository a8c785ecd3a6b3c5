/*
 * Holds one x,y point of an escher point array and writes it as a fixed 8-byte record; PointReader
 * builds instances when reading.
 */
package com.fenlerel.office.word.convert.doc.escher.document;

public class EscherPoint extends ArrayElement
{
	public static PointReader POINT_READER	= new PointReader();

	public int x;					// 16/32 bit
	public int y;

	public EscherPoint(int x, int y)
	{
		this.x					= x;
		this.y					= y;
	}

	@Override
	short getRecordSize() {
		return		8;
	}

	/**
	 * Writes x then y as 32-bit little-endian values, so a point read from a 4-byte record is
	 * written back as 8 bytes.
	 */
	@Override
	void writeTo(byte[] buffer, int offset) {
		buffer[offset]			= (byte)((x & 0x000000FF) >> 0);
		buffer[offset + 1]		= (byte)((x & 0x0000FF00) >> 8);
		buffer[offset + 2]		= (byte)((x & 0x00FF0000) >> 16);
		buffer[offset + 3]		= (byte)((x & 0xFF000000) >> 24);

		buffer[offset + 4]		= (byte)((y & 0x000000FF) >> 0);
		buffer[offset + 5]		= (byte)((y & 0x0000FF00) >> 8);
		buffer[offset + 6]		= (byte)((y & 0x00FF0000) >> 16);
		buffer[offset + 7]		= (byte)((y & 0xFF000000) >> 24);
	}

	@Override
	public String toString()
	{
		return (x + " " + y);
	}
	
}
