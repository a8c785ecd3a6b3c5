package org.apache.poi.a;

/**
 * A shape property. The id holds the property number in its low 14 bits, bit 0x4000 for a picture
 * id and bit 0x8000 for a value kept in the complex data after the property table.
 */
public abstract class s {

    private final short efc;

    protected s(short id) {
        this.efc = id;
    }

    protected s(short propertyNumber, boolean isComplex, boolean isBlipId) {
        this.efc = (short) (propertyNumber | (isComplex ? 0x8000 : 0) | (isBlipId ? 0x4000 : 0));
    }

    public short aHm() {
        return this.efc;
    }

    public short aHn() {
        return (short) (this.efc & 0x3FFF);
    }

    public boolean isComplex() {
        return (this.efc & 0x8000) != 0;
    }

    public boolean aHo() {
        return (this.efc & 0x4000) != 0;
    }

    /**
     * The size in the property table, always 6 bytes.
     */
    public int getPropertySize() {
        return 6;
    }

    /**
     * Writes the table entry at pos and returns the bytes written.
     */
    public abstract int d(byte[] data, int pos);

    /**
     * Writes the complex data at pos and returns the bytes written; simple properties write none.
     */
    public abstract int e(byte[] data, int pos);

    public String toString() {
        return "propNum: " + aHn() + ", complex: " + isComplex() + ", blipId: " + aHo();
    }
}
