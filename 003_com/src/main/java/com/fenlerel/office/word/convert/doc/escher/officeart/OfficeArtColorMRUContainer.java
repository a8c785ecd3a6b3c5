package com.fenlerel.office.word.convert.doc.escher.officeart;

import com.fenlerel.office.word.convert.doc.escher.EscherHeader;
import com.fenlerel.office.word.convert.doc.escher.EscherUnknownRecord;

/**
 * Record 0xF11A of the drawing group: the most recently used custom colours. The document model
 * does not use them; the record is kept as read and written back unchanged.
 */
public class OfficeArtColorMRUContainer extends EscherUnknownRecord
{
    public OfficeArtColorMRUContainer(EscherHeader header)
    {
        super(header);
    }
}
