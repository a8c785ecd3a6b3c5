/*
 * Interface to a slide view: exposes the view, sets scale, scale mode and touch, handles keys,
 * reports scale gestures and returns the current position.
 */
package com.fenlerel.office.powerpoint;

import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.View;

public interface SlideViewController
{

    View getView();

    void setOnChangeEvent(ScaleChangeListener onChangeEvent);

    void setTouchEnabled(boolean touchEnabled);

    void setScale(float scale);

    boolean onKeyDown(int keyCode, KeyEvent event);

    void requestLayout();

    void setInScaleMode(boolean scaleMode);

    RectF getCurrentPosition();

    public interface ScaleChangeListener
    {
        void onScaleStart();

        void onScaleEnd();
    }

    void resetView();

}
