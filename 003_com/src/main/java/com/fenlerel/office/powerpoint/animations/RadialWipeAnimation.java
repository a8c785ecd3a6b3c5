/*
 * Clears the outgoing frame with two pie wedges that open from the 12 o'clock position, one
 * clockwise and one counterclockwise. They meet at 6 o'clock after one second of drawn time.
 */
package com.fenlerel.office.powerpoint.animations;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

public class RadialWipeAnimation extends ClearMaskAnimation {
    private int elapsed;
    private RectF arcBounds;

    public RadialWipeAnimation(SlideAnimationImageView fromView, SlideAnimationImageView toView,
            Rect bounds, RectF fromClip, long elapsed2) {
        super(fromView, toView, bounds, fromClip, elapsed2);
        initBounds();
    }

    private void initBounds() {
        // Half the diagonal, so the square arc bounds around the center cover every corner. For
        // example, 800x600 gives radius 500 and bounds (-100, -200, 900, 800).
        final float radius = (float) (Math.sqrt((float) getLocalBounds().width() * getLocalBounds().width()
                + (float) getLocalBounds().height() * getLocalBounds().height()) / 2);
        float centerx = getLocalBounds().width() / 2;
        float centery = getLocalBounds().height() / 2;
        float left = centerx - radius;
        float top = centery - radius;
        float right = centerx + radius;
        float bottom = centery + radius;
        arcBounds = new RectF(left, top, right, bottom);
    }

    private void drawArcs(Canvas canvas) {
        final float seconds = elapsed / 1000.0f;
        // At 500 ms the sweep is 90 degrees, clearing from 9 o'clock through 12 to 3 o'clock.
        final float degs = 180 * seconds;
        canvas.drawArc(arcBounds, -90, degs, true, paint);
        canvas.drawArc(arcBounds, -90 - degs, degs, true, paint);
    }

    @Override
    protected int getDuration() {
        return 1000;
    }

    @Override
    protected boolean drawStep(Canvas canvas, int size) {
        // Prepare frame
        boolean finished = true;
        elapsed += size;
        // Same contract as the diagonal wipe: true continues, and false stops once a full second
        // has been drawn.
        if (elapsed < 1000) {
            drawArcs(canvas);
        } else {
            finished = false;
        }
        return finished;
    }
}
