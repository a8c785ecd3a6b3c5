/*
 * Stores the FIB's variable-length table of 32-bit value pairs, either read from a stream or sized
 * by Word version. It writes the table back as a 16-bit pair count followed by both ints of every
 * pair. Pair n occupies slots 2n and 2n+1, and the getters and setters address it by n.
 */
package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.EOFStreamException;
import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.office.word.convert.doc.types.FIBAbstractType;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.IOException;
import java.io.Serializable;

/**
 * Child structures of FIB - FieldHandler.
 *
 */
public class FIBFieldHandler implements Serializable
{
    private static final long serialVersionUID = -3306474548861570628L;
    
    
	/**
	 * Flat array of pairs, with the first value of each pair at an even index and the second at
	 * the next odd index.
	 */
	private int[] _fields;
	
	
	public FIBFieldHandler(PoiDocumentStream stream) throws EOFStreamException
    {	    
        // Masks the count so it reads as unsigned; a stored 0xFFFF gives 65535 pairs rather than
        // -1.
        int fieldHandlerCount = stream.getShort() & 0xFFFF;
		_fields = new int[fieldHandlerCount*2];
	    	
		for (int i = 0; i < fieldHandlerCount; i++)
	    {
            int ulFieldStart = stream.getInt();
            int ulFieldEnd = stream.getInt();
            _fields[i*2] = ulFieldStart;
	    	_fields[i*2+1] = ulFieldEnd;	    	
	    }	    
    }
	
		
	public FIBFieldHandler(FIBAbstractType.WordVersion ver) 
	{
		// The sizes are counts of ints, so the pair counts are half of them: 93 for word97 up to
		// 183 for word2007.
		switch (ver) 
		{
		case word97:
			_fields = new int[186];
			break;
		case word2000:
			_fields = new int[216];
			break;
		case word2002:
			_fields = new int[272];
			break;
		case word2003:
			_fields = new int[328];
			break;
		case word2007:
			_fields = new int[366];			
			break;			
		}
	}

	void write(OLEOutputStream2 stream) throws IOException 
	{
		// The pair count is cast to short; the version sizes give at most 183 pairs.
		int countFLD = _fields.length/2;
		stream.writeShort((short) countFLD);
		for (int i=0; i<countFLD; i++)
		{
			stream.writeDword(_fields[i*2]);
			stream.writeDword(_fields[i*2+1]);
		}
	}
	
	public int getSize() 
	{						
		// Two bytes for the count plus four for each int; word97's 186 ints give 746.
		return _fields.length*4 + 2;
	}		
	
    public void setDefaults()
    {        
        // Fills pair 87, which every version size holds.
        _fields[174] = 0xe201d100;
        _fields[175] = 0x01CB07C6;        
    }
	
	public void setFieldStart(int n, int pos) 
	{								
		_fields[n*2] = pos;
	}

	public void setFieldEnd(int n, int pos) 
	{								
		_fields[n*2+1] = pos;
	}
	
	
	public int getFieldStart(int n) 
	{								
		return _fields[n*2];		
	}

	public int getFieldEnd(int n) 
	{								
		return _fields[n*2+1];
	}			

}
