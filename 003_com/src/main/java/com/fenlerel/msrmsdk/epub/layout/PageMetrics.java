/*
 * Describes a page in two forms, whole screen pixels and double width and height, together with a
 * dpi. Every field is final and set only by the copy constructor. Equality and hashing cover all
 * five fields. Layout.obtain reads the width, height and dpi to find or create the stored layout.
 */
package com.fenlerel.msrmsdk.epub.layout;

public class PageMetrics {

    private final int screenWidth;
    private final int screenHeight;
    private final double _dpi;
    private final double _height;
    private final double _width;

    public PageMetrics(PageMetrics pageMetrics) {
        _width = pageMetrics._width;
        _height = pageMetrics._height;
        screenWidth = pageMetrics.screenWidth;
        screenHeight = pageMetrics.screenHeight;
        _dpi = pageMetrics._dpi;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        PageMetrics other = (PageMetrics) obj;
        // doubleToLongBits makes NaN equal to NaN and tells 0.0 apart from -0.0, which keeps
        // equals consistent with hashCode.
        if (Double.doubleToLongBits(_dpi) != Double.doubleToLongBits(other._dpi))
            return false;
        if (Double.doubleToLongBits(_height) != Double.doubleToLongBits(other._height))
            return false;
        if (screenHeight != other.screenHeight)
            return false;
        if (screenWidth != other.screenWidth)
            return false;
        if (Double.doubleToLongBits(_width) != Double.doubleToLongBits(other._width))
            return false;
        return true;
    }

    public double getHeight() {
        return _height;
    }

    public double getWidth() {
        return _width;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(_dpi);
        // Folds each 64-bit pattern into an int by XORing its high and low halves.
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(_height);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + screenHeight;
        result = prime * result + screenWidth;
        temp = Double.doubleToLongBits(_width);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public double getDpi() {
        return _dpi;
    }
}
