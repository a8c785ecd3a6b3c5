/*
 * Adds scroll handling for pointer devices to WordEditorView. Each scroll event moves the view by
 * one fourteenth of the visible height or width, shows the page info and sends a scroll event when
 * the accessibility helper is an AccessibilityTextHelper. Events it does not handle go to the base
 * class.
 */
package com.fenlerel.office.word;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.MotionEvent;

public class WordEditorViewAPI12 extends WordEditorView
{

    public WordEditorViewAPI12(Context context, AttributeSet attributeset)
    {
        super(context, attributeset);
    }

    public boolean onGenericMotionEvent(MotionEvent motionevent)
    {
        boolean handled;
        // Handles only pointer-class sources, whose scroll events carry the vertical and
        // horizontal scroll axes.
        if((motionevent.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0)
        {
            switch(motionevent.getActionMasked())
            {
            default:
                handled = false;
                break;

            case MotionEvent.ACTION_SCROLL:
                float scrollY = motionevent.getAxisValue(MotionEvent.AXIS_VSCROLL);
                float scrollX = motionevent.getAxisValue(MotionEvent.AXIS_HSCROLL);
                Rect bounds = new Rect();
                getDrawingRect(bounds);
                // Fixed steps; e.g. a 700-pixel-tall view moves 50 pixels per event.
                int stepY = bounds.height() / 14;
                int stepX = bounds.width() / 14;
                // Only the sign of each axis counts: a negative value becomes a positive step and
                // a positive value a negative one, and zero leaves that axis unscrolled.
                if(scrollY < 0.0F)
                    scrollY = stepY;
                else
                if(scrollY > 0.0F)
                    scrollY = -stepY;
                if(scrollX < 0.0F)
                    scrollX = stepX;
                else
                if(scrollX > 0.0F)
                    scrollX = -stepX;
                scrollBy((int)scrollX, (int)scrollY);
                showPageInfo();
                if(accessibilityDelegate != null && (accessibilityDelegate instanceof AccessibilityTextHelper))
                    ((AccessibilityTextHelper)accessibilityDelegate).sendScrollEvent();
                handled = true;
                break;
            }
        } else
        {
            handled = false;
        }
        if(handled)
            return true;
        else
            return super.onGenericMotionEvent(motionevent);
    }
}
