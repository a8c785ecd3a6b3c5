/*
 * Keeps the FIB's fixed block of 14 shorts, stored as a 16-bit count followed by the values, with
 * defaults and a reader for the same layout.
 */
package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.EOFStreamException;
import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.IOException;
import java.io.Serializable;

/**
 * Other child structures of FIB - ShortHandler.
 */
public class FIBShortHandler implements Serializable
{
    private static final long serialVersionUID = -7154564168574361508L;
    
    
	short[] _shorts;

	
	public FIBShortHandler() 
	{
		_shorts = new short[14];		
	}

	void write(OLEOutputStream2 stream) throws IOException 
	{
		stream.writeShort((short)_shorts.length);
		for (int i=0; i<_shorts.length; i++)
		{
			stream.writeShort(_shorts[i]);
		}
	}

	int getSize() 
	{							
		// 14 shorts at two bytes each plus the count gives 30.
		return _shorts.length*2+2;
	}	
	
	public void setDefaults()
	{
        // Indices 4 through 12 keep their zero value.
        _shorts[0] = 0x6a62;
        _shorts[1] = 0x6a62;
        _shorts[2] = 0x5071;
        _shorts[3] = 0x5071;
        _shorts[13] = 0x0409;        
	}		
	
	
	public void read(PoiDocumentStream stream) throws EOFStreamException 
	{		
		short shortHandlerCount = stream.getShort();
		// Exactly 14 values are read regardless of the stored count; only the assertion checks it.
		assert shortHandlerCount == 14;
		for (int i = 0; i < 14; i++)
		{
			_shorts[i] = stream.getShort();					
		}
	}



}
