/*
 * Clears a set of horizontal strips from a mask layer, sliding them across the bounds diagonally.
 * The strips move further over a fixed 1000-unit timeline. drawFrame adds up time steps and draws
 * every strip at the current progress. It returns false once the timeline is used up.
 */
package com.fenlerel.office.powerpoint.animations;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

public class BlindsAnimation extends MaskAnimation {
    private RectF stripRect;
    private int elapsed;
    private int stripCount;
    private byte direction;
    private float stripHeight;

    public BlindsAnimation(AnimationImageView actorView, AnimationImageView backView, Rect bounds, RectF area, byte direction, long duration) {
        super(actorView, backView, bounds, area, duration);
        this.direction = direction;
        this.stripCount = 12;

        // The quotient, not the remainder, is tested here, so stripCount becomes 13 whenever the
        // height is at least 12 pixels. For example, a height of 600 gives 50, which is nonzero.
        int remainder = this.bounds.height() / 12;
        if (remainder != 0) {
            stripCount++;
        }

        // Integer division happens before the result widens to float, so a height of 605 gives a
        // strip height of 50.0, not about 50.4.
        stripHeight = this.bounds.height() / 12;
        stripRect = new RectF(0, 0, this.bounds.width(), stripHeight);
    }

    private void shiftStrip(RectF stripRect2) {
        switch (direction) {
            case 4:
                stripRect2.offset(stripHeight, -stripHeight);
                break;
            case 5:
                stripRect2.offset(-stripHeight, -stripHeight);
                break;
            case 6:
                stripRect2.offset(stripHeight, stripHeight);
                break;
            case 7:
                stripRect2.offset(-stripHeight, stripHeight);
                break;
        }
    }

    /**
     * The strip travels the width plus the height as percent goes from 0 to 1. With bounds 800x600
     * at 0.5, width is 700, so for direction 4 the first strip is offset by 100 in x and by 600
     * minus 600 % 12 (0) in y.
     */
    private RectF getStripRect(float percent) {
        float width = ((float) bounds.width() + bounds.height()) * percent;
        float diff = bounds.height() % 12;
        RectF result = new RectF(stripRect);
        switch (direction) {
            case 4:
                result.offset(bounds.width() - width, bounds.height() - diff);
                break;
            case 5:
                result.offset(-(bounds.width() - width), bounds.height() - diff);
                break;
            case 6:
                result.offset(bounds.width() - width, 0);
                break;
            case 7:
                result.offset(-(bounds.width() - width), 0);
                break;
        }
        return result;
    }

    /**
     * Each strip after the first is shifted one strip height in x and y from the one before. A
     * direction outside 4 to 7 leaves the rect unshifted, so every strip lands in the same place.
     */
    private void drawStrips(Canvas canvas) {
        float stripsDone = elapsed / 1000.0f;
        RectF frameRect = getStripRect(stripsDone);
        for (int i = 0; i < stripCount; ++i) {
            canvas.drawRect(frameRect, clearPaint);
            shiftStrip(frameRect);
        }
    }

    protected boolean drawFrame(Canvas canvas, int timeStep) {
        elapsed += timeStep;
        if (elapsed >= 1000) {
            return false;
        }
        drawStrips(canvas);
        return true;
    }

    protected int getFrameCount() {
        return 1000;
    }
}
