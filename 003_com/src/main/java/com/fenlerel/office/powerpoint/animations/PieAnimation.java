/*
 * Draws pie wedges from the slide center that all open clockwise together, starting at twelve
 * o'clock. The constructor fixes each wedge's start angle and full sweep. Each drawStep then
 * widens every wedge in proportion to the time accumulated so far, over one second, using the
 * paint inherited from ClearMaskAnimation.
 */
package com.fenlerel.office.powerpoint.animations;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

public class PieAnimation extends ClearMaskAnimation {

    private float[] sweepAngles;
    private float[] startAngles;
    private int sliceCount;
    private int elapsed;
    private RectF bounds4;

    public PieAnimation(SlideAnimationImageView fromView, SlideAnimationImageView toView, Rect rect, RectF bounds,
                        byte segmentCount, long duration) {
        super(fromView, toView, rect, bounds, duration);

        this.sliceCount = segmentCount;
        // A count of 8 uses corner-aligned wedges; any other count splits the circle evenly.
        if (this.sliceCount == 8) {
            initDiagonalAngles();
        } else {
            init();
        }

        computeBounds();
    }

    // Circle around the slide center that covers the whole slide
    private void computeBounds() {
        // The radius is half the slide diagonal so the wedges reach every corner. An 800 by 600
        // slide gives r = 500 and bounds from (-100, -200) to (900, 800).
        float r = (float) (Math.sqrt((float) (getLocalBounds().width() * getLocalBounds().width()) + getLocalBounds().height() * getLocalBounds().height()) / 2);
        int centerX = getLocalBounds().width() / 2;
        int centerY = getLocalBounds().height() / 2;
        bounds4 = new RectF(centerX - r, centerY - r, centerX + r, centerY + r);
    }

    // Slices that end at the slide's corners and edge midpoints
    private void initDiagonalAngles() {
        // Angle from straight up to the top-right corner, atan(w/h): 53.13 degrees for 800 by 600.
        // bottomLeft is its complement, 36.87, so the eight sweeps total 360.
        final float topRight = (float) Math.toDegrees(Math.abs((float) Math.atan((float) getLocalBounds().width() / (float) getLocalBounds().height())));
        final float bottomLeft = (float) Math.toDegrees(Math.abs((float) Math.atan((float) getLocalBounds().height() / (float) getLocalBounds().width())));

        this.sweepAngles = new float[]{topRight, bottomLeft, bottomLeft, topRight,
                topRight, bottomLeft, bottomLeft, topRight};

        startAngles = new float[sliceCount];
        // Android arcs are measured clockwise from three o'clock, so -90 starts the first wedge at
        // twelve o'clock. Each later wedge starts where the previous one ends.
        startAngles[0] = -90;
        for (int i = 1; i < sliceCount; i++) {
            startAngles[i] = startAngles[i - 1] + sweepAngles[i - 1];
        }
    }

    private void init() {
        // Float division: 4 slices give 90 each, and 7 give about 51.43 each. A sliceCount of zero
        // throws ArrayIndexOutOfBoundsException.
        float baseSweep = (360f / sliceCount);
        this.sweepAngles = new float[sliceCount];
        this.startAngles = new float[sliceCount];
        for (int i = 0; i < sliceCount; i++) {
            sweepAngles[i] = baseSweep;
        }
        startAngles[0] = -90;
        for (int i = 1; i < sliceCount; i++) {
            startAngles[i] = startAngles[i - 1] + sweepAngles[i - 1];
        }
    }

    @Override
    protected int getDuration() {
        return 1000;
    }

    @Override
    protected boolean drawStep(Canvas canvas, int msSinceLastFrame) {
        boolean result = false;
        // Time accumulates across frames. Wedges are drawn only while the total is under 1000 ms,
        // and false is returned from then on.
        elapsed += msSinceLastFrame;

        if (elapsed < 1000) {
            drawSlices(canvas);
            result = true;
        }

        return result;
    }

    private void drawSlices(Canvas canvas) {
        for (int i = 0; i < sliceCount; i++) {
            float timeFrame = elapsed / (float) 1000;
            // Each wedge's sweep scales linearly with time: at 500 ms a 90 degree wedge is drawn
            // at 45.
            float sweep = sweepAngles[i] * (timeFrame);
            canvas.drawArc(bounds4, startAngles[i], sweep, true, paint);
        }
    }
}
