/*
 * Holds the fixed 8-byte body of a time-effect behavior atom and keeps its flag word and value
 * field in step with typed fields. Parsing reads four flags from the first word and fills eoM from
 * offset 4 only when flag 0 is set. Al, fl and fm each change the field, the bytes and the
 * matching flag together, so the stored bytes never lag the fields. Flag 3 (eoQ) has no setter, so
 * only a parsed atom can have it set.
 */
package org.apache.poi.hslf.record;

import org.apache.poi.util.LittleEndian;

public class cs extends RawAtom {

    private boolean eoN;
    private boolean eoO;
    private boolean eoP;
    private boolean eoQ;
    private int eoM;

    public cs() {
        super();
        // The no-arg constructor starts with all eight bytes zero, so every flag is clear and aOL
        // returns 0 until Al is called.
        this.header = this.createAtomHeader(0, 0, (int) this.getRecordType(), 0x8);
        this._data = new byte[0x8];
    }

    protected cs(byte[] source, int start, int length) {
        super(source, start, length);
        // the low bits of the first word mark which optional parts are present
        this.eoN = this.getFlag(this._data, 0, 0);
        this.eoO = this.getFlag(this._data, 0, 1);
        this.eoP = this.getFlag(this._data, 0, 2);
        this.eoQ = this.getFlag(this._data, 0, 3);
        if(this.eoN) {
            this.eoM = LittleEndian.Q(this._data, 4);
        }
    }

    public void Al(int value) {
        this.eoM = value;
        this.eoN = true;
        LittleEndian.r(this._data, 4, this.eoM);
        this.setFlag(this._data, 0, 0, this.eoN);
    }

    @Override
    public long getRecordType() {
        return org.apache.poi.hslf.record.RecordTypes.TimeEffectBehaviorAtom.typeID;
    }

    public int aOL() {
        return this.eoM;
    }

    public boolean aOM() {
        return this.eoO;
    }

    public boolean aON() {
        return this.eoP;
    }

    public boolean aOO() {
        return this.eoN;
    }

    public boolean aOP() {
        return this.eoQ;
    }

    public void fl(boolean enabled) {
        this.eoO = enabled;
        this.setFlag(this._data, 0, 1, this.eoO);
    }

    public void fm(boolean enabled) {
        this.eoP = enabled;
        this.setFlag(this._data, 0, 2, this.eoP);
    }
}
