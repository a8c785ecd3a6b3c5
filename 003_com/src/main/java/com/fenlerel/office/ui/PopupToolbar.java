/*
 * LinearLayout toolbar whose content comes from a layout resource, given either through the
 * popupToolbar styled attribute or through setLayoutResource. show and hide fade it over 500 ms
 * while switching its visibility. Every touch event that reaches it is first reported to an
 * optional ToolbarListener and then dispatched normally.
 */
package com.fenlerel.office.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;

import com.fenlerel.office.AppResources;

public class PopupToolbar extends LinearLayout
{

    private ToolbarListener touchListener;

    public interface ToolbarListener
    {
        public void onToolbarTouch (MotionEvent event);
    }

    public PopupToolbar (Context context)
    {
        this (context, null);
    }

    public PopupToolbar (Context context, AttributeSet attrs)
    {
        super (context, attrs);

        setFocusable (false);

        TypedArray arr = context.obtainStyledAttributes (attrs, AppResources.AppStyleables.popupToolbar);
        // Index 0 of the popupToolbar styleable holds the layout id, and 0 means none was set. The
        // array is recycled before anything is inflated.
        int layoutId = arr.getResourceId (0, 0);
        arr.recycle ();

        // The layout is inflated with attachToRoot true, so its views become children of this
        // toolbar.
        if (layoutId != 0)
            ((LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE)).inflate (layoutId, this,
                                                                                                   true);
    }

    public void hide ()
    {
        animateVisibility (GONE, 1.0f, 0.0f);
    }

    public void show ()
    {
        animateVisibility (VISIBLE, 0.0f, 1.0f);
    }

    public void setLayoutResource (int resid)
    {
        // Old children are removed first, so a new layout replaces the previous one instead of
        // stacking on it.
        removeAllViews ();

        ((LayoutInflater) getContext ().getSystemService (Context.LAYOUT_INFLATER_SERVICE)).inflate (resid, this,
                                                                                                     true);
    }

    private void animateVisibility (int visibility, float alphaFrom, float alphaTo)
    {
        AlphaAnimation anim = new AlphaAnimation (alphaFrom, alphaTo);
        anim.setDuration (500);
        startAnimation (anim);

        // Visibility is set at once, without waiting for the fade to finish.
        setVisibility (visibility);
    }

    public void setTouchListener (ToolbarListener listener)
    {
        touchListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent (MotionEvent ev)
    {
        // The listener can only observe the event and cannot consume it, because the result of
        // super is always returned.
        if (touchListener != null)
            touchListener.onToolbarTouch (ev);

        return super.dispatchTouchEvent (ev);
    }
}
