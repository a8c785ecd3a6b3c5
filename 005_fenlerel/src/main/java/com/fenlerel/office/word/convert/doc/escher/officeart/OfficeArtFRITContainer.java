/*
 * Reads a container whose header instance field gives the number of OfficeArtFRIT entries, each 4
 * bytes long. It writes those entries back, followed by whatever the base container writes.
 * getDataSize counts only the entries, so an instance of 3 gives 12.
 */
package com.fenlerel.office.word.convert.doc.escher.officeart;

import java.io.IOException;

import com.fenlerel.office.word.convert.doc.EOFStreamException;

import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.office.word.convert.doc.escher.EscherContainerRecord;
import com.fenlerel.office.word.convert.doc.escher.EscherHeader;
import com.fenlerel.office.word.convert.doc.escher.EscherRecord;
import com.fenlerel.olewriter.OLEOutputStream2;

public class OfficeArtFRITContainer extends EscherContainerRecord
{
	public final static short RECORD_ID = (short)0xF118;
	private static final long serialVersionUID = -6415841379762320556L;
    
	protected OfficeArtFRIT[] _frits;
	
	public OfficeArtFRITContainer(EscherHeader header) 
	{
		super(header);
	}

    @Override
    public void readData(PoiDocumentStream s) throws EOFStreamException
    {
    	// The instance value is the entry count, and an instance of 0 leaves an empty array.
    	_frits = new OfficeArtFRIT[(int)_header.getInstance()];
    	for(int i = 0; i < _frits.length; i++)
    	{
    		_frits[i] = new OfficeArtFRIT();
    		_frits[i].read(s);
    	}
    }

    @Override
    public void writeData(OLEOutputStream2 s) throws IOException
    {
    	for(int i = 0; i < _frits.length; i++)
    	{
    		_frits[i].write(s);
    	}
    	// Base container output follows the entries, so on write any children come after all
    	// entries.
    	super.writeData(s);
    }
    
	@Override
	public int getDataSize() 
	{
		int size = 0;
		for(int i = 0; i < _frits.length; i++)
		{
			size += _frits[i].getDataSize();
		}
		return size;
	}

	@Override
	protected EscherRecord createChildRecord(EscherHeader header)
	{
		EscherRecord rec;
		// No child id is expected here: every header lands in default, trips the assert, and then
		// falls back to the base record type.
		switch ((int)header.getRecordId())
		{
			default:
                assert false;
				rec = super.createChildRecord(header);
				break;
		}
		return rec;
	}

}
