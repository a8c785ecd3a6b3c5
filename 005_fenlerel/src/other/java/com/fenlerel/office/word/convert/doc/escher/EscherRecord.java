/*
 * Base for all records. Each record keeps its header, reads and writes only its body, and reports
 * a data size that getTotalSize extends by the 8 header bytes. Containers call writeHeader before
 * write for each child.
 */
package com.fenlerel.office.word.convert.doc.escher;

import com.fenlerel.office.word.convert.doc.DocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.Serializable;

import org.apache.poi.util.HexDump;

public abstract class EscherRecord implements Serializable
{
    private static final long	serialVersionUID	= 3990397727837256550L;

    protected EscherHeader	_header;

    public EscherRecord(EscherHeader header)
    {
		assert (header != null);
	
		_header = header;
    }

    public abstract void write(OLEOutputStream2 stream);

    public abstract void read(DocumentStream stream);

    public abstract int getDataSize();

	public void writeHeader(OLEOutputStream2 stream)
    {
		_header.write(stream);
    }

	public short getRecordId()
	{
		return _header.getRecordId();
	}

	public short getVersion()
	{
		return _header.getVersion();
	}

    public final int getTotalSize()
    {
    	// A 16-byte rectangle body gives a total of 24.
    	return EscherHeader.getHeaderSize() + getDataSize();
    }

    @Override
    public String toString()
    {
    	return toString("");
    }

    public String toString(String _prefix)
    {		
    	String nl = System.getProperty("line.separator");
    	// Prints the class name and the record id in hex via POI's HexDump.
    	return _prefix + getClass().getSimpleName() + "[" + HexDump.toHex(_header._recordId) + "]" + nl;
    }

}
