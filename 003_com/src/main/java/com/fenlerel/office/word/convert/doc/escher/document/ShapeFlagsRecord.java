/*
 * Encodes a fixed 8-byte little-endian record: a 16-bit word that packs a 13-bit instance with
 * three flag bits on top, then three 16-bit values; the static factory parses the same layout
 * back.
 */
package com.fenlerel.office.word.convert.doc.escher.document;

/**
 * 8-byte record holding a 13-bit instance value, three flag bits and three 16-bit values
 */
public class ShapeFlagsRecord extends ArrayElement
{
	public static ShapeFlagsRecordFactory   recordFactory = new ShapeFlagsRecordFactory();

	protected short		instance;
	protected boolean 	flagBit5;
	protected boolean 	flagBit6;
	protected boolean 	flagBit7;
	protected int		firstValue;
	protected int		secondValue;
	protected int		thirdValue;

	public ShapeFlagsRecord(short instance, int fv, int sv, int tv, boolean f5, boolean f6, boolean f7)
	{
		this.instance = instance;
		flagBit5 = f5;
		flagBit6 = f6;
		flagBit7 = f7;
		firstValue = fv;
		secondValue = sv;
		thirdValue = tv;
	}

	@Override
	short getRecordSize() 
	{
		return 8;
	}	
	
	@Override
	void writeTo(byte[] buffer, int index)
	{
        // Byte 1 is built up by OR: the flags fill bits 5-7 and instance bits 8-12 fill bits 0-4,
        // e.g. instance 0x1234 with flagBit7 set gives bytes 0x34, 0x92.
        if(flagBit5)
        	buffer[index + 1] |= 0x20;                               
        if(flagBit6)
        	buffer[index + 1] |= 0x40;                               
        if(flagBit7)
        	buffer[index + 1] |= 0x80;                               
		buffer[index + 0] = (byte)(instance & 0xFF);
		buffer[index + 1] |= (byte)((instance & 0x1F00) >> 8);
		// Each value keeps only its low 16 bits, low byte first: 0x12345 is written as 0x45, 0x23.
		buffer[index + 2] = (byte)(firstValue & 0xFF);
		buffer[index + 3] = (byte)((firstValue & 0xFF00) >> 8);
		buffer[index + 4] = (byte)(secondValue & 0xFF);
		buffer[index + 5] = (byte)((secondValue & 0xFF00) >> 8);
		buffer[index + 6] = (byte)(thirdValue & 0xFF);
		buffer[index + 7] = (byte)((thirdValue & 0xFF00) >> 8);
	}
	

	
    public String toString()
    {
        return "";
    }
}
