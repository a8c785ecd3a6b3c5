/*
 * Base for slide transitions that paint bitmaps frame by frame on the outgoing view. The
 * constructor registers the animation as fromView's drawer. start() loads the two bitmaps and
 * shows the next one on toView, and subclasses then advance their own state and redraw until they
 * call finish(). Timing uses SystemClock uptime deltas between ticks, and computeFrameSize turns
 * one delta into a pixel step so that a full edge is covered in roughly duration milliseconds.
 */
package com.fenlerel.office.powerpoint.animations;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;

import com.fenlerel.util.BitmapUtils;

public abstract class BitmapAnimation extends BaseAnimation {

    protected Bitmap currentBitmap;
    protected Bitmap nextBitmap;

    protected RectF bounds;

    protected Rect rect;

    protected long duration;

    protected SlideAnimationImageView fromView;
    protected SlideAnimationImageView toView;

    protected boolean ended;

    private Rect localBounds;

    private long startTime;

    BitmapAnimation(SlideAnimationImageView fromView,
                    SlideAnimationImageView toView, Rect rect, RectF bounds,
                    long duration) {
        super();

        this.bounds = bounds;
        this.fromView = fromView;
        this.toView = toView;
        this.rect = rect;

        // Starts as ended, so isReady() reports false until start() runs.
        this.ended = true;
        this.duration = duration;

        // Same size as rect but anchored at 0,0, so subclasses draw in view-local coordinates.
        this.localBounds = new Rect(0, 0, this.rect.width(), this.rect.height());

        this.fromView.setDrawer(this);
    }

    protected Rect getLocalBounds() {
        return this.localBounds;

    }

    @Override
    public boolean isReady() {
        return !this.hasEnded();
    }

    /**
     * Shared by cancel() and by subclass completion. It clears both views' backgrounds to
     * transparent, leaves currentBitmap on fromView, and then notifies the listener if one is set.
     */
    protected void finish() {

        this.ended = true;
        this.toView.setBackgroundColor(0);
        this.fromView.setBackgroundColor(0);
        this.fromView.setImageBitmap(this.currentBitmap);
        if (this.listener != null) {
            this.listener.onAnimationFinished();
        }
    }

    protected void startTimer() {
        this.startTime = SystemClock.uptimeMillis();
    }

    /**
     * Moves the start mark to now, so each call returns only the time since the previous call or
     * since startTimer.
     */
    protected long elapsedSinceLast() {
        long timeNow = SystemClock.uptimeMillis();
        long result = timeNow - this.startTime;
        startTime = timeNow;
        return result;
    }

    @Override
    public void start(Bitmap next, Bitmap current) {

        this.currentBitmap = current;
        this.nextBitmap = next;
        this.ended = false;

        if (this.currentBitmap == null) {

            // A missing current slide is replaced by a blank bitmap the size of the local bounds,
            // so subclasses always have a bitmap to draw.
            this.currentBitmap = createBitmap(this.getLocalBounds().width(), this.getLocalBounds().height());
        }

        this.toView.setImageBitmap(this.nextBitmap);
        if (this.nextBitmap == null) this.toView.setBackgroundColor(Color.BLACK);
        fromView.invalidate();
    }

    protected int computeFrameSize(long elapsed, int totalSize) {

        int frameSize = 0;

        if (elapsed > 0) {
            // Integer frames per duration. Duration 1000 and elapsed 33 give 30, so a total of 600
            // yields a step of 20. An elapsed above duration gives 0 frames and so a step of 0.
            int len = (int) (this.duration / elapsed);
            if (len > 0) {
                frameSize = totalSize / len;
            }
        }

        return frameSize;
    }

    protected Bitmap createBitmap(int width, int height) {
        return BitmapUtils.createBitmap(width, height, 1f, Bitmap.Config.ARGB_8888).bitmap;
    }

    @Override
    public void cancel() {
        finish();
    }

    @Override
    public boolean hasEnded() {
        return this.ended;
    }

}
