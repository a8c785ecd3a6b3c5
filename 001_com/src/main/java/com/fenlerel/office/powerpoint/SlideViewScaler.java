/*
 * Converts coordinates between slide and view space at a current scale, and lets listeners
 * register for scale changes.
 */
package com.fenlerel.office.powerpoint;

public interface SlideViewScaler
{
    float getScale();

    interface ScaleListener
    {
        void onScaleChanged();
    }

    void addScaleListener(ScaleListener listener);

    float toViewX(float slideX);

    float toViewY(float slideY);

    float toSlideX(float viewX);

    float toSlideY(float viewY);
}
