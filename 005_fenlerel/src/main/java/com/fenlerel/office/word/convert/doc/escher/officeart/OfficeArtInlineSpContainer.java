/*
 * Reads an inline shape: a shape container, optionally followed later in the stream by a 0xF007
 * record. That record's picture data is loaded into blipData and tagged with the shape's id.
 * Writing emits only the shape container.
 */
package com.fenlerel.office.word.convert.doc.escher.officeart;

import java.io.IOException;

import com.fenlerel.office.word.convert.doc.EOFStreamException;
import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.office.word.convert.doc.escher.EscherHeader;
import com.fenlerel.office.word.convert.doc.usermodel.BlipRecord;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.Serializable;

public class OfficeArtInlineSpContainer implements Serializable 
{
    private static final long serialVersionUID = -3145894822565939048L;

	public OfficeArtSpContainer _shape;
    public transient BlipRecord blipData;

    public void read(PoiDocumentStream s) throws EOFStreamException
    {
        EscherHeader h = new EscherHeader(s);
        
        assert(h.getRecordId() == OfficeArtSpContainer.RECORD_ID);
        
        // Caps the stream at the container's end so its children cannot read past it. The previous
        // cap returned here is restored right after.
        long limit = s.setLength(s.position() + h.getSize());
        _shape = new OfficeArtSpContainer(h);
        _shape.readData(s);
        s.setLength(limit);
        
        // Reads headers until one with id 0xF007 appears or the stream ends, passing over the
        // others.
        while (s.isAtEnd() == false)
        {
            h = new EscherHeader(s);
            if ( h.getRecordId() == (short)0xF007 )
            {
                blipData = new BlipRecord();
                blipData.readRecord(s, (int)s.position(), h.getSize());
                blipData._imageID = _shape.getFsp()._spid;
                break;
            }
        }
    }
    
    public void write(OLEOutputStream2 s) throws IOException
    {
        _shape.writeHeader(s);
        _shape.writeData(s);
        assert(blipData == null);
    }
}
