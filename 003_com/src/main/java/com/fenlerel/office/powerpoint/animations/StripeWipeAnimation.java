/*
 * Draws currentBitmap through parallel stripes spaced stepCount pixels apart, which thicken each
 * frame until they meet, using the frame timing of TimedFrameAnimation. A duration2 value of 1
 * gives horizontal stripes growing downward; any other value gives vertical stripes growing
 * rightward.
 */
package com.fenlerel.office.powerpoint.animations;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

public class StripeWipeAnimation extends TimedFrameAnimation {

    private Rect tempClip;

    public StripeWipeAnimation(SlideAnimationImageView fromView, SlideAnimationImageView toView, Rect rect, RectF bounds, int direction, long duration) {
        super(fromView, toView, rect, bounds, direction, duration);

        this.tempClip = new Rect();
    }

    @Override
    boolean isHorizontal() {
        return (this.duration2 == 1);
    }

    @Override
    protected void prepare() {
        if (isHorizontal()) {
            // Starts as a zero-thickness stripe along the top edge, or along the left edge for
            // vertical stripes.
            this.tmpRect.set(0, 0, bounds.width(), 0);
        } else {
            this.tmpRect.set(0, 0, 0, bounds.height());
        }
    }

    @Override
    boolean isFinished(int frameAmount) {
        // Thickens the stripe by frameAmount and reports done once it is at least stepCount thick,
        // at which point the stripes cover the gaps between them.
        boolean result = true;

        if (isHorizontal()) {
            this.tmpRect.bottom += frameAmount;

            if (tmpRect.height() < this.stepCount) result = false;
        } else {
            this.tmpRect.right += frameAmount;

            if (tmpRect.width() < this.stepCount) result = false;
        }
        return result;
    }

    // Repeats the growing stripe every stepCount pixels across the slide
    @Override
    public void drawFrame(Canvas canvas) {

        canvas.save();
        tempClip.set(tmpRect);
        canvas.clipRect(tempClip, Region.Op.REPLACE);

        // Adds copies of the stripe shifted by stepCount until one starts past the far edge. With
        // stepCount 50 and a 600 pixel height, copies sit at 50, 100 and so on, the last at 650.
        int max = 0;
        int limit = this.isHorizontal() ? this.bounds.bottom : this.bounds.right;
        while (max <= limit) {
            if (this.isHorizontal()) {
                tempClip.offset(0, stepCount);
                max = tempClip.top;
            } else {
                tempClip.offset(stepCount, 0);
                max = tempClip.left;
            }
            canvas.clipRect(tempClip, Region.Op.UNION);
        }
        canvas.drawBitmap(currentBitmap, null, bounds, null);
        canvas.restore();
    }
}
