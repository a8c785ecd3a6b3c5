package com.fenlerel.office.word.convert.doc.escher.officeart;

import com.fenlerel.office.word.convert.doc.escher.EscherHeader;
import com.fenlerel.office.word.convert.doc.escher.EscherUnknownRecord;

/**
 * The anchor that the host document gives a top-level shape; kept as read.
 */
public class OfficeArtClientAnchor extends EscherUnknownRecord
{
    public final static short RECORD_ID = (short) 0xF010;
    private static final long serialVersionUID = 1L;

    public OfficeArtClientAnchor(EscherHeader hdr)
    {
        super(hdr);
    }
}
