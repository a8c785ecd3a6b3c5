/*
 * Mask transition that clears a cross from the center outward, with a horizontal and a vertical
 * band widening together in the slide's proportions until the bands reach the edges.
 */
package com.fenlerel.office.powerpoint.animations;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

public class CrossAnimation extends MaskAnimation
{
    private int elapsed;
    private int height;
    private double aspectRatio;

    public CrossAnimation(
        AnimationImageView fromView, AnimationImageView toView,
        Rect bounds2, RectF bounds,
        long duration)
    {
        super(fromView, toView, bounds2, bounds, duration);

        // Half the bounds height, which serves both as the growth limit and as the center row.
        height = this.bounds.height() / 2;
        aspectRatio = (double) this.bounds.width() / this.bounds.height();
    }

    private void drawCross(Canvas canvas, int halfWidth, int halfHeight)
    {
        int centerX = bounds.width() / 2;
        int centerY = height;

       RectF rectVertical = new RectF(
           centerX - halfWidth, 0,
           centerX + halfWidth, bounds.height()
       );

       RectF rectHorizontal = new RectF(
            0, centerY - halfHeight,
            bounds.width(), centerY + halfHeight
        );

        canvas.drawRect(rectVertical, clearPaint);
        canvas.drawRect(rectHorizontal, clearPaint);
    }

    @Override
    protected boolean drawFrame(Canvas canvas, int step)
    {
        boolean cont = false;

        // Steps accumulate across frames, and earlier clears stay in the frame bitmap, so each
        // frame only widens the cross.
        elapsed += step;

        if (elapsed < height)
        {
            int halfHeight = elapsed;
            // For 800x600 bounds, an accumulated 90 gives halfWidth 120, which clears a vertical
            // band from x 280 to 520 and a horizontal band from y 210 to 390.
            int halfWidth = (int) (aspectRatio * halfHeight);

            drawCross(canvas, halfWidth, halfHeight);

            cont = true;
        }

        return cont;
    }

    @Override
    protected int getFrameCount()
    {
        return height;
    }
}
