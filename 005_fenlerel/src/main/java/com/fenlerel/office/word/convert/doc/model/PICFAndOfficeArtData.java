/*
 * Couples a picture header with an optional name and the inline shape container that follows it.
 * Reading seeks to a given offset and reads the header. It reads a length-prefixed ISO-8859-1 name
 * only when the header's map mode equals MFPF.ALT_MAP_MODE, then reads the shape container within
 * a length limit derived from the header. write emits the same pieces in the same order, under the
 * same map-mode check for the name.
 */
package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.EOFStreamException;

import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.office.word.convert.doc.IOLEDataStream;
import com.fenlerel.office.word.convert.doc.escher.officeart.OfficeArtInlineSpContainer;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class PICFAndOfficeArtData implements Serializable
{
    private static final long serialVersionUID = 3829214480964884750L;

    public PICF _picf;
    /**
     * Stream offset the picture was read from; transient, so it is left out of serialization.
     */
    public transient int blipOffset;
    public short _cchPicName;
    public String _stPicName;
    public OfficeArtInlineSpContainer _picture;
    
    public PICFAndOfficeArtData(PICF picf, int cchPicName, String stPicName, OfficeArtInlineSpContainer picture)
    {
        _picf = picf;
        _cchPicName = (byte)cchPicName;
        _stPicName = stPicName;
        _picture = picture;
        
    }
    
    public PICFAndOfficeArtData(PoiDocumentStream word6file, int offset) throws UnsupportedEncodingException, EOFStreamException
    {
        _picf = new PICF();
        _picture = new OfficeArtInlineSpContainer();
        blipOffset = offset;
        // Seeks from the beginning, so the result does not depend on where the stream was before.
        word6file.seek(IOLEDataStream.SeekType.begin, offset);
        read(word6file);
    }

    public void read(PoiDocumentStream word6file) throws UnsupportedEncodingException, EOFStreamException
    {
        _picf.read(word6file);
        
        if (_picf._mfpf._mm == MFPF.ALT_MAP_MODE)
        {
            _cchPicName = word6file.readUnsignedByte();
            _stPicName = word6file.readEncodedString(_cchPicName, "ISO-8859-1"); //$NON-NLS-1$
        }
    
        // Bytes left for the shape container: the total length minus the header and, when a name
        // is present, its characters plus the count byte. For example, _lcb 1000, _cbHeader 68 and
        // a 5-character name leave 1000 - 68 - 6 = 926.
        int len = _picf._lcb - _picf._cbHeader;
        if (_picf._mfpf._mm == MFPF.ALT_MAP_MODE)
        {
            len -= (_cchPicName + 1);
        }
        // Caps the stream at the end of this picture so the container cannot read past it; the
        // previous limit is kept and restored afterwards.
        long lim = word6file.setLength(word6file.position() + len);
    
        _picture.read(word6file);
    
        word6file.setLength(lim);
    }
    
    public void write(OLEOutputStream2 oleout)
    {
        try
        {
            _picf.write(oleout);
            
            if (_picf._mfpf._mm == MFPF.ALT_MAP_MODE)
            {
                oleout.writeLowByte(_cchPicName);
                // The written count byte only matches when the name encodes to _cchPicName bytes;
                // ISO-8859-1 gives one byte per character.
                oleout.write(_stPicName.getBytes("ISO-8859-1")); //$NON-NLS-1$
            }
            
            _picture.write(oleout);
        }
        catch (Throwable e)
        {
            // Any failure, including checked IOExceptions, is passed on unchanged even though
            // write declares none.
            throw sneakyThrow(e);
        }
    }

    /** Rethrows the given exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T
    {
        // The cast is unchecked and erased, so the original exception object escapes as it is.
        throw (T) e;
    }

}
