package org.apache.poi.hslf.c;

import android.graphics.RectF;

public class c {

    public static RectF b(float parentHeight, float parentWidth, int layoutType) {
        if (layoutType == 1) {
            return d(0.04f, 0.05f, 0.167f, 0.9f, parentHeight, parentWidth);
        } else if (layoutType == 2) {
            return d(0.234f, 0.05f, 0.657f, 0.44f, parentHeight, parentWidth);
        } else if (layoutType == 3) {
            return d(0.234f, 0.509f, 0.657f, 0.44f, parentHeight, parentWidth);
        } else { // Return a zero sized Rect if layout type is unknown
            return new RectF();
        }
    }

    public static RectF c(float parentHeight, float parentWidth, int layoutType) {
        if (layoutType == 1) {
            return d(0.04f, 0.05f, 0.167f, 0.9f, parentHeight, parentWidth);
        } else if (layoutType == 2) {
            return d(0.234f, 0.05f, 0.657f, 0.9f, parentHeight, parentWidth);
        } else { // Return a zero sized Rect if layout type is unknown
            return new RectF();
        }
    }

    public static RectF d(float parentHeight, float parentWidth, int layoutType) {
        if (layoutType == 1) {
            return d(0.31f, 0.075f, 0.21f, 0.85f, parentHeight, parentWidth);
        } else if (layoutType == 2) {
            return d(0.564f, 0.15f, 0.257f, 0.7f, parentHeight, parentWidth);
        } else { // Return a zero sized Rect if layout type is unknown
            return new RectF();
        }
    }

    /**
     * Just a little help to express the locations as ratios, resolve
     * the ratios to the parent size and then make a new Rect with those values
     */
    private static RectF d(float top, float left, float height, float width, float parentHeight, float parentWidth) {
        return new RectF(parentWidth * left, parentHeight * top, parentWidth * (left + width), parentHeight * (top + height));
    }


}
