/*
 * Clears two pie wedges from a mask layer. They start at the top and open in opposite directions
 * until they meet at the bottom after 1000 units of accumulated time.
 */
package com.fenlerel.office.powerpoint.animations;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

public class SweepAnimation extends MaskAnimation {
    private RectF bounds3;
    private int elapsed;

    public SweepAnimation(AnimationImageView actorView, AnimationImageView backView, Rect bounds, RectF area, long duration) {
        super(actorView, backView, bounds, area, duration);
        initBounds();
    }

    /**
     * Builds a square around the circle through the corners of the bounds, so the wedges reach the
     * corners. Both centre values use integer division first.
     */
    private void initBounds() {
        float diagonal = (float) Math.sqrt(getBounds().width() * getBounds().width() +
                getBounds().height() * getBounds().height());
        float radius = diagonal / 2;
        float cx = getBounds().width() / 2;
        float cy = getBounds().height() / 2;
        bounds3 = new RectF(cx - radius, cy - radius,
                cx + radius, cy + radius);
    }

    /**
     * At elapsed 500 the level is 90 degrees, so one wedge runs clockwise from the top to the
     * right and the other runs counter-clockwise to the left. At 1000 the two wedges cover the
     * full circle.
     */
    private void drawSweep(Canvas canvas) {
        float angle = 180.0f;
        float level = angle * (elapsed / 1000.0f);
        canvas.drawArc(bounds3, -90.0f, level, true, clearPaint);
        canvas.drawArc(bounds3, -90.0f - level, level, true, clearPaint);
    }

    protected boolean drawFrame(Canvas canvas, int timeStep) {
        elapsed += timeStep;
        if (elapsed >= 1000) {
            return false;
        }
        drawSweep(canvas);
        return true;
    }

    protected int getFrameCount() {
        return 1000;
    }
}
