package org.apache.poi.hslf.b.a;

import java.io.OutputStream;

import org.apache.poi.hslf.record.StyleTextPropAtom;
import org.apache.poi.util.LittleEndian;

/**
 * A Single Property from the Style Property Lists.
 */

public class f implements Cloneable {
    private int eZX;
    protected int faa;
    protected int eZZ;
    protected String eZY;

    public f(int size, int mask, String name) {
        this.eZX = size;
        this.faa = mask;
        this.eZY = name;

        // Default the value to something safe
        eZZ = 0;
    }

    public String getName() {
        return eZY;
    }

    public int getSize() {
        return eZX;
    }

    public int getMask() {
        return faa;
    }

    /**
     * Get the value of this property.
     */
    public int getValue() {
        return eZZ;
    }

    /**
     * Set this property to a given value.
     */
    public void setValue(int toSet) {
        eZZ = toSet;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // this shouldn't happen, since we are Cloneable
            throw new InternalError(e.getMessage());
        }
    }

    /**
     * Read this property. Will be from the given offset, given
     *  the set size of this property set, and its type.
     * @return The number of bytes consumed
     */
    public int e(byte[] buffer, int offset) {
        if (eZX == 2) {
            setValue((int) LittleEndian.O(buffer, offset));
        } else if (eZX == 4) {
            setValue(LittleEndian.Q(buffer, offset));
        } else {
            assert (false);
            return 0;
        }
        return eZX;
    }

    /**
     * Write this property out to to the given OutputStream,
     * in the way that Powerpoint expects.
     */
    public void write(OutputStream oStream) {
        int s = getSize();
        if (s == 2) {
            StyleTextPropAtom.a((short) getValue(), oStream);
        } else if (s == 4) {
            StyleTextPropAtom.a(getValue(), oStream);
        } else
            assert (s == 0);
    }
}
