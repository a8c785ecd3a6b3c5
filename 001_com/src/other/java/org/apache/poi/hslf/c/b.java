package org.apache.poi.hslf.c;

/**
 * Represents a three-state value.
 */
public final class b {

    /**
     * Value is 'true'
     */
    public static final b fii = new b();

    /**
     * Value is 'false'
     */
    public static final b fij = new b();

    /**
     * Value is neither 'true' nor 'false'.
     */
    public static final b fik = new b();

    /**
     * Returns whether this object represents value 'true'.
     *
     * @return {@code true}, if this object represents value 'true'.
     */
    public boolean bwK() {
        return this == fii;
    }

    public static b gB(boolean b) {
        return b ? fii : fij;
    }

    /**
     * Returns whether this object represents value 'true' or 'false'.
     *
     * @return {@code true}, if this object represents either value 'true' or 'false'.
     */
    public boolean bwL() {
        return this != fik;
    }

    private b() {
        ;
    }

    @Override
    public String toString() {
        return this == fii ? "TRUE" : this == fij ? "FALSE" :
                this == fik ? "UNSET" : "UNKNOWN";
    }

}
