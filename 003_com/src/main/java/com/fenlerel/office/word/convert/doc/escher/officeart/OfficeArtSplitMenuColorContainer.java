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
    public OfficeArtSplitMenuColorContainer(EscherHeader header)
    {
        super(header);
    }
}
