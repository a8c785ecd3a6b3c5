/*
 * Shared base for transitions that draw onto an actor view over a back view. The constructor links
 * the transition to the actor view, and the transition starts out ended. setBitmaps supplies the
 * start and final images and makes the transition live. stop ends it, shows the final bitmap and
 * notifies the listener. Subclasses use resetTimer, elapsedSinceLast and computeStep to turn real
 * elapsed time into pixel steps.
 */
package com.fenlerel.office.powerpoint.animations;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import com.fenlerel.util.BitmapUtils2;

public abstract class TransitionBase extends ActorBase {
    protected AnimationImageView actorView, backView;
    protected long duration;
    protected boolean ended;

    protected Bitmap startBitmap;
    protected Bitmap finalBitmap;

    protected RectF area;
    protected Rect bounds;
    private Rect boundsRect;
    private long lastTime;

    /**
     * boundsRect keeps only the size of bounds, placed at the origin, and it is the rect that
     * getBounds returns.
     */
    TransitionBase(AnimationImageView actorView, AnimationImageView backView, Rect bounds, RectF area, long duration) {
        this.area = area;
        this.actorView = actorView;
        this.backView = backView;
        this.bounds = bounds;
        this.ended = true;
        this.duration = duration;
        boundsRect = new Rect(0, 0, this.bounds.width(), this.bounds.height());

        this.actorView.setAnimationActor(this);
    }

    /**
     * A null final bitmap is replaced by a blank ARGB_8888 bitmap of the bounds size, so later
     * draws always have something to paint. A null start bitmap gives a black back view instead.
     */
    public void setBitmaps(Bitmap startBitmap, Bitmap finalBitmap) {
        this.finalBitmap = finalBitmap;
        this.startBitmap = startBitmap;
        this.ended = false;

        if (this.finalBitmap == null) {
            this.finalBitmap = createBitmap(getBounds().width(), getBounds().height());
        }

        backView.setImageBitmap(this.startBitmap);

        if (this.startBitmap == null) {
            backView.setBackgroundColor(Color.BLACK);
        }

        actorView.invalidate();
    }

    protected Rect getBounds() {
        return boundsRect;
    }

    protected Bitmap createBitmap(int width, int height) {
        return BitmapUtils2.createBitmap(width, height, 1.0f, Bitmap.Config.ARGB_8888)._bitmap;
    }

    @Override
    public boolean isReady() {
        return !hasEnded();
    }

    @Override
    public void cancel() {
        stop();
    }

    public boolean hasEnded() {
        return ended;
    }

    /**
     * The listener is notified after the views show the final bitmap. Calling stop again notifies
     * it again.
     */
    protected void stop() {
        ended = true;
        backView.setBackgroundColor(Color.TRANSPARENT);
        actorView.setBackgroundColor(Color.TRANSPARENT);
        actorView.setImageBitmap(finalBitmap);
        if (callback != null) {
            callback.onFinished();
        }
    }

    /**
     * Divides the distance by how many intervals fit into the duration. A duration of 1000 with an
     * interval of 33 gives 30, so 600 pixels become steps of 20. The step is 0 when the interval
     * is 0 or less, or longer than the duration.
     */
    protected int computeStep(long interval, int pixelDistance) {
        int step = 0;
        if (interval > 0) {
            int numSteps = (int) (duration / interval);
            if (numSteps > 0) {
                step = pixelDistance / numSteps;
            }
        }
        return step;
    }

    protected void resetTimer() {
        lastTime = SystemClock.uptimeMillis();
    }

    /**
     * Moves lastTime forward, so each call measures only the time since the previous call or since
     * resetTimer.
     */
    protected long elapsedSinceLast() {
        long time = SystemClock.uptimeMillis();
        long delta = time - lastTime;
        lastTime = time;
        return delta;
    }
}
