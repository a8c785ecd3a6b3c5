package org.apache.poi.a;

import org.apache.poi.util.LittleEndian;

/**
 * The drawing record (id -4088) of one slide: the number of shapes and the last shape id used.
 * The instance holds the drawing id.
 */
public class l extends w {

    private int efw;
    private int efx;

    public l() {
        super((short) -4088);
    }

    @Override
    public int a(byte[] data, int offset, a factory) {
        int length = m(data, offset);
        this.efw = LittleEndian.Q(data, offset + 8);
        this.efx = LittleEndian.Q(data, offset + 12);
        return 8 + length;
    }

    @Override
    public int b(int offset, byte[] data) {
        a(data, offset, 8);
        LittleEndian.r(data, offset + 8, this.efw);
        LittleEndian.r(data, offset + 12, this.efx);
        return 16;
    }

    @Override
    public int getRecordSize() {
        return 16;
    }

    public int aGU() {
        return this.efw;
    }

    public void xX(int numShapes) {
        this.efw = numShapes;
    }

    public int aGV() {
        return this.efx;
    }

    public void xY(int lastShapeId) {
        this.efx = lastShapeId;
    }

    public short aGW() {
        return afF();
    }
}
