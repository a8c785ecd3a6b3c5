package com.fenlerel.office.word.convert.doc.escher.officeart;

import com.fenlerel.office.word.convert.doc.escher.EscherHeader;
import com.fenlerel.office.word.convert.doc.escher.EscherUnknownRecord;

/**
 * Data that the host document keeps with a shape; kept as read.
 */
public class OfficeArtClientData extends EscherUnknownRecord
{
    public final static short RECORD_ID = (short) 0xF011;
    private static final long serialVersionUID = 1L;

    public OfficeArtClientData(EscherHeader hdr)
    {
        super(hdr);
    }
}
