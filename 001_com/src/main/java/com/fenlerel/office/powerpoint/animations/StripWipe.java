/*
 * Reveals the final bitmap through parallel strips spaced duration2 apart, each growing from zero
 * to duration2 pixels. Direction 1 gives horizontal strips growing downward; any other value gives
 * vertical strips growing rightward.
 */
package com.fenlerel.office.powerpoint.animations;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

public class StripWipe extends FrameAnimation {
    private Rect clipBounds = new Rect();
    
    public StripWipe(AnimationImageView fromView, AnimationImageView toView,
            Rect viewRect, RectF bounds, int direction, long duration) {
        super(fromView, toView, viewRect, bounds, 
                direction, duration);
    }

    @Override
    boolean isVertical() {
        return direction == 1;
    }

    @Override
    boolean isDone(int offset) {
        if (isVertical()) {
            viewRect.bottom += offset;
            if (viewRect.height() >= duration2) {
                return true;
            }   
        } else {
            viewRect.right += offset;
            if (viewRect.width() >= duration2) {
                return true;
            }       
        }
        return false;
    }

    @Override
    protected void prepareFrames() {
        if (isVertical()) {
            viewRect.set(0, 0, targetBounds.width(), 0);
        } else {
            viewRect.set(0, 0, 0, targetBounds.height());
        }
    }
    
    @Override
    public void drawFrame(Canvas canvas) {
        canvas.save();
        
        clipBounds.set(viewRect);
        // REPLACE discards any earlier clip, so the union below holds only this frame's strips.
        canvas.clipRect(clipBounds, Region.Op.REPLACE);
        int i = 0;
        // Copies are added until one starts past the far edge. For duration2 = 30 and a height of
        // 100, strips start at 0, 30, 60, 90 and 120, so the last strip covers the remainder.
        while (i <= (isVertical() ? targetBounds.bottom : targetBounds.right)) {
            if (isVertical()) {
                clipBounds.offset(0, duration2);
                i = clipBounds.top;
            } else {
                clipBounds.offset(duration2, 0);
                i = clipBounds.left;
            }
            canvas.clipRect(clipBounds, Region.Op.UNION);
        }
        
        canvas.drawBitmap(finalBitmap, null, targetBounds, null);
        canvas.restore();
    }
}
