/*
 * Reveals the final bitmap through fifteen interleaved bars: even-indexed bars slide in from one
 * edge and odd-indexed bars from the opposite edge. prepareFrames seeds two zero-length bar
 * rectangles, and isDone grows both by each step's offset. drawFrame clips to copies of each bar
 * and draws the bitmap shifted to follow it.
 */
package com.fenlerel.office.powerpoint.animations;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

public class BlindsWipe extends FrameAnimation {
    /**
     * Shape of the odd-indexed bars; its leading edge moves from the far side toward zero.
     */
    private Rect otherBarBounds = new Rect();
    private RectF barRectF = new RectF();
    
    public BlindsWipe(AnimationImageView fromView, AnimationImageView toView,
            Rect viewRect, RectF bounds, int direction, long duration) {
        super(fromView, toView, viewRect, bounds, 
                direction, duration);
    }

    @Override
    boolean isDone(int offset) {
        if (isVertical()) {
            // Both bars move by the same offset and finish together; the final values are clamped
            // so the last frame shows the bitmap in place.
            viewRect.right += offset;
            otherBarBounds.left -= offset;
            if (viewRect.width() >= getBounds().width()) {
                viewRect.right = getBounds().width();
                otherBarBounds.left = 0;
                return true;
            }
        } else {
            viewRect.bottom += offset;
            otherBarBounds.top -= offset;
            if (viewRect.height() >= getBounds().height()) {
                viewRect.bottom = getBounds().height();
                otherBarBounds.top = 0;
                return true;
            }
        }
        return false;
    }
    
    @Override
    protected int getSteps() {
        if (isVertical()) {
            return getBounds().width();
        } else {
            return getBounds().height();
        }       
    }

    @Override
    void prepareFrames() {
        if (isVertical()) {
            // Bar thickness is the height over 15 in integer division: for a height of 300 each
            // bar is 20 pixels.
            viewRect.set(0, 0, 0, getBounds().height() / 15);
            otherBarBounds.set(getBounds().width(), 0, getBounds().width(),
                    getBounds().height() / 15);
        } else {
            viewRect.set(0, 0, getBounds().width() / 15, 0);
            otherBarBounds.set(0, getBounds().height(), getBounds().width() / 15,
                    getBounds().height());
        }
    }
    
    @Override
    boolean isVertical() {
        return direction == 0;
    }

    @Override
    public void drawFrame(Canvas canvas) {
        canvas.save();

        // Intersecting with an empty rectangle empties the clip, so the unions that follow build
        // it from the bars alone.
        canvas.clipRect(0, 0, 0, 0);
        clipBars(canvas, viewRect, 0);
        barRectF.set(targetBounds);
        if (isVertical()) {
            // Shifting left by width minus viewRect.right keeps the bitmap's right edge on the
            // growing bar, so the content slides in rather than being uncovered in place.
            barRectF.offsetTo(viewRect.right - getBounds().width(), 0);
        } else {
            barRectF.offsetTo(0, viewRect.bottom - getBounds().height());
        }
        canvas.drawBitmap(finalBitmap, null, barRectF, null);
  
        canvas.clipRect(0, 0, 0, 0);
        clipBars(canvas, otherBarBounds, 1);
        barRectF.set(targetBounds);
        if (isVertical()) {
            barRectF.offsetTo(otherBarBounds.left, 0);
        } else {
            barRectF.offsetTo(0, otherBarBounds.top);
        }
        canvas.drawBitmap(finalBitmap, null, barRectF, null);
        canvas.restore();
    }
 
    /**
     * Places rect at every second bar from start (0 gives bars 0, 2 ... 14; 1 gives 1, 3 ... 13)
     * and unions each into the clip. It then returns rect to the first position, so isDone and the
     * next frame start from offset zero.
     */
    private void clipBars(Canvas canvas, Rect rect, int start) {
        for (int i = start; i < 15; i += 2) {
            if (isVertical()) {
                rect.offsetTo(rect.left, getBounds().height() / 15 * i);
            } else {
                rect.offsetTo(getBounds().width() / 15 * i, rect.top);
            }
            canvas.clipRect(rect, Region.Op.UNION);
        }
        if (isVertical()) {
            rect.offsetTo(rect.left, 0);
        } else {
            rect.offsetTo(0, rect.top);
        }
    }
}
