/*
 * Holds a child anchor as four ints, which the setters name left, top, right and bottom. They sit
 * in a 16-byte body at offsets 8 to 20 after the 8-byte header, for a record size of 24.
 */
package org.apache.poi.a;

import org.apache.poi.util.LittleEndian;

/**
 * The child anchor (id -4081): the bounds of a shape inside its group, as four ints.
 */
public class g extends w {

    private int eeR;
    private int eeS;
    private int eeT;
    private int eeU;

    public g() {
        super((short) -4081);
    }

    /**
     * Reads only the first 16 body bytes but returns 8 plus the length from m, so a longer body is
     * skipped rather than parsed as further records.
     */
    @Override
    public int a(byte[] data, int offset, a factory) {
        int length = m(data, offset);
        this.eeR = LittleEndian.Q(data, offset + 8);
        this.eeS = LittleEndian.Q(data, offset + 12);
        this.eeT = LittleEndian.Q(data, offset + 16);
        this.eeU = LittleEndian.Q(data, offset + 20);
        return 8 + length;
    }

    /**
     * Always writes a 16-byte body in the read order. A record read with a longer body therefore
     * comes out as 24 bytes.
     */
    @Override
    public int b(int offset, byte[] data) {
        a(data, offset, 16);
        LittleEndian.r(data, offset + 8, this.eeR);
        LittleEndian.r(data, offset + 12, this.eeS);
        LittleEndian.r(data, offset + 16, this.eeT);
        LittleEndian.r(data, offset + 20, this.eeU);
        return 24;
    }

    @Override
    public int getRecordSize() {
        return 24;
    }

    public int aGI() {
        return this.eeR;
    }

    public int aGJ() {
        return this.eeS;
    }

    public int aGK() {
        return this.eeT;
    }

    public int aGL() {
        return this.eeU;
    }

    public void xT(int left) {
        this.eeR = left;
    }

    public void xU(int top) {
        this.eeS = top;
    }

    public void xV(int right) {
        this.eeT = right;
    }

    public void xW(int bottom) {
        this.eeU = bottom;
    }
}
