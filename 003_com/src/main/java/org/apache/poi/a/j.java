package org.apache.poi.a;

import org.apache.poi.util.LittleEndian;

/**
 * A property whose value is a block of bytes stored after the property table; the table entry
 * holds its length.
 */
public class j extends s {

    protected byte[] eeO;

    public j(short id, byte[] complexData) {
        super(id);
        this.eeO = complexData == null ? new byte[0] : complexData;
    }

    public j(short propertyNumber, boolean isBlipId, byte[] complexData) {
        super(propertyNumber, true, isBlipId);
        this.eeO = complexData == null ? new byte[0] : complexData;
    }

    public byte[] aGF() {
        return this.eeO;
    }

    public void P(byte[] complexData) {
        this.eeO = complexData == null ? new byte[0] : complexData;
    }

    /**
     * Sets the complex data from the bytes at offset, taking as many as the data already holds.
     */
    public int n(byte[] data, int offset) {
        int length = Math.min(this.eeO.length, data.length - offset);
        System.arraycopy(data, offset, this.eeO, 0, Math.max(0, length));
        return this.eeO.length;
    }

    @Override
    public int getPropertySize() {
        return 6 + this.eeO.length;
    }

    @Override
    public int d(byte[] data, int pos) {
        LittleEndian.a(data, pos, aHm());
        LittleEndian.r(data, pos + 2, this.eeO.length);
        return 6;
    }

    @Override
    public int e(byte[] data, int pos) {
        System.arraycopy(this.eeO, 0, data, pos, this.eeO.length);
        return this.eeO.length;
    }
}
