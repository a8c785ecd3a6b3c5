package com.fenlerel.office.word.convert.doc.escher.officeart;

import com.fenlerel.office.word.convert.doc.escher.EscherHeader;
import com.fenlerel.office.word.convert.doc.escher.EscherUnknownRecord;

/**
 * Record 0xF11E of the drawing group: the fill, line, shadow and 3-D colours last chosen in the
 * split menus. The document model does not use them; the record is kept as read and written back
 * unchanged.
 */
public class OfficeArtSplitMenuColorContainer extends EscherUnknownRecord
{
    public final static short RECORD_ID = (short) 0xF11E;

    /**
     * The four colours a new drawing group starts with: fill, line and shadow from the colour
     * scheme (0x0800000D, 0x0800000C, 0x08000017) and the 3-D colour 0x100000F7.
     */
    public OfficeArtSplitMenuColorContainer()
    {
        super(new EscherHeader((byte) 0x0, (short) 4, RECORD_ID, 16), new byte[] {
            0x0D, 0x00, 0x00, 0x08, 0x0C, 0x00, 0x00, 0x08,
            0x17, 0x00, 0x00, 0x08, (byte) 0xF7, 0x00, 0x00, 0x10 });
    }

    public OfficeArtSplitMenuColorContainer(EscherHeader header)
    {
        super(header);
    }
}
