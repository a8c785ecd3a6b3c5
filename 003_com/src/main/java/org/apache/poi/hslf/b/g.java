package org.apache.poi.hslf.b;

import org.apache.poi.hslf.record.Record;
import org.apache.poi.hslf.record.RecordTypes;
import org.apache.poi.hslf.record.ap;
import org.apache.poi.hslf.record.v;
import org.apache.poi.hslf.record.z;

/**
 * A hyperlink of a shape or of a part of a text: its kind (0 next slide, 1 previous slide, 2 first
 * slide, 3 last slide, 7 another slide, 8 an address), the address and title, the slide it jumps
 * to, its number in the document's hyperlink list and, for text, the range it covers.
 */
public class g {

    private int eij = -1;
    private int eik = 8;
    private String eil;
    private String eim;
    private int ein = -1;
    private int eio;
    private int eip;

    public int getId() {
        return this.eij;
    }

    public void setId(int id) {
        this.eij = id;
    }

    public int getType() {
        return this.eik;
    }

    public void setType(int type) {
        this.eik = type;
    }

    /**
     * The address; a jump to another slide gives the slide index.
     */
    public String getAddress() {
        if (this.eil == null && this.eik == 7 && this.ein >= 0) {
            return Integer.toString(this.ein);
        }
        return this.eil;
    }

    public void setAddress(String address) {
        this.eil = address;
    }

    public String getTitle() {
        return this.eim == null ? "" : this.eim;
    }

    public void lL(String title) {
        this.eim = title;
    }

    /**
     * The index of the slide a jump goes to.
     */
    public int jQ() {
        return this.ein;
    }

    public void ci(int slideIndex) {
        this.ein = slideIndex;
    }

    public int aIx() {
        return this.eio;
    }

    public int getEndIndex() {
        return this.eip;
    }

    public void ad(int start, int end) {
        this.eio = start;
        this.eip = end;
    }

    /**
     * The hyperlink of a shape, read from the interactive info in its client data and the
     * document's hyperlink list; null when the shape has none.
     */
    public static g o(w shape) {
        Record info = x.b(shape.aJv(), RecordTypes.InteractiveInfoAtom.typeID);
        ap atom = null;
        if (info instanceof ap) {
            atom = (ap) info;
        } else {
            Record container = x.b(shape.aJv(), RecordTypes.InteractiveInfo.typeID);
            if (container instanceof org.apache.poi.hslf.record.ao) {
                atom = ((org.apache.poi.hslf.record.ao) container).aMN();
            }
        }
        if (atom == null || shape.Vy() == null || shape.Vy().SE() == null) {
            return null;
        }
        g link = new g();
        link.eik = atom.aMR();
        link.eij = atom.aMO();
        z list = shape.Vy().SE().aRt().getExObjList();
        v record = list == null ? null : list.zx(link.eij);
        if (record != null) {
            link.eil = record.getLinkURL();
            link.eim = record.getLinkTitle();
            if (link.eik == 7 && link.eil != null) {
                try {
                    link.ein = Integer.parseInt(link.eil.trim());
                    link.eil = null;
                } catch (NumberFormatException e) {
                    // an address written by another program keeps its text
                }
            }
        }
        return link;
    }
}
