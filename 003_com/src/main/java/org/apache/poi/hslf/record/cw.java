/*
 * Holds the 32-byte body of a time-motion behavior atom: a flag word at offset 0, three points at
 * offsets 4, 12 and 20, and a value at 28. Parsing reads each point, and the value at 28, only
 * when its flag is set. Ao and a convert between a point and two consecutive floats. Setters b, c,
 * d, Ap and fn write the field, the bytes and the flag together, so the body always matches the
 * fields they set.
 */
package org.apache.poi.hslf.record;

import org.apache.poi.util.LittleEndian;

public class cw extends RawAtom {

    private boolean enw;
    private boolean enx;
    private boolean eny;
    private boolean epg;
    private boolean epf;
    private boolean eph;
    private boolean epi;
    private com.fenlerel.util.Pair2<Float, Float> epb;
    private com.fenlerel.util.Pair2<Float, Float> epc;
    private com.fenlerel.util.Pair2<Float, Float> epd;
    private int epe;

    public cw() {
        super();
        this.header = this.createAtomHeader(0, 0, (int) this.getRecordType(), 32);
        this._data = new byte[32];
    }

    protected cw(byte[] source, int start, int length) {
        super(source, start, length);
        this.enw = this.getFlag(this._data, 0, 0);
        this.enx = this.getFlag(this._data, 0, 1);
        this.eny = this.getFlag(this._data, 0, 2);
        this.epg = this.getFlag(this._data, 0, 3);
        this.epf = this.getFlag(this._data, 0, 4);
        this.eph = this.getFlag(this._data, 0, 6);
        this.epi = this.getFlag(this._data, 0, 7);
        // If both flag 0 and flag 2 are set, epb stays null and aPb returns null, while the to
        // point from offset 20 is still read.
        if(this.enw && !this.eny) {
            this.epb = this.Ao(4);
        }
        if(this.enx) {
            this.epc = this.Ao(12);
        }
        if(this.eny) {
            this.epd = this.Ao(20);
        }

        if(this.epg) {
            this.epe = LittleEndian.Q(this._data, 28);
        }
        else {
            // Without flag 3, epe defaults to 2 rather than the 0 in the bytes; a fresh atom from
            // the no-arg constructor keeps epe at 0 until Ap is called.
            this.epe = 2;
        }
    }

    // a point is stored as two consecutive floats
    private com.fenlerel.util.Pair2<Float, Float> Ao(int offset) {
        return new com.fenlerel.util.Pair2<>(Float.valueOf(LittleEndian.T(this._data, offset)), Float.valueOf(LittleEndian.T(this._data, offset + 4)));
    }

    /**
     * Writes the point's first and second values at offset and offset + 4; a null point or a null
     * component fails with a NullPointerException when it is unboxed.
     */
    private void a(int offset, com.fenlerel.util.Pair2<Float, Float> point) {
        LittleEndian.a(this._data, offset, point.first.floatValue());
        LittleEndian.a(this._data, offset + 4, point.second.floatValue());
    }

    public void Ap(int mode) {
        this.epe = mode;
        this.epg = true;
        LittleEndian.r(this._data, 28, this.epe);
        this.setFlag(this._data, 0, 3, this.epg);
    }

    @Override
    public long getRecordType() {
        return RecordTypes.TimeMotionBehaviorAtom.typeID;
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

    public boolean aPa() {
        return this.epf;
    }

    public com.fenlerel.util.Pair2<Float, Float> aPb() {
        return this.epb;
    }

    public com.fenlerel.util.Pair2<Float, Float> aPc() {
        return this.epc;
    }

    public com.fenlerel.util.Pair2<Float, Float> aPd() {
        return this.epd;
    }

    public int aPe() {
        return this.epe;
    }

    public boolean aPf() {
        return this.epg;
    }

    public void b(com.fenlerel.util.Pair2<Float, Float> point) {
        this.epb = point;
        this.enw = true;
        this.a(4, point);
        this.setFlag(this._data, 0, 0, this.enw);
    }

    public void c(com.fenlerel.util.Pair2<Float, Float> point) {
        this.epc = point;
        this.enx = true;
        this.a(12, point);
        this.setFlag(this._data, 0, 1, this.enx);
    }

    public void d(com.fenlerel.util.Pair2<Float, Float> point) {
        this.epd = point;
        this.eny = true;
        this.a(20, point);
        this.setFlag(this._data, 0, 2, this.eny);
    }

    public void fn(boolean enabled) {
        this.epf = enabled;
        this.setFlag(this._data, 0, 4, this.epf);
    }
}
