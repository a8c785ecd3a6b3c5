/*
 * Record 0xF00F, which places a shape inside its group: it is read from a header, or built from
 * four coordinates when a group is written.
 */
package com.fenlerel.office.word.convert.doc.escher.officeart;

import com.fenlerel.office.word.convert.doc.escher.EscherHeader;
import com.fenlerel.office.word.convert.doc.escher.EscherRectRecord;

/**
 * The place of a shape inside its group, in the group's coordinates.
 */
public class OfficeArtChildAnchor extends EscherRectRecord
{
    public final static short RECORD_ID = (short) 0xF00F;
    private static final long serialVersionUID = 1L;

    public OfficeArtChildAnchor(EscherHeader hdr)
    {
        super(hdr);
    }

    public OfficeArtChildAnchor(int left, int top, int right, int bottom)
    {
        // Version 0, instance 0, and a 16-byte body holding the four coordinates left, top, right
        // and bottom.
        super(new EscherHeader((byte) 0x0, (short) 0, RECORD_ID, 16), left, top, right, bottom);
    }
}
