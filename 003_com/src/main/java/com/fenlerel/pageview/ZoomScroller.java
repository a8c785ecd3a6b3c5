/*
 * Extends the scroll animation with a scale that moves from a start value to a target value over
 * the same duration.
 */
package com.fenlerel.pageview;

import android.content.Context;

public class ZoomScroller extends PageScroller {
    float currentScale;
    float targetScale;
    float startScale;

    public ZoomScroller(Context context) {
        super(context);
    }

    public void startZoom(int startX, int startY, float startScale,
            int dx, int dy, float targetScale, int duration) {
        this.startScale = startScale;
        currentScale = startScale;
        this.targetScale = targetScale;
        super.startScroll(startX, startY, dx, dy, duration);
    }

    public float getCurrentScale() {
        return currentScale;
    }

    public float getTargetScale() {
        return targetScale;
    }

    @Override
    public boolean isScrollDone() {
        // && binds tighter than ||, so the scroll is done when it is finished, or when position
        // and scale have all reached their targets.
        return isFinished() || getCurrX() == getFinalX() && getCurrY() == getFinalY()
                && getCurrentScale() == getTargetScale();
    }

    @Override
    public boolean computeScrollOffset() {
        boolean result = super.computeScrollOffset();

        if (result) {
            // The scale moves linearly in time and is capped at the target: with start 1, target 3
            // and a duration of 400, after 100 ms it is 1 + 2 * 100 / 400 = 1.5.
            currentScale = startScale + (targetScale - startScale)
                    * Math.min(getDuration(), timePassed()) / getDuration();
        }

        return result;
    }
}
