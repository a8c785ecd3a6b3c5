/*
 * Reveals the final bitmap through a staggered grid of cells, each growing from its leading edge
 * until it spans duration2 pixels, with alternate rows shifted by half a cell. prepareFrames sets
 * the seed cell, isDone grows it, and drawFrame replicates it across the target.
 */
package com.fenlerel.office.powerpoint.animations;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

public class CheckerboardWipe extends FrameAnimation {
    protected int offsetStep;
    private Rect clipBounds = new Rect();
    
    public CheckerboardWipe(AnimationImageView fromView, AnimationImageView toView,
            Rect bounds, RectF clip, int direction, long duration) {
        super(fromView, toView, bounds, clip, 
                direction, duration);
    }

    @Override
    boolean isVertical() {
        return direction == 0;
    }

    @Override
    boolean isDone(int offset) {
        if (isVertical()) {
            viewRect.right += offset;
            if (viewRect.width() >= duration2) {
                return true;
            }   
        } else {
            viewRect.bottom += offset;
            if (viewRect.height() >= duration2) {
                return true;
            }       
        }
        return false;
    }
    
    @Override
    void prepareFrames() {
        // For duration2 = 40, offsetStep is 20: rows are 20 pixels apart, and in the vertical case
        // the seed cell starts 20 pixels left of the origin with zero width.
        offsetStep = Math.round(duration2 / 2f);
        if (isVertical()) {
            viewRect.set(-offsetStep, 0, -offsetStep, offsetStep);
        } else {
            viewRect.set(0, -offsetStep, offsetStep, -offsetStep);
        }
    }
    
    @Override
    public void drawFrame(Canvas canvas) {
        canvas.save();
        final int xOffset = Math.round(duration2 / 2f);

        clipBounds.set(0, 0, 0, 0);
        // REPLACE with an empty rectangle resets the clip, so only this frame's cells are unioned
        // in below.
        canvas.clipRect(clipBounds, Region.Op.REPLACE);
        clipBounds.set(viewRect);
        int index = 0;
        while (clipBounds.top <= targetBounds.bottom) {
            // Even rows shift right by half a cell, which gives the checkerboard stagger.
            final int rowOffset = index++ % 2 == 0 ? xOffset : 0;
            
            clipBounds.offsetTo(rowOffset + viewRect.left, clipBounds.top);
            while (clipBounds.left < targetBounds.right) {
                canvas.clipRect(clipBounds, Region.Op.UNION);
                clipBounds.offset(duration2, 0);
            }
            clipBounds.offset(0, offsetStep);
        }

        canvas.drawBitmap(finalBitmap, null, targetBounds, null);
        canvas.restore();
    }
}
