/*
 * Represents one blip store entry: a 36-byte fixed part describing a picture, an optional name,
 * and optionally the picture record embedded after it; otherwise the picture sits in a data stream
 * at offset _foDelay. An entry read from a document keeps that stream and loads its picture lazily
 * in getInputStream, under a lock because seeking moves a shared position. An entry built from a
 * blip keeps it in cachedBlip, and writeWithBlip appends that blip, or copies the original bytes,
 * to a separate blip stream, updating offset and size before writing the fixed part.
 */
package com.fenlerel.office.word.convert.doc.escher.officeart;

import com.fenlerel.office.word.convert.doc.EOFStreamException;
import com.fenlerel.office.word.convert.doc.IOLEDataStream;
import com.fenlerel.office.word.convert.doc.escher.EscherBlipRecord;
import com.fenlerel.office.word.convert.doc.escher.EscherHeader;
import com.fenlerel.office.word.convert.doc.escher.EscherRecord;
import com.fenlerel.office.word.convert.doc.escher.EscherBlipFactory;
import com.fenlerel.office.word.convert.doc.escher.BlipStoreEntry;
import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.IOException;
import java.io.InputStream;

public class OfficeArtFBSE extends EscherRecord implements BlipStoreEntry
{
    public final static short RECORD_ID = (short) 0xf007;
    private static final long serialVersionUID = 1765682298676274802L;

    protected byte _btWin32;
    protected byte _btMacOS;
    protected byte _rgbUid[] = new byte[16];
    protected short _tag;
    protected int _size;
    protected int _cRef;
    protected int _foDelay;
    protected byte _unused1;
    protected short _cbName;
    protected byte _unused2;
    protected byte _unused3;
    protected String _nameData;
    protected EscherBlipRecord _embeddedBlip;
    protected int blipFileDataSize;
    protected transient EscherBlipRecord cachedBlip;
    // needed when deserializing
    protected transient PoiDocumentStream dataStream;


    /**
     * The index becomes the header instance, which getMimeType reads as the picture type (e.g. 5
     * gives image/jpeg), and its low byte fills both platform type fields; _size and _foDelay stay
     * 0 until writeWithBlip sets them.
     */
    public OfficeArtFBSE(EscherBlipRecord blip, short index)
    {
        super(new EscherHeader((byte) 0x2, (short) 0, RECORD_ID, 0));
        this._header.setInstance(index);

        this.cachedBlip = blip;
        _btWin32 = (byte) this._header.getInstance();
        _btMacOS = (byte) this._header.getInstance();
        _rgbUid = cachedBlip.getUid();
        _tag = 0xFF; //default tag value
        _cbName = 0;
        _cRef = 1;
        _unused1 = 0;
        _unused2 = 0;
        _unused3 = 0;
        _nameData = null;
        _embeddedBlip = null;
        dataStream = null;

        // With no name and no embedded blip this is just the 36-byte fixed part.
        _header.setSize(getDataSize());
    }


    public OfficeArtFBSE(EscherHeader hdr, PoiDocumentStream dataStream)
    {
        super(hdr);
        assert (dataStream != null);
        this.dataStream = dataStream;
    }
    
    /** 
     * writes blip data from given data stream into saved one
     * @param ds - saved data stream
     */
    private void writeBlipData(OLEOutputStream2 ds) throws IOException
    {
        assert (dataStream != null);
        // Locks the shared data stream so another reader's seek cannot move the position mid-copy.
        synchronized (dataStream) {
        dataStream.seek(IOLEDataStream.SeekType.begin, _foDelay);
        byte[] data = new byte[8192];
        // Copies _size bytes from _foDelay in chunks of at most 8192; a read of 0 ends the copy
        // early. E.g. _size 20000 takes reads of 8192, 8192 and 3616.
        int bytes = _size;
        while (bytes > 0)
        {
            int b = dataStream.readBytes(data, Math.min(bytes, data.length));
            if (b != 0)
            {
                ds.write(data, 0, b);
                bytes -= b;
            }
            else
            {
                assert (false);
                break;
            }
        }
        }
    }
    

    /**
     * Maps a MIME type to the picture type number used as the header instance; an unmatched type
     * gives 0, for which getMimeType returns null.
     */
    public static int mimeToBlipType(String type)
    {
        int forId = 0;

    	if(type.equals("image/x-emf"))
    		forId = 2;
    	else
    	if(type.equals("image/x-wmf"))
    		forId = 3;
    	else
    	if(type.equals("image/pict"))
    		forId = 4;
    	else
    	if(type.equals("image/jpeg"))
    		forId = 5;
    	else
    	if(type.equals("image/png"))
    		forId = 6;
    	else
    	if(type.equals("image/dib"))
    		forId = 7;
    	else
    	if(type.equals("image/gif"))
    		forId = 6;

    	return forId;
    }

    @Override
    public void writeData(OLEOutputStream2 dd) throws IOException
    {
        // Writes the 36-byte fixed part field by field; only the low byte of _cbName goes out.
        dd.writeByte(_btWin32);
        dd.writeByte(_btMacOS);
        dd.write(_rgbUid);
        dd.writeShort(_tag);
        dd.writeDword(_size);
        dd.writeDword(_cRef);
        dd.writeDword(_foDelay);
        dd.writeByte(_unused1);
        dd.writeLowByte(_cbName);
        dd.writeByte(_unused2);
        dd.writeByte(_unused3);
        if (_nameData != null)
        	dd.writeTerminatedString(_nameData);
        if (_embeddedBlip != null)
        {
            _embeddedBlip.writeHeader(dd);
            _embeddedBlip.writeData(dd);
        }
    }
    

    public void writeWithBlip(OLEOutputStream2 dd, OLEOutputStream2 bs) throws IOException
    {
    // A cached blip is appended at the end of bs, and _foDelay and _size are set to where and how
    // large it was written so the fixed part points at it; e.g. if bs already holds 1000 bytes,
    // _foDelay becomes 1000.
    if (cachedBlip != null) {
    	// append the cached blip to the blip stream
    	long blOff;
    	bs.seek(com.fenlerel.olewriter.OLEOutputStream2.SeekType.end, 0);
    	blOff = bs.position();
        cachedBlip.writeHeader(bs);
        cachedBlip.writeData(bs);
        _foDelay = (int) blOff;
        _size = cachedBlip.getRecordSize();
    } else
    {   
    	// Without an embedded blip and with an offset other than -1, the original bytes are copied
    	// to the end of bs and only _foDelay moves; _size already holds the copied length.
    	if (_embeddedBlip == null)
    		if (_foDelay != -1)
    		{	
    	    // copy the original blip from the source data stream
    	    	long blOff;
    	    	bs.seek(com.fenlerel.olewriter.OLEOutputStream2.SeekType.end, 0);
    	    	blOff = bs.position();
    			writeBlipData(bs);
    			_foDelay = (int) blOff;
    		}
    }	    	
    	// The fixed part is written last because _foDelay and _size are final only once the blip
    	// is placed; OfficeArtBStoreContainer.writeChildren writes this record's header before
    	// calling here.
    	writeData(dd);
    }

    @Override
    public void readData(PoiDocumentStream in) throws EOFStreamException
    {
        _btWin32 = in.getByte();
        _btMacOS = in.getByte();
        in.read(_rgbUid);
        _tag = in.getShort();
        _size = in.getInt();
        _cRef = in.getInt();
        _foDelay = in.getInt();
        _unused1 = in.getByte();
        _cbName = in.getByte();
        _unused2 = in.getByte();
        _unused3 = in.getByte();

        // A nonzero _cbName includes the terminator, so _cbName - 1 characters are read and the
        // terminating byte is skipped.
        if (_cbName != 0)
        {
            _nameData = in.readCharString(_cbName - 1);
            in.getByte(); // null terminator
        }

       // Any bytes left before the stream's end are parsed as an embedded blip record.
       if (!in.isAtEnd())
        {
            _embeddedBlip = EscherBlipFactory.createRecord(new EscherHeader(in));
            _embeddedBlip.readData(in);
        }
    }


    @Override
    public int getDataSize()
    {
        // 36 = 1+1+16+2+4+4+4+1+1+1+1 bytes of fixed fields.
        int size = 36; // fixed part of the record
        size += 2*_cbName; // name data

        if (_embeddedBlip != null)
            size += _embeddedBlip.getRecordSize();

        return size;
    }


    /* (non-Javadoc)
     * @see com.fenlerel.office.word.convert.doc.escher.BlipStoreEntry#getInputStream()
     */
    public InputStream getInputStream()
    {
        InputStream is = null;
        
        // An embedded blip is used first; otherwise an _foDelay of -1 means there is nothing to
        // load and null is returned.
        if (_embeddedBlip != null)
            is = _embeddedBlip.getInputStream();
        else  if (_foDelay != -1)
        { 
        	assert (dataStream != null); // to avoid case when OfficeArtFBSE was created by application
        	if (dataStream != null)
        		/**
        		 * SYNCHRONIZED BLOCK...
        		 * Whenever accessing shared resources of dataStream
        		 * synch block should be called to keep the serial order of
        		 * running threads inside.
        		 */
        		synchronized (dataStream) {
        		  	try
        			{
                		dataStream.seek(IOLEDataStream.SeekType.begin, _foDelay);
                    	EscherHeader eh2 = new EscherHeader(dataStream);
                    	EscherBlipRecord blip = EscherBlipFactory.createRecord(eh2);
                    	// Caps the stream at the end of the blip record so readData stops there;
                    	// the finally block restores the limit even if reading fails, and a caught
                    	// IOException leaves the result null.
                    	long oldSize = dataStream.setLength(dataStream.position() + eh2.getSize());
                    	try
                    	{
                    		blip.readData(dataStream);
                    	}
                    	finally
                    	{
                    		dataStream.setLength(oldSize);
                    	}
                    	is = blip.getInputStream();
                    }
                	catch (IOException e)
                    {
                    	assert (false);
                	}
                }
        }
        
        
        return is;
    }


    public String getMimeType()
    {
    	String type;
    	
    	// The header instance holds the picture type; values outside 2..7 give null.
    	switch (_header.getInstance()) {
    	case 2:
    		type = "image/x-emf";
    		break;
    	case 3:
    		type = "image/x-wmf";
    		break;
    	case 4:
    		type = "image/pict";
    		break;
    	case 5:
    		type = "image/jpeg";
    		break;
    	case 6:
    		type = "image/png";
    		break;
    	case 7:
    		type = "image/dib";
    		break;
    	default:
    		type = null;
    		break;
    	}
    	return type;
    }


    /* (non-Javadoc)
     * @see com.fenlerel.office.word.convert.doc.escher.EscherRecord#toString(java.lang.String)
     */
    @Override
    public String toString(String indent)
    {
        final String eol = System.getProperty("line.separator");

        String fbse = super.toString(indent);
        String indentNext = indent + " ";

        // Adds the type, size and offset fields, then the name and embedded blip when they are
        // set.
        fbse += indentNext + "_btWin32 = " + _btWin32 + eol;
        fbse += indentNext + "_btMacOS = " + _btMacOS + eol;
        fbse += indentNext + "_size = " + _size + eol;
        fbse += indentNext + "_foDelay = " + _foDelay + eol;

        if (_nameData != null)
            fbse += indentNext + "_nameData = " + _nameData + eol;

        if (_embeddedBlip != null)
            fbse += indentNext + "_embeddedBlip : " + eol
            + _embeddedBlip.toString(indentNext);

        return fbse;
    }
}
