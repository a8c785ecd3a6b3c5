/*
 * Shows currentBitmap only inside two rectangles that grow along one axis until each covers half
 * the local bounds. start captures the bounds and sets both rectangles to zero thickness. Every 33
 * ms it advances them by a pixel offset from computeFrameSize and invalidates the view. Once the
 * offset is 0 or the first rectangle reaches half the size, done is set and the next tick calls
 * finish, so the last frame stays up for one more interval.
 */
package com.fenlerel.office.powerpoint.animations;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Wipes two opposite sides - either right and left or top and bottom.
 */
public class SplitWipeAnimation extends BitmapAnimation {
    /**
     * Set by the tick that reaches the end; the following tick finishes instead of drawing.
     */
    boolean done;
    float offset;
    /** 0 and 1 wipe along the height, 2 and 3 along the width */
    byte direction;
    /**
     * Local bounds captured in start. All rectangle math and drawing use it, so it is null before
     * start.
     */
    Rect bounds5;
    RectF firstRect, secondRect;

    public SplitWipeAnimation(SlideAnimationImageView fromView, SlideAnimationImageView toView,
            Rect bounds, byte direction, RectF fromClip, long elapsed) {
        super(fromView, toView, bounds, fromClip, elapsed);
        this.direction = direction;
        firstRect = new RectF();
        secondRect = new RectF();
    }

    /**
     * Computes how far the wipe advances after the given number of
     * milliseconds. A result of 0 ends the animation.
     * 
     * @param msec milliseconds elapsed
     * @return the advance in pixels
     */
    private float computeOffset(long msec) {
        float f = 0.0f;
        switch (direction) {
        case 0:
        case 1:
            // Directions 0 and 1 pass the height as the total, while 2 and 3 pass the width.
            f = super.computeFrameSize(msec, bounds5.height());
            break;
        case 2:
        case 3:
            f = super.computeFrameSize(msec, bounds5.width());
            break;
        default:
            // With assertions off, an unknown direction returns 0, which marks the run done on its
            // first tick.
            assert false;
            break;
        }

        return f;
    }

    private void setInitialRects(byte x) {
        switch (x) {
        // Directions 0 and 2 start both rectangles as a zero-thickness line through the center, so
        // they open outward. Directions 1 and 3 start them on opposite edges, so they close
        // inward.
        case 0:
            firstRect.set(bounds5.left, bounds5.centerY(), bounds5.right, bounds5.centerY());
            secondRect.set(bounds5.left, bounds5.centerY(), bounds5.right, bounds5.centerY());
            break;
        case 1:
            firstRect.set(bounds5.left, bounds5.top, bounds5.right, bounds5.top);
            secondRect.set(bounds5.left, bounds5.bottom, bounds5.right, bounds5.bottom);
            break;
        case 2:
            firstRect.set(bounds5.centerX(), bounds5.top, bounds5.centerX(), bounds5.bottom);
            secondRect.set(bounds5.centerX(), bounds5.top, bounds5.centerX(), bounds5.bottom);
            break;
        case 3:
            firstRect.set(bounds5.left, bounds5.top, bounds5.left, bounds5.bottom);
            secondRect.set(bounds5.right, bounds5.top, bounds5.right, bounds5.bottom);
            break;
        default:
            break;
        }
    }

    private void advanceRects(byte x) {
        switch (x) {
        case 0:
            // firstRect grows toward higher coordinates and secondRect toward lower ones by the
            // same amount, so both stay the same size.
            firstRect.bottom += offset;
            secondRect.top -= offset;
            break;
        case 1:
            firstRect.bottom += offset;
            secondRect.top -= offset;
            break;
        case 2:
            firstRect.right += offset;
            secondRect.left -= offset;
            break;
        case 3:
            firstRect.right += offset;
            secondRect.left -= offset;
            break;
        default:
            break;
        }
    }

    private boolean isFinished(byte x) {
        boolean finished = true;
        switch (x) {
        case 0:
        case 1:
            // Integer half: for a height of 600, the run ends once firstRect is 300 tall.
            if (firstRect.height() < bounds5.height() / 2) {
                finished = false;
            }
            break;
        case 2:
        case 3:
            if (firstRect.width() < bounds5.width() / 2) {
                finished = false;
            }
            break;
        default:
            assert false;
            // An unknown direction never counts as finished here; only a zero offset ends it.
            finished = false;
            break;
        }
        return finished;
    }

    @Override
    public void start(Bitmap currentBitmap, Bitmap nextBitmap) {
        super.start(currentBitmap, nextBitmap);
        done = false;

        bounds5 = getLocalBounds();
        offset = computeOffset(direction);
        setInitialRects(direction);

        startTimer();
        fromView.postDelayed(new Runnable() {
            public void run() {
                if (hasEnded()) {
                    return;
                }
                if (done || hasEnded()) {
                    finish();
                } else {
                    long msec = elapsedSinceLast();
                    offset = computeOffset(msec);
                    advanceRects(direction);
                    // The redraw goes through draw, which clips the bitmap to each rectangle in
                    // turn.
                    fromView.invalidate();

                    // Draw done, check if we're finished
                    if (offset == 0 || isFinished(direction)) {
                        done = true;
                    }
                    fromView.postDelayed(this, 33);
                }
            }
        }, 33);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        canvas.clipRect(firstRect);
        // bounds5 is the destination, so the bitmap keeps its position and only the clip decides
        // what shows.
        canvas.drawBitmap(currentBitmap, null, bounds5, null);
        canvas.restore();

        canvas.save();
        canvas.clipRect(secondRect);
        canvas.drawBitmap(currentBitmap, null, bounds5, null);
        canvas.restore();
    }
}
