/*
 * Holds the FIB's trailing list of 16-bit values, either read with its own unsigned count or sized
 * by Word version, and writes it back as the count followed by the values.
 * FileInformationBlock.load reads entry 0 of this list to choose the Word version, so this list
 * decides which version a loaded block reports.
 */
package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.EOFStreamException;
import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.office.word.convert.doc.types.FIBAbstractType;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.IOException;
import java.io.Serializable;

/**
 * Child structure of FIB - New FieldHandler.
 *
 */
public class FIBNewFieldHandler implements Serializable
{
    private static final long serialVersionUID = -2677000239337637813L;    
    
	short[] _newFields;
		
	public FIBNewFieldHandler(PoiDocumentStream stream) throws EOFStreamException 
	{
		// The count is read as unsigned, so it can reach 65535 entries.
		int rgLwNew_Count = stream.getShort() & 0xFFFF;
		_newFields = new short[rgLwNew_Count];
		for (int i=0; i<rgLwNew_Count; i++)
		{
			_newFields[i] = stream.getShort();			
		}
	}
	
	
	public FIBNewFieldHandler(FIBAbstractType.WordVersion ver) 
	{			
		// word97 gets no entries; word2000, word2002 and word2003 get two; word2007 gets eight.
		// Any other value trips the assertion and leaves the array null.
		if (ver == FIBAbstractType.WordVersion.word97)
			_newFields = new short[0];
		else
		if (ver == FIBAbstractType.WordVersion.word2000 || ver == FIBAbstractType.WordVersion.word2002)
			_newFields = new short[2];
		else
		if (ver == FIBAbstractType.WordVersion.word2003)
			_newFields = new short[2];
		else if (ver == FIBAbstractType.WordVersion.word2007)
			_newFields = new short[8];
		else assert false;
	}

	
	void write(OLEOutputStream2 stream) throws IOException 
	{
		stream.writeShort((short) _newFields.length);
		for (int i=0; i<_newFields.length; i++)
		{
			stream.writeShort(_newFields[i]);
		}
	}
	
	
	public void setDefaults()
	{
        // 0x010C is 268, which FileInformationBlock.load maps to word2003. This needs at least one
        // entry.
        _newFields[0] = (short)0x010C;        
	}


	public int getCount() 
	{								
		return _newFields.length;
	}


	public int getSize() 
	{								
		// Two bytes for the count plus two for each value; for example, 18 for word2007's eight
		// entries.
		return 2 + 2 * _newFields.length;
	}


	public short getShort(int i) 
	{								
		return _newFields[i];
	}
}
