/*
 * Wraps a client-textbox record with id 0xF00D whose contents stay as raw data in the base
 * unknown-record type; only the text dump is extended.
 */
package com.fenlerel.office.word.convert.doc.escher.officeart;

import com.fenlerel.office.word.convert.doc.escher.EscherHeader;
import com.fenlerel.office.word.convert.doc.escher.EscherUnknownRecord;

import org.apache.poi.util.e;

public class OfficeArtClientTextbox extends EscherUnknownRecord {

    public static final short RECORD_ID = (short) 0xF00D;
    
    public OfficeArtClientTextbox(EscherHeader header) {
		super(header);
    }
    
    @Override
    public String toString(String padding) {
        String newLine = System.getProperty("line.separator");
        String result = super.toString(padding);
        // When raw data is present, one extra line labelled Data is added, indented one space
        // deeper than the base output.
        if (_data != null) {
            String newPadding = padding + " ";
            result += newPadding + "Data:" + e.au(_data) + newLine;
        }
        return result;
    }
    
    private static final long serialVersionUID = 2476763367892868385L;
}
