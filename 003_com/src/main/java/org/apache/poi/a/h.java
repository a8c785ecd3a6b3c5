/*
 * Holds a client anchor as four shorts. The read remembers whether the body was the 16-byte form
 * with int fields or the shorter form with short fields. Writing and getRecordSize follow that
 * choice, giving 24 or 16 bytes, so a record is written back in the form it was read.
 */
package org.apache.poi.a;

import org.apache.poi.util.LittleEndian;

/**
 * The client anchor (id -4080): the bounds of a top-level shape in master units, stored as the
 * shorts top, left, right, bottom. The 16-byte form stores the same four values as ints.
 */
public class h extends w {

    private short eeV;
    private short eeW;
    private short eeX;
    private short eeY;
    /**
     * True when the read body length was at least 16. A record made by the constructor starts
     * false and is written in the 8-byte form.
     */
    private boolean eeZ;

    public h() {
        super((short) -4080);
    }

    @Override
    public int a(byte[] data, int offset, a factory) {
        int length = m(data, offset);
        int pos = offset + 8;
        this.eeZ = length >= 16;
        if (this.eeZ) {
            // The ints are cut to shorts, so a stored 40000 comes back as 40000 - 65536 = -25536.
            this.eeV = (short) LittleEndian.Q(data, pos);
            this.eeW = (short) LittleEndian.Q(data, pos + 4);
            this.eeX = (short) LittleEndian.Q(data, pos + 8);
            this.eeY = (short) LittleEndian.Q(data, pos + 12);
        } else if (length >= 8) {
            // A body of 8 to 15 bytes uses the short form. One shorter than 8 reads nothing and
            // leaves the fields as they were.
            this.eeV = LittleEndian.O(data, pos);
            this.eeW = LittleEndian.O(data, pos + 2);
            this.eeX = LittleEndian.O(data, pos + 4);
            this.eeY = LittleEndian.O(data, pos + 6);
        }
        return 8 + length;
    }

    @Override
    public int b(int offset, byte[] data) {
        int pos = offset + 8;
        if (this.eeZ) {
            a(data, offset, 16);
            // In the long form, the shorts go back out at 4-byte steps, in the same order as read.
            LittleEndian.r(data, pos, this.eeV);
            LittleEndian.r(data, pos + 4, this.eeW);
            LittleEndian.r(data, pos + 8, this.eeX);
            LittleEndian.r(data, pos + 12, this.eeY);
            return 24;
        }
        // The short form writes four shorts at 2-byte steps after the header, 16 bytes in all.
        a(data, offset, 8);
        LittleEndian.a(data, pos, this.eeV);
        LittleEndian.a(data, pos + 2, this.eeW);
        LittleEndian.a(data, pos + 4, this.eeX);
        LittleEndian.a(data, pos + 6, this.eeY);
        return 16;
    }

    @Override
    public int getRecordSize() {
        return this.eeZ ? 24 : 16;
    }

    public short aGM() {
        return this.eeV;
    }

    public short aGN() {
        return this.eeW;
    }

    public short aGO() {
        return this.eeX;
    }

    public short aGP() {
        return this.eeY;
    }

    public void H(short top) {
        this.eeV = top;
    }

    public void I(short left) {
        this.eeW = left;
    }

    public void J(short right) {
        this.eeX = right;
    }

    public void K(short bottom) {
        this.eeY = bottom;
    }
}
