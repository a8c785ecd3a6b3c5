/*
 * Carries one 32-bit value that is read from a record body and written back unchanged, so the body
 * is always 4 bytes.
 */
package com.fenlerel.office.word.convert.doc.escher.officeart;

import com.fenlerel.office.word.convert.doc.EOFStreamException;

import java.io.IOException;

import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.office.word.convert.doc.escher.EscherHeader;
import com.fenlerel.office.word.convert.doc.escher.EscherRecord;
import com.fenlerel.olewriter.OLEOutputStream2;

public class OfficeArtFPSPL extends EscherRecord {

    private static final long serialVersionUID = -6033946286369123192L;
    public final static short RECORD_ID = (short)0xF11D;
    
    /**
     * Shape id and flags are kept packed exactly as read, and nothing here splits the bits apart.
     */
    protected int _spidAndFlags;

    public OfficeArtFPSPL(EscherHeader header) {
        super(header);
    }

    @Override
    public int getDataSize() {
        return 4;
    }

    @Override
    public void readData(PoiDocumentStream s) throws EOFStreamException {
        _spidAndFlags = s.getInt();
    }

    @Override
    public void writeData(OLEOutputStream2 s) throws IOException {
        // Writes the same dword that readData stored, so a read-then-write pass leaves these 4
        // bytes as they were.
        s.writeDword(_spidAndFlags);
    }
}
