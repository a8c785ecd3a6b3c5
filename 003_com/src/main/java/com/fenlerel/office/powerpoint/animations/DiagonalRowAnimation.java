/*
 * Clears full-width bars of the outgoing frame in a diagonal staircase that sweeps across the view
 * over one second. On each step the frame size is added to an elapsed counter, and the first bar
 * is placed from the fraction of a second that has passed. Then rowCount bars are cleared, each
 * shifted one row height along both axes from the one before.
 */
package com.fenlerel.office.powerpoint.animations;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

public class DiagonalRowAnimation extends ClearMaskAnimation {
    /** Diagonal direction, 4 to 7 */
    private byte direction;
    private int rowCount;
    private float rowHeight;
    private RectF baseRect;
    /**
     * Milliseconds drawn so far. It starts at 0 and is separate from the constructor's elapsed
     * argument.
     */
    private int elapsed;

    public DiagonalRowAnimation(SlideAnimationImageView fromView, SlideAnimationImageView toView,
            Rect bounds, RectF fromClip, byte direction, long elapsed) {
        super(fromView, toView, bounds, fromClip, elapsed);
        this.direction = direction;
        final int DIAGONALS = 12;
        rowCount = DIAGONALS;
        // Integer division: an extra row is added whenever the height is at least 12 pixels. For
        // example, a height of 600 gives rowHeight 50 and 13 rows.
        if (rect.height() / DIAGONALS != 0) {
            rowCount++;
        }
        rowHeight = rect.height() / DIAGONALS;
        baseRect = new RectF(0, 0, rect.width(), rowHeight);
    }

    private RectF rectAt(float ratio) {
        // The leading bar travels the width plus the height over one second. For example, 800x600
        // at ratio 0.5 gives total 700, so directions 4 and 6 start the bar at x 100.
        float total = ratio * (rect.width() + rect.height());
        final int DIAGONALS = 12;
        // Directions 4 and 5 start at the bottom, raised by the remainder left when the height is
        // split into 12 rows.
        float mod = rect.height() % DIAGONALS;
        // This local shadows the field; this.rect still refers to the view bounds.
        RectF rect = new RectF(baseRect);
        switch (direction) {
        case 4:
            rect.offset(this.rect.width() - total, this.rect.height() - mod);
            break;
        case 5:
            rect.offset(-(this.rect.width() - total), this.rect.height() - mod);
            break;
        case 6:
            rect.offset(this.rect.width() - total, 0);
            break;
        case 7:
            rect.offset(-(this.rect.width() - total), 0);
            break;
        default:
            break;
        }

        return rect;
    }

    private void drawBars(Canvas canvas) {
        float seconds = elapsed / 1000.0f;
        RectF rect = rectAt(seconds);
        // Bars are drawn on the same persistent canvas, so area cleared on earlier ticks stays
        // cleared.
        for (int i = 0; i < rowCount; i++) {
            canvas.drawRect(rect, paint);
            moveRect(rect);
        }
    }

    private void moveRect(RectF rect) {
        switch (direction) {
        case 4:
            rect.offset(rowHeight, -rowHeight);
            break;
        case 5:
            rect.offset(-rowHeight, -rowHeight);
            break;
        case 6:
            rect.offset(rowHeight, rowHeight);
            break;
        case 7:
            rect.offset(-rowHeight, rowHeight);
            break;
        default:
            break;
        }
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
        // Bars are drawn only while less than a second has been drawn. Returning true keeps the
        // parent's timer running and false ends it.
        if (elapsed < 1000) {
            drawBars(canvas);
        } else {
            finished = false;
        }
        return finished;
    }
}
