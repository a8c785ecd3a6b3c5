/*
 * Keeps the FIB's fixed block of 22 ints, written and read as a 16-bit count followed by the ints,
 * with get and set by index.
 */
package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.EOFStreamException;
import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.IOException;
import java.io.Serializable;

/**
 * Other child structure of FIB - LongHandler.
 *
 */
public class FIBLongHandler implements Serializable
{
    private static final long serialVersionUID = -2863234902893094133L;
    
    
	/**
	 * Always 22 entries, allocated by the constructor; read fills them in place, so the array must
	 * already exist.
	 */
	int[] _longs;
	
	public FIBLongHandler()
	{
		_longs = new int[22];
	}
	
	void write(OLEOutputStream2 stream) throws IOException 
	{
		stream.writeShort((short)_longs.length);
		for (int i=0; i<_longs.length; i++)
		{
			stream.writeDword(_longs[i]);			
		}
	}
	
	int getSize() 
	{							
		// 22 ints at four bytes each plus the two-byte count gives 90.
		return _longs.length*4 + 2;
	}			

	public void setDefaults()
	{
        _longs[1] = 80403;
        _longs[2] = 80403;
        _longs[11] =  1048575;
        _longs[14] =  1048575;
        _longs[17] =  1048575;        
	}
	
	public void read(PoiDocumentStream stream) throws EOFStreamException 
	{
		short longHandlerCount = stream.getShort();
		// Only the assertion checks the stored count; exactly 22 ints are read whatever it says,
		// and with assertions off a different count is ignored.
		assert longHandlerCount == 22;
		for (int i=0; i<22; i++)
		{
			_longs[i] = stream.getInt();
		}
	}

	public void setLong(int n, int val) 
	{								
		_longs[n] = val;
	}

	public int getLong(int n) 
	{								
		return _longs[n];
	}		
	
}
