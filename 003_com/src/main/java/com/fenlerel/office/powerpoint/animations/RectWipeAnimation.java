/*
 * Wipes a rectangular region across the slide from one edge. A Runnable on fromView reposts itself
 * every 33 ms and widens clipRect by a step derived from the time since the previous tick; draw()
 * paints currentBitmap, stretched over the local bounds, through that clip. Direction 0 grows from
 * the right edge leftward, 1 from the bottom upward, 2 from the left rightward, and 3 from the top
 * downward. The finished flag stops the growth, and the tick after it calls finish().
 */
package com.fenlerel.office.powerpoint.animations;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

public class RectWipeAnimation extends BitmapAnimation {

    private RectF clipRect;

    private Rect targetRect;
    /**
     * Pixels added to the clip on the latest tick.
     */
    private float step;
    private byte direction;
    /**
     * Set once the clip covers the slide or a step comes out 0. It is kept separate from ended so
     * that one more tick can run finish().
     */
    private boolean finished;


    public RectWipeAnimation(SlideAnimationImageView fromView, SlideAnimationImageView toView, Rect rect, RectF bounds, byte direction, long duration) {
        super(fromView, toView, rect, bounds, duration);

        this.direction = direction;
        clipRect = new RectF();

    }


    /**
     * Horizontal wipes divide the width and vertical ones the height. Duration 1000, a 33 ms tick
     * and an 800 pixel width give a step of 800 / 30 = 26.
     */
    private int computeStep(long elapsed) {

        int step = 0;

        switch (direction) {
            case 0:
            case 2:
                step = super.computeFrameSize(elapsed, this.targetRect.width());
                break;

            case 1:
            case 3:
                step = super.computeFrameSize(elapsed, this.targetRect.height());
                break;

            default:
                assert false;
        }

        return step;
    }

    // Starts the clip as an empty rectangle on the edge the wipe grows from
    private void initClip(byte direction) {
        switch (direction) {
            case 0:
                clipRect.set(targetRect.right, targetRect.top, targetRect.right, targetRect.bottom);
                break;

            case 1:
                clipRect.set(targetRect.left, targetRect.bottom, targetRect.right, targetRect.bottom);
                break;

            case 2:
                clipRect.set(targetRect.left, targetRect.top, targetRect.left, targetRect.bottom);
                break;

            case 3:
                clipRect.set(targetRect.left, targetRect.top, targetRect.right, targetRect.top);
                break;
        }
    }

    /**
     * Moves the clip's free edge outward by step, widening the clip toward the opposite side of
     * the slide.
     */
    private void shrinkClip(byte direction) {

        switch (direction) {
            case 0:
                clipRect.left -= this.step;
                break;

            case 1:
                clipRect.top -= this.step;
                break;

            case 2:
                clipRect.right += this.step;
                break;

            case 3:
                clipRect.bottom += this.step;
                break;

            default:
                assert false;
                break;
        }
    }

    private boolean isClipComplete(byte clipDirection) {

        boolean result = false;

        switch (clipDirection) {
            case 0:
            case 2:

                result = (clipRect.width() >= this.targetRect.width());
                break;

            case 1:
            case 3:

                result = (clipRect.height() >= this.targetRect.height());
                break;

            default:
                assert false;
        }

        return result;
    }

    @Override
    public void start(final Bitmap next, final Bitmap current) {
        super.start(next, current);

        finished = false;

        // Taken after super.start, so initClip and draw work in view-local coordinates.
        targetRect = getLocalBounds();
        initClip(this.direction);
        startTimer();

        fromView.postDelayed(new Runnable() {
            public void run() {
                // Each tick grows the clip, repaints, and reposts itself. Once finished, the next
                // tick calls finish() and stops reposting. If cancel() has already ended the
                // animation, the loop stops without calling finish() again.
                if (!finished && !hasEnded()) {
                    long elapsed = elapsedSinceLast();
                    step = computeStep(elapsed);
                    shrinkClip(direction);
                    fromView.invalidate();
                    if (step == 0 || isClipComplete(direction)) {
                        finished = true;
                    }
                    fromView.postDelayed(this, 33L);
                } else if (!hasEnded()) {
                    finish();
                }
            }
        }, 33L);

    }

    @Override
    public void draw(Canvas canvas) {

        canvas.save();
        canvas.clipRect(clipRect);
        // currentBitmap is stretched to the whole target rectangle and only the clipped part
        // shows. save and restore keep the clip from affecting later drawing.
        canvas.drawBitmap(currentBitmap, null, targetRect, null);
        canvas.restore();
    }
}
