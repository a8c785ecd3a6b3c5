// Stand-in for the PDF engine SDK's rectangle in page units (points, origin at the top left).
package com.fenlerel.msrmsdk;

public class RectD {
    private final double left;
    private final double top;
    private final double right;
    private final double bottom;

    public RectD(double left, double top, double right, double bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public double left() {
        return left;
    }

    public double top() {
        return top;
    }

    public double right() {
        return right;
    }

    public double bottom() {
        return bottom;
    }

    public double getWidth() {
        return right - left;
    }

    public double getHeight() {
        return bottom - top;
    }
}
