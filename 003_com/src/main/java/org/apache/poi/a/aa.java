/*
 * Holds a simple shape property whose 32-bit value sits in its own 6-byte table entry, beside the
 * id. It adds nothing to the complex data written after the table.
 */
package org.apache.poi.a;

import org.apache.poi.util.LittleEndian;

/**
 * A property whose 32-bit value sits in the property table.
 */
public class aa extends s {

    protected int efd;

    public aa(short id, int value) {
        super(id);
        this.efd = value;
    }

    public aa(short propertyNumber, boolean isComplex, boolean isBlipId, int value) {
        super(propertyNumber, isComplex, isBlipId);
        this.efd = value;
    }

    public int aHr() {
        return this.efd;
    }

    public void setValue(int value) {
        this.efd = value;
    }

    /**
     * The entry is the 2-byte id followed by the value at pos + 2, six bytes in all.
     */
    @Override
    public int d(byte[] data, int pos) {
        LittleEndian.a(data, pos, aHm());
        LittleEndian.r(data, pos + 2, this.efd);
        return 6;
    }

    /**
     * A simple property has no bytes after the table, so nothing is written and 0 is returned.
     */
    @Override
    public int e(byte[] data, int pos) {
        return 0;
    }

    public String toString() {
        return super.toString() + ", value: 0x" + Integer.toHexString(this.efd);
    }
}
