package com.fenlerel.office.powerpoint;

import android.graphics.PointF;
import android.view.KeyEvent;
import android.view.View;

/**
 * A view that can be zoomed and scrolled, with zoom and scroll each switchable on or off.
 */
public abstract interface ZoomableView {
    public abstract PointF getScrollOffset();

    public abstract View getView();

    public abstract boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent);

    public abstract void requestLayout();

    public abstract void resetZoom();

    public abstract void setListener(Listener paramListener);

    public abstract void setScrollEnabled(boolean paramBoolean);

    public abstract void setZoom(float paramFloat);

    public abstract void setZoomEnabled(boolean paramBoolean);


    /**
     * Receives start and finish notifications.
     */
    public interface Listener {
        public abstract void onFinished();

        public abstract void onStarted();
    }

}
