/*
 * Holds a group's coordinate space as four ints in a 16-byte body after the 8-byte header, for a
 * record size of 24. The constructor sets id -4087 and passes 0x0001 to W.
 */
package org.apache.poi.a;

import org.apache.poi.util.LittleEndian;

/**
 * The group record (id -4087): the coordinate space of a group's children.
 */
public class ac extends w {

    private int efi;
    private int efj;
    private int efk;
    private int efl;

    public ac() {
        super((short) -4087);
        W((short) 0x0001);
    }

    /**
     * Only the first 16 body bytes are read, but the result is 8 plus the length from m, so a
     * longer body is skipped over.
     */
    @Override
    public int a(byte[] data, int offset, a factory) {
        int length = m(data, offset);
        this.efi = LittleEndian.Q(data, offset + 8);
        this.efj = LittleEndian.Q(data, offset + 12);
        this.efk = LittleEndian.Q(data, offset + 16);
        this.efl = LittleEndian.Q(data, offset + 20);
        return 8 + length;
    }

    /**
     * Writes the ints at offsets 8, 12, 16 and 20 in the order they are read. It always returns
     * 24, so a record read with a longer body shrinks when written.
     */
    @Override
    public int b(int offset, byte[] data) {
        a(data, offset, 16);
        LittleEndian.r(data, offset + 8, this.efi);
        LittleEndian.r(data, offset + 12, this.efj);
        LittleEndian.r(data, offset + 16, this.efk);
        LittleEndian.r(data, offset + 20, this.efl);
        return 24;
    }

    @Override
    public int getRecordSize() {
        return 24;
    }

    public int aHt() {
        return this.efi;
    }

    public int aHu() {
        return this.efj;
    }

    public int aHv() {
        return this.efk;
    }

    public int aHw() {
        return this.efl;
    }

    public void yf(int x1) {
        this.efi = x1;
    }

    public void yg(int y1) {
        this.efj = y1;
    }

    public void yh(int x2) {
        this.efk = x2;
    }

    public void yi(int y2) {
        this.efl = y2;
    }
}
