/*
 * Holds a four-short mapping-mode record, eight bytes in all, that is read and written in the
 * order mm, xExt, yExt, swHMF.
 */
package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.EOFStreamException;
import com.fenlerel.office.word.convert.doc.IOLEDataStream;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.IOException;
import java.io.Serializable;

/**
 * MapingMode record
 *
 */
public class MFPF implements Serializable
{
    private static final long serialVersionUID = -2973702940057843887L;
    
    
    public static int DEFAULT_MAP_MODE = 0x64;
	public static int ALT_MAP_MODE = 0x66;
	
	public short _mm;
	
	public short _swHMF;

	public short _yExt;

	public short _xExt;
	
	/**
	 * Leaves all four fields at zero.
	 */
	public MFPF() 
	{

	}
	
	public MFPF(int mapMode)
	{		
		// The mode is narrowed to short, so values above 32767 wrap to negative.
		_mm = (short)mapMode;
		_swHMF = 0;
		_yExt = 0;		
		_xExt = 0;		
	}
	
	void read(IOLEDataStream dataStream) throws EOFStreamException
	{
	    // Stream order puts xExt before yExt and swHMF last, unlike the order of the field
	    // declarations.
	    _mm = dataStream.getShort();
	    _xExt = dataStream.getShort();

	    _yExt = dataStream.getShort();

	    _swHMF = dataStream.getShort();
	}
	
	void write(OLEOutputStream2 stream) throws IOException
	{
		// Must keep the same order that read uses, or records would not read back the way they
		// were written.
		stream.writeShort(_mm);
		stream.writeShort(_xExt);
		stream.writeShort(_yExt);
		stream.writeShort(_swHMF);
	}
}
