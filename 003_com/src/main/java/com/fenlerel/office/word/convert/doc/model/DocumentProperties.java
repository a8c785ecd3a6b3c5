package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.EOFStreamException;
import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.office.word.convert.doc.types.FIBAbstractType;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.IOException;
import java.io.Serializable;

/**
 * The document properties record (DOP) of the table stream. The model keeps only widow control
 * from it; the rest is written with the defaults Word uses (default tab stop 720 twips).
 */
public class DocumentProperties implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** First byte: fFacingPages 0x01, fWidowControl 0x02. */
    private static final int F_WIDOW_CONTROL = 0x02;
    private static final int DXA_TAB_OFFSET = 10;

    private byte[] data;

    public DocumentProperties()
    {
        data = new byte[getSize(FIBAbstractType.WordVersion.word2007)];
        data[DXA_TAB_OFFSET] = (byte) (720 & 0xFF);
        data[DXA_TAB_OFFSET + 1] = (byte) (720 >> 8);
    }

    public DocumentProperties(PoiDocumentStream stream, int length) throws EOFStreamException
    {
        data = stream.readByteArray(Math.max(length, 0));
    }

    public boolean hasDocumentFlag()
    {
        return data.length > 0 && (data[0] & F_WIDOW_CONTROL) != 0;
    }

    public void setWidowControl(boolean widowControl)
    {
        data[0] = (byte) (widowControl ? data[0] | F_WIDOW_CONTROL : data[0] & ~F_WIDOW_CONTROL);
    }

    /**
     * The size of the record for a file version.
     */
    private static int getSize(FIBAbstractType.WordVersion version)
    {
        switch (version)
        {
        case word97:
            return 500;
        case word2000:
            return 544;
        case word2002:
            return 594;
        case word2003:
            return 616;
        default:
            return 674;
        }
    }

    /**
     * Writes the record in the size of the given version and returns that size.
     */
    public int write(OLEOutputStream2 stream, FIBAbstractType.WordVersion version) throws IOException
    {
        int size = getSize(version);
        byte[] out = new byte[size];
        System.arraycopy(data, 0, out, 0, Math.min(size, data.length));
        stream.write(out);
        return size;
    }
}
