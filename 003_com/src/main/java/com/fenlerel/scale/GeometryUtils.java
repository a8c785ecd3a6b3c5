package com.fenlerel.scale;

import android.graphics.Matrix;
import android.graphics.Point;
import android.util.FloatMath;

/**
 * Useful methods for calculations with geometry.
 */
public class GeometryUtils {
    private GeometryUtils() {}

    /**
     * Scales given size.
     * @param fullSize Size to scale.
     * @param scaleLog2 Base 2 logarithm of the divisor.
     * @return fullSize divided by 2 to the power of scaleLog2.
     */
    public static float sampleScale(int fullSize, int scaleLog2) {
        // Example: fullSize 1000 with scaleLog2 2 gives 250.0. scaleLog2 must lie in 0..30,
        // because 1 << 31 is negative and larger shifts wrap modulo 32.
        return (float) fullSize / (1 << scaleLog2);
    }

    /**
     * Forces value to be inside of the given interval.
     * @param value Value to clamp.
     * @param min Lower bound.
     * @param max Upper bound.
     * @return value limited to [min..max].
     */
    public static float clamp(float value, float min, float max) {
        // Fails for min == max when assertions are on. With them off, an inverted range returns
        // min for values below min.
        assert min < max;
        return value < min ? min : value > max ? max : value;
    }

    /**
     * Determines size of the rectangle after transformation with the given
     * matrix. The result is rounded up and is at least 1 in each dimension.
     * @param originalWidth
     * @param originalHeight
     * @param matrix
     * @param size Receives final width and height. If <code>matrix</code> is
     *        identity, original width and height are used.
     * @param tmp Temporary array for keeping coordinates.
     */
    public static void mapSize(float originalWidth, float originalHeight,
        Matrix matrix, Point size, float[] tmp) {
        if (!matrix.isIdentity()) {
            if (tmp == null) {
                tmp = new float[4];
            }
            // Maps the edge vectors (width, 0) and (0, height). mapVectors ignores translation, so
            // only scale, rotation and skew affect the result.
            tmp[0] = originalWidth;
            tmp[1] = 0;
            tmp[2] = 0;
            tmp[3] = originalHeight;
            matrix.mapVectors(tmp, 0, tmp, 0, 2);
            // These are the lengths of the transformed edges, not a bounding box. A 90-degree
            // rotation of 10x5 still gives 10x5, and a scale of 2 gives 20x10.
            originalWidth = FloatMath.sqrt(tmp[0] * tmp[0] + tmp[1] * tmp[1]);
            originalHeight = FloatMath.sqrt(tmp[2] * tmp[2] + tmp[3] * tmp[3]);
        }
        // Rounds up and never returns 0. For example, 10.2 becomes 11 and 0.3 becomes 1.
        size.x = originalWidth < 1 ? 1 : (int) FloatMath.ceil(originalWidth);
        size.y = originalHeight < 1 ? 1 : (int) FloatMath.ceil(originalHeight);
    }

    /**
     * Normalizes the given mod 360 value to fit [0..360) mod range. Works for
     * negative and too big values.
     * @param degrees Angle in degrees.
     * @return X for which {@code X % 360 == degrees && 0 <= X && X < 360}.
     */
    public static int normalizeDegrees(int degrees) {
        // Maps negatives into (0, 360]. For example, -90 becomes 270, and -360 becomes 360, which
        // the next step turns into 0.
        if (degrees < 0) {
            degrees = 360 - (-degrees) % 360;
        }
        // Also catches the 360 produced above. For example, 725 becomes 5.
        if (degrees >= 360) {
            degrees %= 360;
        }
        return degrees;
    }

}
