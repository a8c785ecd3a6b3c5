/*
 * A view that can be zoomed and scrolled, exposed to callers through these methods. setListener
 * registers a Listener whose onStarted and onFinished callbacks bracket an operation; which
 * operation is decided by the implementation.
 */
package com.fenlerel.office.powerpoint;

import android.graphics.PointF;
import android.view.KeyEvent;
import android.view.View;

public abstract interface ZoomableView {
    public abstract PointF getScrollOffset();

    public abstract View getView();

    public abstract boolean onKeyDown(int keyCode, KeyEvent event);

    public abstract void requestLayout();

    public abstract void resetZoom();

    public abstract void setListener(Listener listener);

    public abstract void setScrollEnabled(boolean enabled);

    public abstract void setZoom(float zoom);

    public abstract void setZoomEnabled(boolean enabled);


    public interface Listener {
        public abstract void onFinished();

        public abstract void onStarted();
    }

}
