/*
 * Holds a pair of 32-bit values, _dgid then _cspidCur, read and written in that order as the
 * 8-byte entry by which OfficeArtFDGGBlock sizes its list.
 */
package com.fenlerel.office.word.convert.doc.escher.officeart;

import com.fenlerel.office.word.convert.doc.EOFStreamException;

import java.io.IOException;

import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.Serializable;

public class OfficeArtIDCL implements Serializable
{
    private static final long serialVersionUID = -3029834741802393379L;
	
	protected int _dgid;
	protected int _cspidCur;

	/**
	 * Leaves both fields zero until read fills them.
	 */
	OfficeArtIDCL()
	{
	}
	
	public OfficeArtIDCL(int dgid, int cspidCur)
	{
		_dgid = dgid;
		_cspidCur = cspidCur;
	}
	
	public void read(PoiDocumentStream s) throws EOFStreamException
	{
		_dgid = s.getInt();
		_cspidCur = s.getInt();
	}

	public void write(OLEOutputStream2 s) throws IOException
	{
		s.writeDword(_dgid);
		s.writeDword(_cspidCur);
	}

}
