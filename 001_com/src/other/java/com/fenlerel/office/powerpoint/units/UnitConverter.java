package com.fenlerel.office.powerpoint.units;

import android.graphics.RectF;

/**
 * {@code UnitConverter} provides a collection of utility methods for conversions between coordinate systems.
 */
public class UnitConverter {

    /**
     * Converts a value in units of 1/576 inch to points (1/72 inch).
     *
     * @param v
     *            the value in 1/576 inch
     * @return converted value
     */
    static public int toPoints(int v) {
        // Multiplies before dividing so integer division truncates only once: 1152 units give 144
        // points, and 100 give 12 (12.5 truncated). Inputs above about 29.8 million overflow int.
        return (v * 72) / 576;
    }

    /**
     * Converts a value in units of 1/576 inch to points (1/72 inch).
     *
     * @param v
     *            the value in 1/576 inch
     * @return converted value
     */
    static public float toPointsFloat(float v) {
        return (72.0f * v) / 576.0f;
    }

    /**
     * Converts a value in points (1/72 inch) to units of 1/576 inch.
     *
     * @param v
     *            the value in points
     * @return converted value
     */
    static public int fromPoints(int v) {
        return (v * 576) / 72;
    }

    /**
     * Converts all four edges in place, so the rectangle passed in is modified.
     */
    static public void scaleRectToPoints(RectF r) {
        r.set(toPointsFloat(r.left), toPointsFloat(r.top), toPointsFloat(r.right), toPointsFloat(r.bottom));
    }
}
