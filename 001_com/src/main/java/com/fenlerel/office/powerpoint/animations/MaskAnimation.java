/*
 * Base for transitions that erase growing shapes out of a copy of the starting slide. setBitmaps
 * draws the start bitmap into an ARGB frame bitmap and puts the final bitmap on toView. Every 33
 * ms it then turns elapsed time into a step via computeStep and hands that step to the subclass's
 * drawFrame, which cuts more of the frame away with clearPaint. draw paints the frame bitmap over
 * the bounds. The loop ends through finish when the step is 0, hasEnded is true or drawFrame
 * returns false.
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

public abstract class MaskAnimation extends TransitionBase
{
    private Bitmap frameBitmap;
    /**
     * CLEAR mode makes every pixel a shape covers fully transparent instead of painting a color.
     */
    protected Paint clearPaint = new Paint();

    protected abstract int getFrameCount();
    protected abstract boolean drawFrame(Canvas canvas, int step);

    public MaskAnimation(
        AnimationImageView fromView, AnimationImageView toView,
        Rect bounds2, RectF bounds,
        long duration)
    {
        super(fromView, toView, bounds2, bounds, duration);

        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    @Override
    public void setBitmaps(Bitmap fromBitmap, Bitmap finalBitmap)
    {
        // A missing start bitmap becomes a bounds-sized RGB_565 bitmap, so there is still
        // something to draw from.
        if (fromBitmap == null)
        {
            fromBitmap = BitmapUtils.createBitmap(
                getBounds().width(), getBounds().height(),
                1, Bitmap.Config.RGB_565
            )._bitmap;
        }

        // With no final bitmap the start bitmap is reused, so the transition ends on the same
        // image.
        if (finalBitmap == null)
        {
            finalBitmap = fromBitmap;
        }

        this.finalBitmap = finalBitmap;
        this.startBitmap = fromBitmap;
        this.ended = false;

        // ARGB_8888 is needed because the cleared pixels must carry alpha, and RGB_565 has no
        // alpha channel.
        frameBitmap = BitmapUtils.tryCreateBitmap(
            getBounds().width(), getBounds().height(),
            1, Bitmap.Config.ARGB_8888
        )._bitmap;

        // With no frame bitmap nothing is drawn, and finish is posted so the transition still ends.
        if (frameBitmap != null)
        {
            final Canvas frameCanvas = new Canvas(frameBitmap);
            frameCanvas.drawBitmap(fromBitmap, null, getBounds(), null);

            toView.setImageBitmap(finalBitmap);
            fromView.invalidate();

            resetTimer();
            fromView.postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    long elapsed = elapsedSinceLast();
                    int step = computeStep(elapsed, getFrameCount());

                    if (step == 0 ||
                        hasEnded())
                    {
                        finish();
                    }
                    else
                    {
                        // A tick with no elapsed time draws nothing and just waits for the next
                        // one.
                        if (elapsed == 0)
                        {
                            fromView.postDelayed(this, 33L);
                        }
                        else
                        {
                            if (!drawFrame(frameCanvas, step))
                            {
                                finish();
                            }
                            else
                            {
                                fromView.postDelayed(this, 33L);
                                fromView.invalidate();
                            }
                        }
                    }
                }
            }, 33L);
        }
        else
        {
            fromView.post(new Runnable() {
                @Override
                public void run()
                {
                    finish();
                }
            });
        }
    }

    @Override
    public void draw(Canvas canvas)
    {
        if (frameBitmap != null)
        {
            canvas.drawBitmap(frameBitmap, null, getBounds(), null);
        }
    }
}
