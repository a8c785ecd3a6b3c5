/*
 * Holds four 32-bit integers of a drawing-group record and moves them between a PoiDocumentStream
 * and an OLEOutputStream2. read and write use the same field order, spidMax, cidcl, cspSaved,
 * cdgSaved, and getSize reports the fixed size of that layout.
 */
package com.fenlerel.office.word.convert.doc.escher.officeart;

import com.fenlerel.office.word.convert.doc.EOFStreamException;

import java.io.IOException;

import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.Serializable;

public class OfficeArtFDGG implements Serializable {

    protected int _spidMax;
    protected int _cidcl;
    protected int _cspSaved;
    protected int _cdgSaved;
    
    OfficeArtFDGG() {
    }
    
    public OfficeArtFDGG(final int spidMax, final int cidcl, final int cspSaved, final int cdgSaved) {
        this._spidMax  = spidMax;
        this._cidcl    = cidcl;
        this._cspSaved = cspSaved;
        this._cdgSaved = cdgSaved;
    }
    
    /**
     * Reads the four values in the same order write emits them, so the two methods must change
     * together.
     */
    public void read(PoiDocumentStream is) throws EOFStreamException {
        _spidMax  = is.getInt();
        _cidcl    = is.getInt();
        _cspSaved = is.getInt();
        _cdgSaved = is.getInt();
    }
    
    public void write(OLEOutputStream2 os) throws IOException {
        os.writeDword(_spidMax);
        os.writeDword(_cidcl);
        os.writeDword(_cspSaved);
        os.writeDword(_cdgSaved);
    }
    
    /**
     * Must match the four writeDword calls in write, which emit four bytes each.
     */
    public int getSize() {
        return 4 + 4 + 4 + 4; // 16
    }
    
    private static final long serialVersionUID = 972568184576767599L;
    
}
