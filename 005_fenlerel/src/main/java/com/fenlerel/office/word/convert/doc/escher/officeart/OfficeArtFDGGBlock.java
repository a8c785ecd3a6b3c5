/*
 * Models a drawing-group record whose body is a fixed OfficeArtFDGG part followed by 8-byte
 * OfficeArtIDCL entries, one fewer than the fixed part's _cidcl count. readData reads the fixed
 * part first because the entry count comes from it. It then reads that many entries, clamped to
 * the room the header size leaves. writeData emits the two parts in the same order.
 */
package com.fenlerel.office.word.convert.doc.escher.officeart;

import java.io.IOException;

import com.fenlerel.office.word.convert.doc.EOFStreamException;

import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.office.word.convert.doc.escher.EscherHeader;
import com.fenlerel.office.word.convert.doc.escher.EscherRecord;
import com.fenlerel.olewriter.OLEOutputStream2;

public class OfficeArtFDGGBlock extends EscherRecord
{
	public final static short RECORD_ID = (short)0xF006;
    private static final long serialVersionUID = 2210083978152105357L;

    protected OfficeArtFDGG _fdgg = new OfficeArtFDGG();
	protected OfficeArtIDCL[] _Rgidcl;
		
	public OfficeArtFDGGBlock(EscherHeader header)
	{
		super(header);
	}
	
	public OfficeArtFDGGBlock(OfficeArtFDGG fdgg, OfficeArtIDCL[] rgidcl)
	{
		// The body size is (_cidcl - 1) * 8 + 16, so _cidcl 3 gives 32 bytes.
		super(new EscherHeader((short)0x0, RECORD_ID, (fdgg._cidcl - 1) *8 + 16));
		
		assert(fdgg != null && rgidcl != null);
		_fdgg = fdgg;
		_Rgidcl = rgidcl;
	}
	
    @Override
    public int getDataSize()
    {
        // Uses the real array length once entries exist, and falls back to the _cidcl count only
        // while _Rgidcl is still null.
        return _fdgg.getSize() + (_Rgidcl != null ? _Rgidcl.length : (_fdgg._cidcl - 1)) * 8;
    }

    @Override
    public void readData(PoiDocumentStream s) throws EOFStreamException
    {
        _fdgg.read(s);
        int count = _fdgg._cidcl - 1;
        // With header size 40 and a 16-byte fixed part, available is 3, so _cidcl 10 (count 9)
        // reads only 3 entries, while _cidcl 0 (count -1) reads none.
        long available = (_header.getSize() - _fdgg.getSize()) / 8;
        if (count < 0)
        {
            count = 0;
        }
        if (count > available)
        {
            count = (int)Math.max(available, 0);
        }
        _Rgidcl = new OfficeArtIDCL[count];
        for(int id = 0; id < _Rgidcl.length; id++)
        {
        	_Rgidcl[id] = new OfficeArtIDCL();
        	_Rgidcl[id].read(s);
        }
    }

    @Override
    public void writeData(OLEOutputStream2 s) throws IOException
    {
        _fdgg.write(s);
        for(int id = 0; id < _Rgidcl.length; id++)
        {
        	_Rgidcl[id].write(s);
        }
    }

	public int getSpidMax()
	{
		return _fdgg._spidMax;
	}

	/** Same as getSpidMax. */
	public int getMaxShapeId()
	{
		return getSpidMax();
	}
}
