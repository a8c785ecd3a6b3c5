/*
 * Erases a copy of the outgoing slide step by step. start paints the outgoing bitmap into an
 * ARGB_8888 frame bitmap and sets the incoming bitmap on toView. Every 33 ms it then asks the
 * subclass, through drawStep, to clear more of the frame with a paint whose CLEAR mode makes drawn
 * shapes transparent. The same canvas is reused on each tick, so cleared areas accumulate. The run
 * ends when computeFrameSize gives 0, when drawStep returns false, or when the animation has
 * already ended; draw only copies the frame bitmap into the local bounds.
 */
package com.fenlerel.office.powerpoint.animations;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.fenlerel.util.BitmapUtils;

public abstract class ClearMaskAnimation extends BitmapAnimation {
    private Bitmap frameBitmap;
    protected Paint paint = new Paint();

    public ClearMaskAnimation(SlideAnimationImageView fromView, SlideAnimationImageView toView,
            Rect bounds, RectF fromClip, long elapsed) {
        super(fromView, toView, bounds, fromClip, elapsed);
        // With CLEAR, every shape a subclass draws with this paint sets the covered pixels of the
        // frame bitmap to fully transparent, whatever the paint's color.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    protected abstract int getDuration();

    @Override
    public void start(Bitmap currentBitmap, Bitmap nextBitmap) {
        if (currentBitmap == null) {
            currentBitmap = BitmapUtils.createBitmap(getLocalBounds().width(),
                    getLocalBounds().height(), 1.0f, Bitmap.Config.RGB_565).bitmap;
        }

        // With no incoming bitmap, both slides are the same bitmap.
        if (nextBitmap == null) {
            nextBitmap = currentBitmap;
        }
        // The inherited fields receive the two bitmaps swapped, so this.currentBitmap holds the
        // incoming slide; the local variables below keep their original meaning.
        this.currentBitmap = nextBitmap;
        this.nextBitmap = currentBitmap;
        ended = false;

        frameBitmap = BitmapUtils.createBitmap(getLocalBounds().width(),
                getLocalBounds().height(), 1.0f, Bitmap.Config.ARGB_8888).bitmap;

        // If allocation returns null, nothing is drawn, and finish is posted so the transition
        // still ends.
        if (frameBitmap != null) {
            final Canvas canvas = new Canvas(frameBitmap);

            // draw the current slide as the background
            canvas.drawBitmap(currentBitmap, null, getLocalBounds(), null);

            toView.setImageBitmap(nextBitmap);
            fromView.invalidate();

            // The timer starts before the first post, so the first elapsedSinceLast measures from
            // here.
            startTimer();
            fromView.postDelayed(new Runnable() {
                public void run() {
                    if (hasEnded()) {
                        return;
                    }
                    long msec = elapsedSinceLast();
                    int size = computeFrameSize(msec, getDuration());
                    if (size == 0 || hasEnded()) {
                        finish();
                    } else {
                        if (msec == 0) {
                            // no time elapsed yet, reschedule
                            fromView.postDelayed(this, 33);
                        } else {
                            // Subclasses return true to keep going; false ends the transition at
                            // once and no further frame is drawn.
                            if (!drawStep(canvas, size)) {
                                finish();
                            } else {
                                fromView.postDelayed(this, 33);
                                fromView.invalidate();
                            }
                        }
                    }
                }
            }, 33);
        } else {
            // Posted rather than called directly, so finish runs on the view's thread after start
            // has returned.
            fromView.post(new Runnable() {
                public void run() {
                    finish();
                }
            });
        }
    }

    protected abstract boolean drawStep(Canvas canvas, int size);

    @Override
    public void draw(Canvas canvas) {
        // frameBitmap is null until start allocates it, so nothing is drawn before start or after
        // a failed allocation.
        if (frameBitmap != null)
            canvas.drawBitmap(frameBitmap, null, getLocalBounds(), null);
    }
}
