/*
 * Represents the shape record: an 8-byte body holding the shape id, then the flags, with the shape
 * type kept in the header's instance field rather than the body. The building constructor sets
 * header version 2 and size 8, while the header constructor leaves the body for readData to fill.
 * toString appends the id, the type and the names of set flag bits to the base text.
 */
package com.fenlerel.office.word.convert.doc.escher.officeart;

import com.fenlerel.office.word.convert.doc.EOFStreamException;

import java.io.IOException;

import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.office.word.convert.doc.escher.EscherHeader;
import com.fenlerel.office.word.convert.doc.escher.EscherRecord;
import com.fenlerel.olewriter.OLEOutputStream2;

public class OfficeArtFSP extends EscherRecord
{
	public static final short RECORD_ID = (short)0xF00A;
    private static final long serialVersionUID = -7403186357508340356L;
    
	protected int _spid;
	protected int _flags;

	public OfficeArtFSP(int spid, int type, int flags)
	{
		// The type goes into the header instance, which is why getType reads getInstance instead
		// of a field.
		super(new EscherHeader((byte)0x2, (short)type, RECORD_ID, 8));
		_spid = spid;
		_flags = flags;
	}
	
	public OfficeArtFSP(EscherHeader header)
	{
		super(header);
	}

    @Override
    public int getDataSize()
    {
        return 8;
    }

    @Override
    public void readData(PoiDocumentStream s) throws EOFStreamException
    {
		// The order must match writeData: id first, then flags.
		_spid = s.getInt();
		_flags = s.getInt();
    }

    @Override
    public void writeData(OLEOutputStream2 s) throws IOException
    {
    	s.writeDword(_spid);
    	s.writeDword(_flags);
    }

	public short getType()
	{
		return getInstance();
	}

	public int getFlags()
	{
		return _flags;
	}

	public int getSpid() 
	{
		return _spid;
	}

	/**
	 * Changes only the stored id, and the body size stays 8.
	 */
	public void setSpid(int spid)
	{
		_spid = spid;
	}
	
	@Override
	public String toString(String indent)
	{
		String nl = System.getProperty("line.separator");
		String result = super.toString(indent);
		result += indent + " " + "_spid: " + _spid + nl;
		result += indent + " " + "type: " + getType() + nl;
		result += indent + " " + "_flags: " + _flags + " ";
		// Only the low 12 bits have names. Flags 0xA00 sets bits 9 and 11 and prints fHaveAnchor
		// fHaveSpt, while higher bits show only in the raw number.
		for (int i = 0; i < 12; i++)
		{
			switch (i)
			{
			case 0:
				if ((_flags >> i & 1) == 1) result += "fGroup ";
				break;
			case 1:
				if ((_flags >> i & 1) == 1) result += "fChild ";
				break;
			case 2:
				if ((_flags >> i & 1) == 1) result += "fPatriarch ";
				break;
			case 3:
				if ((_flags >> i & 1) == 1) result += "fDeleted ";
				break;
			case 4:
				if ((_flags >> i & 1) == 1) result += "fOleShape ";
				break;
			case 5:
				if ((_flags >> i & 1) == 1) result += "fHaveMaster ";
				break;
			case 6:
				if ((_flags >> i & 1) == 1) result += "fFlipH ";
				break;
			case 7:
				if ((_flags >> i & 1) == 1) result += "fFlipV ";
				break;
			case 8:
				if ((_flags >> i & 1) == 1) result += "fConnector ";
				break;
			case 9:
				if ((_flags >> i & 1) == 1) result += "fHaveAnchor ";
				break;
			case 10:
				if ((_flags >> i & 1) == 1) result += "fBackground ";
				break;
			case 11:
				if ((_flags >> i & 1) == 1) result += "fHaveSpt ";
				break;
			}
		}
		result += nl;
		return result;
	}

	/** The shape type (the record instance), e.g. 1 for a rectangle, 75 for a picture frame. */
	public short getShapeType()
	{
		return getType();
	}

	public int getShapeId()
	{
		return getSpid();
	}

	public void setShapeId(int spid)
	{
		setSpid(spid);
	}
}
