package com.fenlerel.office.word.convert.doc.escher.officeart;

import com.fenlerel.office.word.convert.doc.DocumentStream;
import com.fenlerel.office.word.convert.doc.escher.EscherHeader;
import com.fenlerel.office.word.convert.doc.usermodel.BlipRecord;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.Serializable;

public class OfficeArtInlineSpContainer implements Serializable 
{
    private static final long serialVersionUID = -3145894822565939048L;

	public OfficeArtSpContainer _shape;
    public transient BlipRecord image;

    public void read(DocumentStream s)
    {
        EscherHeader h = new EscherHeader(s);
        
        assert(h.getRecordId() == OfficeArtSpContainer.RECORD_ID);
        
        long limit = s.setLimit(s.position() + h.getSize());
        _shape = new OfficeArtSpContainer(h);
        _shape.read(s);
        s.setLimit(limit);
        
        while (s.readBoolean() == false)
        {
            h = new EscherHeader(s);
            if ( h.getRecordId() == (short)0xF007 )
            {
                image = new BlipRecord();
                image.readRecord(s, (int)s.position(), h.getSize());
                image._imageID = _shape.getShape()._spid;
                break;
            }
        }
    }
    
    public void write(OLEOutputStream2 s) throws IOException
    {
        _shape.writeHeader(s);
        _shape.write(s);
        assert(image == null);
    }
}
