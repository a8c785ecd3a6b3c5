/*
 * Holds the 20-byte body of a time-rotation behavior atom: flags in the first word, float fields
 * filled from offsets 4, 8 and 12, and a value at 16 read into eqB. Parsing reads each value only
 * when its flag is set. The setters bh, bi and bj write the field, the bytes and the flag
 * together. No setter touches the offset-16 value or flag 3.
 */
package org.apache.poi.hslf.record;

import org.apache.poi.util.LittleEndian;

public class cz extends RawAtom {

    private float eqA;
    private boolean enw;
    private boolean enx;
    private boolean eny;
    private float eqy;
    private float eqz;
    private int eqB;

    public cz() {
        super();
        this.header = this.createAtomHeader(0, 0, (int) this.getRecordType(), 20);
        this._data = new byte[20];
        // A fresh atom starts with 360 in both eqA and the bytes at offset 12 while flag 2 stays
        // clear, matching the 360 the parser substitutes when that flag is missing.
        this.eqA = 360f;
        LittleEndian.a(this._data, 12, this.eqA);
    }

    protected cz(byte[] source, int start, int length) {
        super(source, start, length);
        this.enw = this.getFlag(this._data, 0, 0);
        this.enx = this.getFlag(this._data, 0, 1);
        this.eny = this.getFlag(this._data, 0, 2);
        boolean hasRotationMode = this.getFlag(this._data, 0, 3);
        // The offset-4 value is ignored whenever the offset-12 flag is set, so after RecordAtom a reparse
        // loses what bh stored.
        if(this.enw && !this.eny) {
            this.eqy = LittleEndian.T(this._data, 4);
        }

        if(this.enx) {
            this.eqz = LittleEndian.T(this._data, 8);
        }

        if(this.eny) {
            this.eqA = LittleEndian.T(this._data, 12);
        }
        else {
            this.eqA = 360f;
        }

        // Without flag 3, eqB stays 0, and since no setter raises that flag, only a parsed atom
        // can carry a value here.
        if(hasRotationMode) {
            this.eqB = LittleEndian.Q(this._data, 16);
        }
    }

    @Override
    public long getRecordType() {
        return RecordTypes.TimeRotationBehaviorAtom.typeID;
    }

    public boolean isBySet() {
        return this.enw;
    }

    public boolean isFromSet() {
        return this.enx;
    }

    public boolean isToSet() {
        return this.eny;
    }

    public float aPC() {
        return this.eqy;
    }

    public float aPD() {
        return this.eqz;
    }

    public float aPE() {
        return this.eqA;
    }

    public int aPF() {
        return this.eqB;
    }

    public void bh(float from) {
        this.eqy = from;
        this.enw = true;
        LittleEndian.a(this._data, 4, this.eqy);
        this.setFlag(this._data, 0, 0, this.enw);
    }

    public void bi(float to) {
        this.eqz = to;
        this.enx = true;
        LittleEndian.a(this._data, 8, this.eqz);
        this.setFlag(this._data, 0, 1, this.enx);
    }

    public void bj(float angle) {
        this.eqA = angle;
        this.eny = true;
        LittleEndian.a(this._data, 12, this.eqA);
        this.setFlag(this._data, 0, 2, this.eny);
    }
}
