package org.apache.poi.hslf.record;

/**
 * The document record: the document atom, the environment, the drawing group, the slide lists of
 * masters, slides and notes, and the list of external objects such as hyperlinks.
 */
public class k extends PositionDependentRecordContainer {

    private byte[] header;
    private l eqy;
    private Environment eqz;
    private az eqA;
    private z eqB;

    protected k(byte[] source, int start, int len) {
        this.header = new byte[8];
        System.arraycopy(source, start, this.header, 0, 8);
        this.children = Record.findChildRecords(source, start + 8, len - 8);
        for (Record child : this.children) {
            if (child instanceof l) {
                this.eqy = (l) child;
            } else if (child instanceof Environment) {
                this.eqz = (Environment) child;
            } else if (child instanceof az) {
                this.eqA = (az) child;
            } else if (child instanceof z) {
                this.eqB = (z) child;
            }
        }
    }

    @Override
    public long getRecordType() {
        return RecordTypes.Document.typeID;
    }

    public l aLY() {
        return this.eqy;
    }

    public Environment aLZ() {
        return this.eqz;
    }

    public az aMa() {
        return this.eqA;
    }

    public z aMb() {
        return this.eqB;
    }

    public void a(z objects) {
        this.eqB = objects;
    }

    private bu slideList(int instance) {
        for (Record child : this.children) {
            if (child instanceof bu && ((bu) child).getInstance() == instance) {
                return (bu) child;
            }
        }
        return null;
    }

    /**
     * The master list, or null.
     */
    public bu aMc() {
        return slideList(1);
    }

    /**
     * The slide list, or null.
     */
    public bu aMd() {
        return slideList(0);
    }

    /**
     * The slide list, created when the document has none.
     */
    public bu aMe() {
        bu slides = aMd();
        if (slides == null) {
            slides = new bu();
            slides.zV(0);
            a(slides);
        }
        return slides;
    }

    /**
     * The notes list, or null.
     */
    public bu aMf() {
        return slideList(2);
    }

    /**
     * Adds a slide list after the last one, or after the drawing group when there is none.
     */
    public void a(bu list) {
        Record after = this.eqA != null ? this.eqA : this.eqy;
        for (Record child : this.children) {
            if (child instanceof bu) {
                after = child;
            }
        }
        addChildAfter(list, after);
    }

    @Override
    public void writeOut(java.io.OutputStream out) throws java.io.IOException {
        writeOut(this.header[0], this.header[1], getRecordType(), this.children, out);
    }
}
