/*
 * A WebView that passes each touch event to VersionCompatibilityUtils.onWebViewTouch before the
 * normal WebView handling.
 */
package com.fenlerel.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NzbWebView extends WebView
{
    int touchFlags;

    public NzbWebView(Context context)
    {
        super(context);
    }

    public NzbWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public NzbWebView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The helper's result is not used; the return value always comes from the superclass.
        VersionCompatibilityUtils.getInstance().onWebViewTouch(this, event);
        return super.onTouchEvent(event);
    }
}
