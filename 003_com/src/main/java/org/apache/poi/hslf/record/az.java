package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.util.LittleEndian;

/**
 * The drawing group of the document: the drawing group record with the shape id clusters and the
 * picture store, whose entries point into the pictures stream.
 */
public class az extends RecordAtom {

    private byte[] header;
    private org.apache.poi.a.k eqo;

    protected az(byte[] source, int start, int len) {
        this.header = new byte[8];
        System.arraycopy(source, start, this.header, 0, 8);
        org.apache.poi.a.a factory = new org.apache.poi.a.a();
        this.eqo = new org.apache.poi.a.k();
        if (len > 16) {
            this.eqo.a(source, start + 8, factory);
        }
        if (this.eqo.getRecordId() == 0) {
            this.eqo.X((short) -4096);
        }
    }

    @Override
    public long getRecordType() {
        return RecordTypes.PPDrawingGroup.typeID;
    }

    @Override
    public boolean isAnAtom() {
        return false;
    }

    public org.apache.poi.a.k aMY() {
        return this.eqo;
    }

    public org.apache.poi.a.m aNb() {
        org.apache.poi.a.m dgg = this.eqo.getChildById((short) -4090);
        if (dgg == null) {
            dgg = new org.apache.poi.a.m();
            this.eqo.a(dgg, 0);
        }
        return dgg;
    }

    /**
     * The picture store, created empty when the document has none.
     */
    public org.apache.poi.a.k aNe() {
        org.apache.poi.a.k store = this.eqo.getChildById((short) -4095);
        if (store == null) {
            store = new org.apache.poi.a.k();
            store.X((short) -4095);
            this.eqo.a(store, 1);
        }
        return store;
    }

    /**
     * The number of entries in the picture store.
     */
    public int getNumberOfEntries() {
        org.apache.poi.a.k store = this.eqo.getChildById((short) -4095);
        return store == null ? 0 : store.getChildren().size();
    }

    public org.apache.poi.a.c zK(int index) {
        return (org.apache.poi.a.c) aNe().getChildren().get(index);
    }

    /**
     * Empties the picture store; it is filled again from the pictures when the document is saved.
     */
    public void aNd() {
        org.apache.poi.a.k store = aNe();
        store.getChildren().clear();
        store.W((short) 0x000F);
    }

    @Override
    public void writeOut(OutputStream out) throws IOException {
        byte[] body = this.eqo.aGA();
        LittleEndian.r(this.header, 4, body.length);
        out.write(this.header);
        out.write(body);
    }

    @Override
    public int getSize() {
        return 8 + this.eqo.getRecordSize();
    }
}
