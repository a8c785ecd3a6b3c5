package org.apache.poi.hslf.b;

import org.apache.poi.hslf.record.HeadersFootersAtom;
import org.apache.poi.hslf.record.am;

/**
 * Which of the date, slide number, header and footer placeholders of the masters show on the
 * slides. Files from newer programs tell it by the placeholders the first master keeps; older
 * ones by the flags of the headers and footers record.
 */
public class f {

    private final am eie;
    private final org.apache.poi.hslf.c.d eif;
    private final boolean eig;
    private final boolean eih;

    public f(am record, org.apache.poi.hslf.c.d slideShow, boolean created, boolean ppt2007) {
        this.eie = record;
        this.eif = slideShow;
        this.eig = created;
        this.eih = ppt2007;
    }

    private boolean a(int flag, int placeholderType) {
        if (this.eih) {
            aj[] masters = this.eif.getSlideMasters();
            return masters != null && masters.length > 0 && masters[0].a(placeholderType, masters[0].aJE()) != null;
        }
        if (this.eig) {
            return false;
        }
        return this.eie.getHeadersFootersAtom().getFlag(flag);
    }

    public boolean aIt() {
        return a(HeadersFootersAtom.fHasFooter, 9);
    }

    public boolean aIu() {
        return a(HeadersFootersAtom.fHasHeader, 10);
    }

    public boolean aIv() {
        return a(HeadersFootersAtom.fHasDate, 7);
    }

    public boolean aIw() {
        return a(HeadersFootersAtom.fHasSlideNumber, 8);
    }
}
