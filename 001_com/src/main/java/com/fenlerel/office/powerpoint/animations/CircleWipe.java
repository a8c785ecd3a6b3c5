/*
 * Grows an ellipse with the bounds' aspect ratio from the center until it covers the corners,
 * painting it with clearPaint on each frame. computeEllipse runs once in the constructor to fix
 * the aspect ratio and the final radius. drawFrame then advances the radius by each increment and
 * returns false once it passes that radius.
 */
package com.fenlerel.office.powerpoint.animations;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

public class CircleWipe extends MaskAnimation {
    private int currentRadius;
    private double aspectRatio;
    private double maxRadius;
    private PointF semiAxesSquared; // half height squared, half width squared
    
    public CircleWipe(AnimationImageView fromView, AnimationImageView toView,
            Rect bounds, RectF viewRect, long duration) {
        super(fromView, toView, bounds, viewRect, duration);
        computeEllipse();
    }
 
    private boolean isInside(double a, double b) {
        // True when the corner point (half width, half height) lies inside the ellipse with
        // vertical semi-axis a and horizontal semi-axis b.
        return semiAxesSquared.x / (a * a) + semiAxesSquared.y / (b * b) <= 1.0;
    }
    
    private void computeEllipse() {
        double a = bounds.height() / 2.0;
        double b = bounds.width() / 2.0;
        semiAxesSquared = new PointF((float) (a * a), (float) (b * b));
        aspectRatio = b / a;

        // The horizontal axis is the vertical one times b/a, so the corner test reduces to h ≥
        // a·√2, which lies between a and 2a. For bounds 200 tall and 300 wide the search settles
        // near 141.4, giving 141 frames.
        double l = a;
        double r = a * 2;
        
        // Smallest radius whose ellipse still covers the corners
        double h;
        while (r - l > 0.001) {
            h = (r + l) / 2;
            double w = h * aspectRatio;
            if (isInside(h, w)) {
                r = h;
                maxRadius = h;
            } else {
                l = h;
            }
        }
    }
    
    void drawEllipse(Canvas canvas, int a, int b) {
        final int centerX = bounds.width() / 2;
        final int centerY = bounds.height() / 2;
        final RectF r = new RectF(centerX - b, centerY - a, centerX + b, centerY + a);
        canvas.drawOval(r, clearPaint);
    }

    @Override
    protected boolean drawFrame(Canvas canvas, int increment) {
        currentRadius += increment;
        if (currentRadius <= maxRadius) {
            drawEllipse(canvas, currentRadius, (int) (currentRadius * aspectRatio));
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected int getFrameCount() {
        return (int) maxRadius; 
    }
}
