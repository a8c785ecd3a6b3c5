package com.fenlerel.office.word.convert.doc.escher.officeart;

import com.fenlerel.office.word.convert.doc.escher.EscherHeader;
import com.fenlerel.office.word.convert.doc.escher.EscherRectRecord;

/**
 * The coordinate system of a group shape: the rectangle its children's anchors refer to.
 */
public class OfficeArtFSPGR extends EscherRectRecord
{
    public final static short RECORD_ID = (short) 0xF009;
    private static final long serialVersionUID = 1L;

    public OfficeArtFSPGR(EscherHeader hdr)
    {
        super(hdr);
    }

    public OfficeArtFSPGR(int left, int top, int right, int bottom)
    {
        super(new EscherHeader((byte) 0x1, (short) 0, RECORD_ID, 16), left, top, right, bottom);
    }
}
