package com.fenlerel.office.word.convert.doc.escher.officeart;

import com.fenlerel.office.word.convert.doc.escher.EscherHeader;
import com.fenlerel.office.word.convert.doc.escher.EscherOptRecord;

/**
 * The tertiary property table of a shape, for the options that have no room in the primary table.
 */
public class OfficeArtTertiaryFOPT extends EscherOptRecord
{
    public final static short RECORD_ID = (short) 0xF122;
    private static final long serialVersionUID = 1L;

    public OfficeArtTertiaryFOPT()
    {
        // version 3; the instance counts the options and grows with each one added
        super(new EscherHeader((byte) 0x3, (short) 0, RECORD_ID, 0));
    }

    public OfficeArtTertiaryFOPT(EscherHeader hdr)
    {
        super(hdr);
    }
}
