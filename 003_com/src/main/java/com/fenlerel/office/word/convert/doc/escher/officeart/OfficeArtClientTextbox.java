/*
 * Keeps a client textbox record as unparsed data and extends the inherited debug text with a
 * "Data:" line, one space deeper, when raw data is present.
 */
package com.fenlerel.office.word.convert.doc.escher.officeart;

import com.fenlerel.office.word.convert.doc.escher.EscherHeader;
import com.fenlerel.office.word.convert.doc.escher.EscherUnknownRecord;

import org.apache.poi.util.e;

public class OfficeArtClientTextbox extends EscherUnknownRecord
{
    public final static short RECORD_ID = (short) 0xF00D;
    private static final long serialVersionUID = 2476763367892868385L;


    public OfficeArtClientTextbox(EscherHeader hdr)
    {
        super(hdr);
    }

    /* (non-Javadoc)
     * @see com.fenlerel.office.word.convert.doc.escher.EscherRecord#toString(java.lang.String)
     */
    @Override
    public String toString(String indent)
    {
        final String eol = System.getProperty("line.separator");

        String textbox = super.toString(indent);

        // With no raw data the output is just the inherited text.
        if (_data != null)
        {
            String indentNext = indent + " ";
            textbox += indentNext + "Data:" + e.ab(_data) + eol;
        }

        return textbox;
    }
}
