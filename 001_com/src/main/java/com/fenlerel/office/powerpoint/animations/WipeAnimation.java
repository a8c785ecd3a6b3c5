/*
 * Reveals the final bitmap through one clip rectangle that grows from one edge of the bounds.
 * Every 33 ms a posted runnable turns the real elapsed time into an offset in whole pixels. It
 * grows the clip, redraws the actor view, and marks the reveal finished once the clip covers the
 * full width or height. The runnable calls stop on the tick after that, or once the transition has
 * ended.
 */
package com.fenlerel.office.powerpoint.animations;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

public class WipeAnimation extends TransitionBase {
    private byte direction;
    private RectF clipRect;
    private float offset;
    private boolean finished;
    private Rect bounds5;

    public WipeAnimation(AnimationImageView actorView, AnimationImageView backView, Rect bounds, RectF area, byte direction, long duration) {
        super(actorView, backView, bounds, area, duration);
        this.direction = direction;
        this.clipRect = new RectF();
    }

    /**
     * Directions 0 and 2 are horizontal wipes and finish on the full width. Directions 1 and 3 are
     * vertical and finish on the full height.
     */
    private boolean isRevealed(byte direction) {
        switch (direction) {
            case 0:
            case 2:
                return clipRect.width() >= bounds5.width();
            case 1:
            case 3:
                return clipRect.height() >= bounds5.height();
            default:
                assert false;
                return false;
        }
    }

    /**
     * The clip starts at the right, bottom, left or top edge for directions 0 to 3, and the wipe
     * moves away from that edge.
     */
    private void initClipRect(byte direction) {
        switch (direction) {
            case 0:
                clipRect.set(bounds5.right, bounds5.top, bounds5.right, bounds5.bottom);
                break;
            case 1:
                clipRect.set(bounds5.left, bounds5.bottom, bounds5.right, bounds5.bottom);
                break;
            case 2:
                clipRect.set(bounds5.left, bounds5.top, bounds5.left, bounds5.bottom);
                break;
            case 3:
                clipRect.set(bounds5.left, bounds5.top, bounds5.right, bounds5.top);
                break;
        }
    }

    /**
     * Returns an int, so fractional steps are dropped. With a duration of 1000, a delta of 33 and
     * a width of 800, there are 30 steps and 800 / 30 gives 26 pixels.
     */
    private int computeOffset(long delta) {
        int offset = 0;
        switch (direction) {
            case 0:
            case 2:
                offset = super.computeStep(delta, bounds5.width());
                break;
            case 1:
            case 3:
                offset = super.computeStep(delta, bounds5.height());
                break;
            default:
                assert false;
        }
        return offset;
    }

    /**
     * Only the edge facing the unrevealed area moves, so the clip grows from its starting edge.
     */
    private void growClip(byte direction) {
        switch (direction) {
            case 0:
                clipRect.left -= offset;
                break;
            case 1:
                clipRect.top -= offset;
                break;
            case 2:
                clipRect.right += offset;
                break;
            case 3:
                clipRect.bottom += offset;
                break;
            default:
                assert false;
        }
    }

    public void setBitmaps(Bitmap startBitmap, Bitmap finalBitmap) {
        super.setBitmaps(startBitmap, finalBitmap);
        finished = false;
        // getBounds is the rect at the origin, so the clip and the drawn bitmap share view-local
        // coordinates.
        bounds5 = getBounds();
        initClipRect(direction);

        resetTimer();
        actorView.postDelayed(new Runnable() {
            public void run() {
                if (finished || hasEnded()) {
                    stop();
                    return;
                }

                long delta = elapsedSinceLast();
                offset = computeOffset(delta);
                growClip(direction);
                actorView.invalidate();
                // A zero offset from a delta of 0, or from a delta longer than the duration, also
                // finishes the wipe, so it cannot stall with an empty clip.
                if (offset == 0 || isRevealed(direction)) {
                    finished = true;
                }

                actorView.postDelayed(this, 33);
            }
        }, 33);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        canvas.clipRect(clipRect);
        canvas.drawBitmap(finalBitmap, null, bounds5, null);
        canvas.restore();
    }

}
