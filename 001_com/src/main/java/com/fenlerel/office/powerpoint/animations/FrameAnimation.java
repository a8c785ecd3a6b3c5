/*
 * Base for strip-based transitions that render each frame into an offscreen bitmap and paint it
 * through draw. setBitmaps sizes that bitmap to the bounds and takes the step total from the strip
 * count. It then lets the subclass prepareFrames and runs a 33 ms loop that asks computeStep for a
 * step, draws with drawFrame and ends via finish.
 */
package com.fenlerel.office.powerpoint.animations;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

public abstract class FrameAnimation extends TransitionBase
{
    private boolean finished;
    private Bitmap frameBitmap;
    private Canvas frameCanvas;
    protected Rect viewRect = new Rect();
    protected Rect bounds6;
    protected int direction;
    protected int duration2;

    public FrameAnimation(
        AnimationImageView fromView, AnimationImageView toView,
        Rect viewRect, RectF bounds,
        int direction,
        long duration)
    {
        super(fromView, toView, viewRect, bounds, duration);

        this.direction = direction;
        // Placeholder step total; setBitmaps replaces it with the strip count before the loop
        // starts.
        this.duration2 = 60;
    }

    /**
     * One strip per 6 pixels along the animated axis, so a vertical run over a 600-pixel-high area
     * gives 100 strips. It reads bounds6, so it is valid only after setBitmaps has assigned it.
     */
    protected int getStripCount()
    {
        int stripCount;
        if (isVertical())
            stripCount = bounds6.height() / 6;
        else
            stripCount = bounds6.width() / 6;
        return stripCount;
    }

    abstract void prepareFrames();
    abstract boolean isVertical();
    abstract boolean isDone(int i);
    abstract void drawFrame(Canvas canvas);

    @Override
    public void setBitmaps(Bitmap fromBitmap, Bitmap toBitmap)
    {
        super.setBitmaps(fromBitmap, toBitmap);

        frameBitmap = createBitmap(
            getBounds().width(),
            getBounds().height()
        );
        frameCanvas = new Canvas(frameBitmap);

        bounds6 = getBounds();
        duration2 = getStripCount();

        finished = false;
        prepareFrames();

        resetTimer();

        fromView.postDelayed(new Runnable() {
            @Override
            public void run() {
                long elapsed = elapsedSinceLast();

                if (!finished && !hasEnded())
                {
                    int step = computeStep(elapsed, duration2);

                    // The last frame is still drawn once the strips are done.
                    if (step == 0 ||
                        isDone(step))
                    {
                        finished = true;
                    }

                    drawFrame(frameCanvas);
                    fromView.invalidate();
                    fromView.postDelayed(this, 33L);
                }
                else
                {
                    // Reached on the tick after finished was set, or when hasEnded reports true.
                    finish();
                }
            }
        }, 33L);
    }

    @Override
    public void draw(Canvas canvas)
    {
        // The offscreen bitmap is scaled into the current bounds.
        canvas.drawBitmap(frameBitmap, null, getBounds(), null);
    }
}
