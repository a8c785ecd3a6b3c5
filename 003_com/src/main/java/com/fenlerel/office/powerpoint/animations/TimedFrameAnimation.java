package com.fenlerel.office.powerpoint.animations;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

public abstract class TimedFrameAnimation extends BitmapAnimation {
    /** Total passed to the frame size computation */
    protected int stepCount;
    protected int duration2;
    private boolean done;
    protected Rect bounds;
    protected Rect tmpRect = new Rect();
    private Bitmap frameBitmap;
    private Canvas frameCanvas;

    public TimedFrameAnimation(SlideAnimationImageView fromView, SlideAnimationImageView toView,
            Rect bounds, RectF fromClip, int stepSize, long elapsed) {
        super(fromView, toView, bounds, fromClip, elapsed);
        duration2 = stepSize;
        // start() replaces this with getStepCount() once the bounds are known.
        stepCount = 60;
    }

    abstract void prepare();
    /** Returns whether the animation is complete for the given frame size */
    abstract boolean isFinished(int size);
    /** Indicates whether the frame extends horizontally */
    abstract boolean isHorizontal();
    /**
     * Draws the next frame of the animation to the given canvas.
     */
    abstract void drawFrame(Canvas canvas);

    /**
     * Returns a sixth of the bounds along the animated axis, used as the total
     * for the frame size computation.
     */
    protected int getStepCount() {
        // A height of 600 with horizontal frames gives 100.
        return isHorizontal() ? bounds.height() / 6 : bounds.width() / 6;
    }

    @Override
    public void start(Bitmap currentBitmap, Bitmap nextBitmap) {
        super.start(currentBitmap, nextBitmap);
        // The frame bitmap matches the local bounds and is drawn back into the same bounds in
        // draw().
        frameBitmap = createBitmap(getLocalBounds().width(), getLocalBounds().height());
        frameCanvas = new Canvas(frameBitmap);
        // bounds has to be set before getStepCount() runs, because getStepCount() reads it.
        bounds = getLocalBounds();
        stepCount = getStepCount();
        done = false;

        prepare();

        startTimer();
        fromView.postDelayed(new Runnable() {
            public void run() {
                if (hasEnded()) {
                    return;
                }
                long msec = elapsedSinceLast();
                if (done || hasEnded()) {
                    finish();
                } else {
                    int size = computeFrameSize(msec, stepCount);

                    // The current frame is still drawn after done is set. finish() runs on the
                    // next tick.
                    if (size == 0 || isFinished(size)) {
                        done = true;
                    }

                    drawFrame(frameCanvas);

                    fromView.invalidate();
                    // Ticks run every 33 ms, about 30 frames per second.
                    fromView.postDelayed(this, 33);
                }
            }
        }, 33);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(frameBitmap, null, getLocalBounds(), null);
    }
};
