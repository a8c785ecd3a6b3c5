/*
 * Static conversions to and from points. scaleRect changes the given rectangle in place.
 */
package com.fenlerel.office.powerpoint.units;

import android.graphics.RectF;

// Scales values between the 576-unit coordinate system and points (72 units).
public class UnitConverter {
    public static float scaleToPointsF(float s) {
        return (72.0f * s) / 576.0f;
    }

    /**
     * Integer division truncates: 100 gives 7200/576 = 12.5, returned as 12. scaleFromPoints
     * multiplies first, so inputs above about 3.7 million overflow int.
     */
    public static int scaleToPoints(int s)
    {
        return (s * 72) / 576;
    }

    public static int scaleFromPoints(int s)
    {
        return (s * 576) / 72;
    }

    public static void scaleRect(RectF rect)
    {
        rect.set(
            scaleToPointsF(rect.left),
            scaleToPointsF(rect.top),
            scaleToPointsF(rect.right),
            scaleToPointsF(rect.bottom));
    }
}
