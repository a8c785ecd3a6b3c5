/*
 * Holds two 16-bit values, read and written in the same order (new, then old), forming the fixed
 * 4-byte entry that OfficeArtFRITContainer repeats.
 */
package com.fenlerel.office.word.convert.doc.escher.officeart;

import com.fenlerel.office.word.convert.doc.EOFStreamException;

import java.io.IOException;

import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.Serializable;

public class OfficeArtFRIT implements Serializable
{
    private static final long serialVersionUID = -6320277777133083915L;
    
    protected short		_fridNew;
	protected short		_fridOld;
	
	public int getDataSize()
	{
		// Matches the two shorts handled by read and write.
		return 0x4;	
	}
	
	protected void read(PoiDocumentStream s) throws EOFStreamException 
	{
		_fridNew = s.getShort();
		_fridOld = s.getShort();
	}

	protected void write(OLEOutputStream2 s) throws IOException
	{
		s.writeShort(_fridNew);
		s.writeShort(_fridOld);
	}

}
