// Stand-in for the PDF engine SDK's document location: page index plus the position within the page.
package com.fenlerel.msrmsdk;

/**
 * The integer part is the page index, the fraction the place on that page; 3.5 is halfway through
 * the text of page 3.
 */
public class Location {
    private final double value;

    public Location(double value) {
        this.value = value;
    }

    public double asDouble() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Location && ((Location) o).value == value;
    }

    @Override
    public int hashCode() {
        long bits = Double.doubleToLongBits(value);
        return (int) (bits ^ (bits >>> 32));
    }

    @Override
    public String toString() {
        return Double.toString(value);
    }
}
