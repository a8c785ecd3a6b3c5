package com.fenlerel.office.word.convert.doc.escher.officeart;

import com.fenlerel.office.word.convert.doc.escher.EscherHeader;
import com.fenlerel.office.word.convert.doc.escher.EscherOptRecord;

/**
 * The primary property table of a shape: its options, with complex data after the fixed part.
 */
public class OfficeArtFOPT extends EscherOptRecord
{
    public final static short RECORD_ID = (short) 0xF00B;
    private static final long serialVersionUID = 1L;

    public OfficeArtFOPT()
    {
        // version 3; the instance counts the options and grows with each one added
        super(new EscherHeader((byte) 0x3, (short) 0, RECORD_ID, 0));
    }

    public OfficeArtFOPT(EscherHeader hdr)
    {
        super(hdr);
    }
}
