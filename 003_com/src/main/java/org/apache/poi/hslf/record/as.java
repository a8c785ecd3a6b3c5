package org.apache.poi.hslf.record;

import java.util.ArrayList;
import java.util.List;

/**
 * The record of a slide master: besides a slide's parts it holds the text styles of each text
 * type and the name of its template.
 */
public class as extends bt {

    public as(k document) {
        this.header = createContainerHeader(15, 0, RecordTypes.MainMaster.typeID);
        this.eqr = new bs();
        this.eqr.zS(0);
        a(this.eqr, document);
    }

    protected as(byte[] source, int start, int len) {
        super(source, start, len);
    }

    @Override
    public long getRecordType() {
        return RecordTypes.MainMaster.typeID;
    }

    public TxMasterStyleAtom[] aMT() {
        List<TxMasterStyleAtom> styles = new ArrayList<>();
        for (Record child : this.children) {
            if (child instanceof TxMasterStyleAtom) {
                styles.add((TxMasterStyleAtom) child);
            }
        }
        return styles.toArray(new TxMasterStyleAtom[styles.size()]);
    }

    /**
     * Adds a text style, after the last one or right after the slide atom.
     */
    public void a(TxMasterStyleAtom style) {
        TxMasterStyleAtom[] styles = aMT();
        addChildAfter(style, styles.length > 0 ? styles[styles.length - 1] : this.eqr);
    }

    /**
     * Takes the default text styles of the document when the master has none of its own.
     */
    public void a(k document) {
        if (aMT().length == 0 && document.getEnvironment() != null && document.getEnvironment().aMn() != null) {
            a((TxMasterStyleAtom) document.getEnvironment().aMn().aLU());
        }
    }

    /**
     * A numbered bullet of this master: numbering scheme scheme in font fontIndex.
     */
    public ah ew(int fontIndex, int scheme) {
        ah bullet = new ah();
        bullet.ai(scheme);
        bullet.aj((short) fontIndex);
        return bullet;
    }

    /**
     * The name of the template the master comes from, kept in string instance 2.
     */
    public String aKC() {
        return getString(2);
    }

    public void lM(String name) {
        setString(2, name);
    }
}
