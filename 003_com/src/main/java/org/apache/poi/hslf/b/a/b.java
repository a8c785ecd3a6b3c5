package org.apache.poi.hslf.b.a;

/**
 * Bitmask Properties repesent a single int, where each
 * of the bits that are set has a reasonably well defined
 * meaning.
 */

public class b extends f implements Cloneable {
    private String eZT[];
    private int eZU[];
    private boolean eZV[];

    public b(int size, int mask, String name, String[] _names) {
        super(size, mask, "bitmask");
        eZT = _names;
        this.eZY = name;
        eZU = new int[eZT.length];
        eZV = new boolean[eZT.length];

        for (int i = 0; i < eZU.length; i++) {
            eZU[i] = 1 << (i);
        }

    }

    @Override
    public void setValue(int toSet) {
        eZZ = toSet;
        for (int i = 0; i < eZV.length; i++) {
            eZV[i] = false;
            if ((eZZ & eZU[i]) != 0) {
                eZV[i] = true;
            }
        }
    }

    /**
     * Is the bit in question set?
     */
    public boolean Ev(int bit) {
        return eZV[bit];
    }

    /**
     * Set a particular bit
     */
    public void k(boolean set, int bit) {
        if (eZV[bit] != set) {
            if (set) {
                eZZ += eZU[bit];
            } else {
                eZZ -= eZU[bit];
            }
            eZV[bit] = set;
        }
    }

    @Override
    public Object clone() {
        b r = (b) super.clone();
        r.eZV = new boolean[eZV.length];
        return r;
    }
}
