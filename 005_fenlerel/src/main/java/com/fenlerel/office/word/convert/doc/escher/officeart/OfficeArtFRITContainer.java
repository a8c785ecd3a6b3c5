package com.fenlerel.office.word.convert.doc.escher.officeart;

import com.fenlerel.office.word.convert.doc.DocumentStream;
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
    public void read(DocumentStream s)
    {
    	_frits = new OfficeArtFRIT[(int)_header.getVersion()];
    	for(int i = 0; i < _frits.length; i++)
    	{
    		_frits[i] = new OfficeArtFRIT();
    		_frits[i].read(s);
    	}
    }

    @Override
    public void write(OLEOutputStream2 s)
    {
    	for(int i = 0; i < _frits.length; i++)
    	{
    		_frits[i].write(s);
    	}
    	super.write(s);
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
	protected EscherRecord createChild(EscherHeader header)
	{
		EscherRecord rec;
		switch ((int)header.getRecordId())
		{
			default:
                assert false;
				rec = super.createChild(header);
				break;
		}
		return rec;
	}

}
