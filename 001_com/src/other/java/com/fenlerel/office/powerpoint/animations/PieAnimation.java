/*
 * Clears pie wedges from a mask layer, each growing from its own start angle over 1000 units of
 * accumulated time. Eight segments follow the diagonals of the bounds. Any other count splits the
 * circle into equal whole-degree wedges starting at the top.
 */
package com.fenlerel.office.powerpoint.animations;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

public class PieAnimation extends MaskAnimation {
    private RectF bounds4;
    private float[] sweepAngles;
    private float[] startAngles;

    private int segmentCount;
    private int elapsed;

    /**
     * A segment count of 8 takes the aspect-ratio layout. Other counts get equal wedges.
     */
    public PieAnimation(AnimationImageView actorView, AnimationImageView backView, Rect bounds, RectF area, byte segmentCount,
                        long duration) {
        super(actorView, backView, bounds, area, duration);

        this.segmentCount = segmentCount;
        if (this.segmentCount == 8) {
            initSegmentsFromBounds();
        } else {
            init();
        }
        initBounds();

    }

    /**
     * The angle step uses integer division, so 7 segments give 51 degrees each and leave 3 degrees
     * uncovered. With 0 segments the arrays stay null and drawSegments draws nothing. With 4
     * segments the start angles are -90, 0, 90 and 180.
     */
    private void init() {
        if (segmentCount != 0) {
            int angleStep = 360 / segmentCount;

            sweepAngles = new float[segmentCount];
            startAngles = new float[segmentCount];

            for (int i = 0; i < segmentCount; ++i) {
                sweepAngles[i] = angleStep;
            }
            startAngles[0] = -90.0f; // Start from the top.
            for (int i = 1; i < segmentCount; ++i) {
                startAngles[i] = startAngles[i - 1] + sweepAngles[i - 1];
            }
        }
    }

    /**
     * alpha is the angle between the vertical and a corner, and beta is the angle between the
     * horizontal and a corner, so the two add up to 90. For 800x600, alpha is about 53.13 and beta
     * about 36.87, so each wedge ends on a corner or an axis.
     */
    private void initSegmentsFromBounds() {
        float alpha = (float) Math.toDegrees(Math.abs((float) Math.atan((float)getBounds().width() / getBounds().height())));
        float beta = (float) Math.toDegrees(Math.abs((float) Math.atan((float)getBounds().height() / getBounds().width())));
        sweepAngles = new float[] {alpha, beta, beta, alpha, alpha, beta, beta, alpha};
        startAngles = new float[segmentCount];
        startAngles[0] = -90.0f; // Start from the top.
        for (int i = 1; i < segmentCount; ++i) {
            startAngles[i] = startAngles[i - 1] + sweepAngles[i - 1];
        }
    }

    /**
     * Builds a square around the circle through the corners of the bounds, so the full wedges
     * cover the whole rect.
     */
    private void initBounds() {
        float diagonal = (float) Math.sqrt(getBounds().width() * getBounds().width() +
                getBounds().height() * getBounds().height());
        float radius = diagonal / 2;
        float cx = getBounds().width() / 2;
        float cy = getBounds().height() / 2;
        bounds4 = new RectF(cx - radius, cy - radius,
                cx + radius, cy + radius);
    }

    /**
     * Each wedge grows by the same fraction of its own sweep. At elapsed 500, a 90-degree wedge
     * covers 45 degrees from its start.
     */
    private void drawSegments(Canvas canvas) {
        for (int i = 0; i < segmentCount; ++i) {
            float percent = elapsed / 1000.0f;
            float sweepAngle = sweepAngles[i] * percent;
            canvas.drawArc(bounds4, startAngles[i], sweepAngle, true, clearPaint);
        }
    }

    protected boolean drawFrame(Canvas canvas, int timeStep) {
        elapsed += timeStep;
        if (elapsed >= 1000) {
            return false;
        }
        drawSegments(canvas);
        return true;
    }

    protected int getFrameCount() {
        return 1000;
    }
}
