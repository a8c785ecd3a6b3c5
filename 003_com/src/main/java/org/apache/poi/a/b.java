package org.apache.poi.a;

import org.apache.poi.util.LittleEndian;

/**
 * An array property: a 6-byte head (number of elements, number in memory, element size) followed
 * by the elements.
 */
public class b extends j {

    private static final int HEAD = 6;

    public b(short id, boolean isBlipId, byte[] complexData) {
        super((short) (id & 0x3FFF), isBlipId, complexData == null || complexData.length == 0 ? new byte[HEAD] : complexData);
    }

    public int aGE() {
        return this.eeO.length < 2 ? 0 : LittleEndian.P(this.eeO, 0);
    }

    public void xO(int count) {
        int expected = HEAD + count * G(aGG());
        byte[] data = new byte[expected];
        System.arraycopy(this.eeO, 0, data, 0, Math.min(this.eeO.length, expected));
        this.eeO = data;
        LittleEndian.E(this.eeO, 0, count);
    }

    public void xP(int count) {
        LittleEndian.E(this.eeO, 2, count);
    }

    public short aGG() {
        return this.eeO.length < 6 ? 0 : LittleEndian.O(this.eeO, 4);
    }

    public void xQ(int size) {
        LittleEndian.E(this.eeO, 4, size);
        // the element storage follows the new size
        xO(aGE());
    }

    /**
     * Copies element index into element, which must hold G(aGG()) bytes.
     */
    public void h(int index, byte[] element) {
        int size = G(aGG());
        System.arraycopy(this.eeO, HEAD + index * size, element, 0, size);
    }

    public void i(int index, byte[] element) {
        int size = G(aGG());
        System.arraycopy(element, 0, this.eeO, HEAD + index * size, size);
    }

    /**
     * The byte size of one element. A negative stored size gives the size in 4-bit units, so
     * 0xFFF0 (-16) means 4 bytes.
     */
    public static int G(int storedSize) {
        if (storedSize < 0) {
            return (-storedSize) >> 2;
        }
        return storedSize;
    }
}
