/*
 * Mask transition that clears a diamond growing from the center, its width kept to the slide's
 * aspect ratio, until it reaches the corners.
 */
package com.fenlerel.office.powerpoint.animations;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

public class DiamondAnimation extends MaskAnimation
{
    private int elapsed;
    private int height;
    private double aspectRatio;

    public DiamondAnimation(
        AnimationImageView fromView, AnimationImageView toView,
        Rect bounds2, RectF bounds,
        long duration)
    {
        super(fromView, toView, bounds2, bounds, duration);

        // The limit is the full height, not half, because a corner (W/2, H/2) meets the diamond's
        // edge only when halfHeight equals H.
        height = this.bounds.height();
        aspectRatio = (double) this.bounds.width() / this.bounds.height();
    }

    private void drawDiamond(Canvas canvas, int halfWidth, int halfHeight)
    {
        int centerX = bounds.width() / 2;
        int centerY = bounds.height() / 2;

        Path path = new Path();
        path.moveTo(centerX, centerY - halfHeight);
        path.lineTo(centerX + halfWidth, centerY);
        path.lineTo(centerX, centerY + halfHeight);
        path.lineTo(centerX - halfWidth, centerY);
        path.lineTo(centerX, centerY - halfHeight);
        path.close();
        path.setFillType(Path.FillType.EVEN_ODD);

        canvas.drawPath(path, clearPaint);
    }

    @Override
    protected boolean drawFrame(Canvas canvas, int step)
    {
        boolean cont = false;

        // Accumulated steps set the size, and earlier clears remain in the frame bitmap.
        elapsed += step;

        if (elapsed < height)
        {
            int halfHeight = elapsed;
            // For 800x600 bounds at 300, halfWidth is 400 and the vertices touch the midpoints of
            // all four edges.
            int halfWidth = (int) (aspectRatio * halfHeight);

            drawDiamond(canvas, halfWidth, halfHeight);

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
