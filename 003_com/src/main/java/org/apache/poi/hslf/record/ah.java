package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.util.LittleEndian;

/**
 * The extended bullet of a paragraph: a picture bullet (its index in the picture bullet list) or
 * an automatic numbering scheme with its start number and font.
 */
public class ah extends RecordAtom {

    private byte[] header;
    private int eqP = -1;
    private boolean eqQ;
    private int eqR;
    private int eqS = 1;
    private short eqT = -1;

    public ah() {
        this.header = createAtomHeader(0, 0, RecordTypes.StyleTextProp9Atom.typeID, 10);
    }

    protected ah(byte[] source, int start, int len) {
        this.header = new byte[8];
        System.arraycopy(source, start, this.header, 0, 8);
        if (len >= 18) {
            this.eqP = LittleEndian.O(source, start + 8);
            this.eqQ = LittleEndian.O(source, start + 10) != 0;
            this.eqR = LittleEndian.O(source, start + 12);
            this.eqS = LittleEndian.O(source, start + 14);
            this.eqT = LittleEndian.O(source, start + 16);
        }
    }

    @Override
    public long getRecordType() {
        return RecordTypes.StyleTextProp9Atom.typeID;
    }

    /**
     * The picture bullet index, or -1.
     */
    public int aMF() {
        return this.eqP;
    }

    public void zD(int pictureIndex) {
        this.eqP = pictureIndex;
    }

    public boolean aMG() {
        return this.eqQ;
    }

    /**
     * The numbering scheme (0 a., 1 A., 2 1), 3 1., 4 i., 5 I., ...).
     */
    public int aMH() {
        return this.eqR;
    }

    /**
     * Numbers the paragraphs with the scheme.
     */
    public void ai(int scheme) {
        this.eqR = scheme;
        this.eqQ = true;
    }

    public int ata() {
        return this.eqS;
    }

    public void zE(int startNumber) {
        this.eqS = startNumber;
    }

    public short getFontIndex() {
        return this.eqT;
    }

    public void aj(short fontIndex) {
        this.eqT = fontIndex;
    }

    @Override
    public void writeOut(OutputStream out) throws IOException {
        LittleEndian.r(this.header, 4, 10);
        out.write(this.header);
        Record.a((short) this.eqP, out);
        Record.a((short) (this.eqQ ? 1 : 0), out);
        Record.a((short) this.eqR, out);
        Record.a((short) this.eqS, out);
        Record.a(this.eqT, out);
    }
}
