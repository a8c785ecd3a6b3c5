/*
 * Reveals the final bitmap through two clip rectangles that grow by a time-based step. Every 33 ms
 * a posted runnable measures the real time that has passed. It turns that time into a pixel
 * offset, grows both clips and redraws the actor view. draw paints the final bitmap once through
 * each clip. The runnable calls stop on the tick after the reveal is marked finished, or once the
 * transition has ended.
 */
package com.fenlerel.office.powerpoint.animations;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

public class SplitAnimation extends TransitionBase {
    byte direction;
    RectF firstClip;
    RectF secondClip;
    float offset;
    Rect bounds2;
    boolean finished;

    public SplitAnimation(AnimationImageView actorView, AnimationImageView backView, Rect bounds, byte direction, RectF area, long duration) {
        super(actorView, backView, bounds, area, duration);
        this.direction = direction;
        this.firstClip = new RectF();
        this.secondClip = new RectF();
    }

    /**
     * Directions 0 and 2 start both clips as a zero-size line through the centre: horizontal for
     * 0, vertical for 2. Directions 1 and 3 start them on opposite edges: top and bottom for 1,
     * left and right for 3.
     */
    private void initClipRects(byte direction) {
        switch (direction) {
            case 0:
                firstClip.set(bounds2.left, bounds2.centerY(), bounds2.right, bounds2.centerY());
                secondClip.set(bounds2.left, bounds2.centerY(), bounds2.right, bounds2.centerY());
                break;
            case 1:
                firstClip.set(bounds2.left, bounds2.top, bounds2.right, bounds2.top);
                secondClip.set(bounds2.left, bounds2.bottom, bounds2.right, bounds2.bottom);
                break;
            case 2:
                firstClip.set(bounds2.centerX(), bounds2.top, bounds2.centerX(), bounds2.bottom);
                secondClip.set(bounds2.centerX(), bounds2.top, bounds2.centerX(), bounds2.bottom);
                break;
            case 3:
                firstClip.set(bounds2.left, bounds2.top, bounds2.left, bounds2.bottom);
                secondClip.set(bounds2.right, bounds2.top, bounds2.right, bounds2.bottom);
                break;
        }
    }

    /**
     * The first clip always grows its bottom or right edge, and the second always moves its top or
     * left edge back. From the centre this opens outward. From the edges the two clips close in
     * toward the middle.
     */
    private void growClips(byte direction) {
        switch (direction) {
            case 0:
                firstClip.bottom += offset;
                secondClip.top -= offset;
                break;
            case 1:
                firstClip.bottom += offset;
                secondClip.top -= offset;
                break;
            case 2:
                firstClip.right += offset;
                secondClip.left -= offset;
                break;
            case 3:
                firstClip.right += offset;
                secondClip.left -= offset;
                break;
        }
    }

    /**
     * The test uses only the first clip, because both clips grow by the same offset. With a height
     * of 600, the reveal is finished once the first clip is 300 tall.
     */
    private boolean isHalfRevealed(byte direction) {
        switch (direction) {
            case 0:
            case 1:
                return firstClip.height() >= bounds2.height() / 2;
            case 2:
            case 3:
                return firstClip.width() >= bounds2.width() / 2;
            default:
                assert false;
                return false;
        }
    }

    /**
     * Uses the height for directions 0 and 1 and the width for 2 and 3. With a duration of 1000, a
     * delta of 33 and a height of 600, there are 30 steps of 20 pixels.
     */
    private float computeOffset(long delta) {
        float offset = 0;
        switch (direction) {
            case 0:
            case 1:
                offset = super.computeStep(delta, bounds2.height());
                break;
            case 2:
            case 3:
                offset = super.computeStep(delta, bounds2.width());
                break;
            default:
                assert false;
        }
        return offset;
    }

    public void setBitmaps(Bitmap startBitmap, Bitmap finalBitmap) {
        super.setBitmaps(startBitmap, finalBitmap);
        finished = false;
        // getBounds is the rect at the origin, so both the clips and the drawn bitmap use
        // view-local coordinates.
        bounds2 = getBounds();
        offset = computeOffset(direction);
        initClipRects(direction);

        resetTimer();
        actorView.postDelayed(new Runnable() {
            public void run() {
                if (finished || hasEnded()) {
                    stop();
                    return;
                }

                long delta = elapsedSinceLast();
                offset = computeOffset(delta);
                growClips(direction);
                actorView.invalidate();
                // A zero offset also finishes the reveal. This happens when the delta is 0 or
                // longer than the duration, so a stalled or very late tick ends the transition
                // instead of looping forever.
                if (offset == 0 || isHalfRevealed(direction)) {
                    finished = true;
                }

                actorView.postDelayed(this, 33);
            }
        }, 33);
    }

    /**
     * The final bitmap is scaled into bounds2 for each clip. save and restore keep the first clip
     * from limiting the second draw.
     */
    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        canvas.clipRect(firstClip);
        canvas.drawBitmap(finalBitmap, null, bounds2, null);
        canvas.restore();

        canvas.save();
        canvas.clipRect(secondClip);
        canvas.drawBitmap(finalBitmap, null, bounds2, null);
        canvas.restore();
    }

}
