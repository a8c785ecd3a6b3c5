package com.fenlerel.office.word.convert.doc.escher.officeart;

import com.fenlerel.office.word.convert.doc.escher.EscherHeader;
import com.fenlerel.office.word.convert.doc.escher.EscherOptRecord;

/**
 * The secondary property table of a shape.
 */
public class OfficeArtSecondaryFOPT extends EscherOptRecord
{
    public final static short RECORD_ID = (short) 0xF121;
    private static final long serialVersionUID = 1L;

    public OfficeArtSecondaryFOPT()
    {
        // version 3; the instance counts the options and grows with each one added
        super(new EscherHeader((byte) 0x3, (short) 0, RECORD_ID, 0));
    }

    public OfficeArtSecondaryFOPT(EscherHeader hdr)
    {
        super(hdr);
    }
}
