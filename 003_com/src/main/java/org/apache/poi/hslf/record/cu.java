/*
 * Models the time-iterate-data atom: an 8-byte header in eka plus a 20-byte body whose word at
 * offset 16 holds four presence flags. The creating constructor writes type and direction and
 * raises their flags. The parsing constructor copies header and body, then reads each value only
 * when its flag is set. Am, An and bg change the field, the body bytes and the flag together.
 * writeOut emits eka then _data unchanged, so getSize equals header plus body length.
 */
package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.util.LittleEndian;

public class cu extends RecordAtom {

    private int _type;
    private int bnM;
    private boolean eoW;
    private boolean eoX;
    private byte[] eka;
    private byte[] _data;
    private boolean eoY;
    private boolean eoZ;
    private int eoV;
    private long eoT;
    private float eoU;

    public cu(int type, int direction) {
        super();
        this._type = type;
        this.bnM = direction;
        this.eoW = true;
        this.eoX = true;
        this.eka = this.createAtomHeader(0, 0, (int) this.getRecordType(), 0x14);
        this._data = new byte[0x14];
        LittleEndian.r(this._data, 4, this._type);
        LittleEndian.r(this._data, 8, this.bnM);
        this.setFlag(this._data, 16, 0, this.eoW);
        this.setFlag(this._data, 16, 1, this.eoX);
    }

    /**
     * length counts the 8 header bytes, so the body gets length - 8 bytes; a length under 8 gives
     * a negative array size and the constructor throws.
     */
    protected cu(byte[] source, int start, int length) {
        super();
        this.eka = new byte[8];
        System.arraycopy(source, start, this.eka, 0, 8);
        this._data = new byte[length - 8];
        System.arraycopy(source, start + 8, this._data, 0, length - 8);
        this.eoW = this.getFlag(this._data, 16, 0);
        this.eoX = this.getFlag(this._data, 16, 1);
        this.eoY = this.getFlag(this._data, 16, 2);
        this.eoZ = this.getFlag(this._data, 16, 3);
        if(this.eoZ) {
            this.eoV = LittleEndian.Q(this._data, 12);
        }

        // offset 0 holds either the interval in seconds or the percentage times 100
        if(this.eoY) {
            // eoV is still 0 when flag 3 was clear, so an atom without an interval type takes the
            // time branch; a stored 1.5 gives eoT 1500, while in the other branch a stored 5000
            // gives 50.
            if(this.eoV == 0) {
                this.eoT = ((long) (LittleEndian.af(this._data) * 1000));
            }
            else {
                this.eoU = LittleEndian.af(this._data) / 100;
            }
        }

        if(this.eoX) {
            this._type = LittleEndian.Q(this._data, 4);
        }

        if(this.eoW) {
            this.bnM = LittleEndian.Q(this._data, 8);
        }
        else {
            // With the direction flag clear, direction falls back to 1 rather than the 0 left in
            // the bytes.
            this.bnM = 1;
        }
    }

    /**
     * Am takes milliseconds and stores seconds, so 2500 is written as 2.5 at offset 0; the parsing
     * constructor turns it back into 2500 only while eoV is 0.
     */
    public void Am(int interval) {
        this.eoT = interval;
        this.eoY = true;
        LittleEndian.a(this._data, this.eoT / 1000f);
        this.setFlag(this._data, 16, 2, this.eoY);
    }

    public void An(int intervalType) {
        this.eoV = intervalType;
        this.eoZ = true;
        LittleEndian.r(this._data, 12, this.eoV);
        this.setFlag(this._data, 16, 3, this.eoZ);
    }

    @Override
    public long getRecordType() {
        return RecordTypes.TimeIterateDataAtom.typeID;
    }

    public long aOT() {
        return this.eoT;
    }

    public float aOU() {
        return this.eoU;
    }

    public int aOV() {
        return this.eoV;
    }

    /**
     * bg writes to the same offset 0 as Am and raises the same flag 2, so the two setters
     * overwrite each other and the last call wins.
     */
    public void bg(float percentage) {
        this.eoU = percentage;
        this.eoY = true;
        LittleEndian.a(this._data, this.eoU * 100f);
        this.setFlag(this._data, 16, 2, this.eoY);
    }

    @Override
    public int getSize() {
        return this.eka.length + this._data.length;
    }

    public int getType() {
        return this._type;
    }

    @Override
    public void writeOut(OutputStream out) throws IOException {
        out.write(this.eka);
        out.write(this._data);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("_interval=" + this.eoT + ", _percentage=" + this.eoU + ", _intervalType=" + this.eoV + ", _type=" + this._type);
        builder.append(", _direction=" + this.bnM);
        builder.append(", fDir=" + this.eoW);
        builder.append(", fType=" + this.eoX);
        builder.append(", fInterval=" + this.eoY);
        builder.append(", fIntervalType=" + this.eoZ);
        builder.append('\n');
        return builder.toString();
    }
}
