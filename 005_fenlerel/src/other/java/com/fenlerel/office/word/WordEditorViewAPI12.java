package com.fenlerel.office.word;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.MotionEvent;

/**
 * WordEditorView for API level 12 and higher
 * Adds support for generic motion events (non-touch)
 */
public class WordEditorViewAPI12 extends WordEditorView
{
    public WordEditorViewAPI12(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    @Override
    public boolean onGenericMotionEvent(MotionEvent event)
    {
        //Generic events come from non-touch devices such as mouse or D-pad
        if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0)
            switch (event.getActionMasked())
            {
                //Scrolling using the mouse scroll wheel
                case MotionEvent.ACTION_SCROLL:
                    float vscroll = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                    float hscroll = event.getAxisValue(MotionEvent.AXIS_HSCROLL);
                    Rect drRect = new Rect();
                    // Each wheel event scrolls one fourteenth of the view, whatever its magnitude.
                    // A 1400 px high view moves 100 px per step.
                    int coef = 14;
                    getDrawingRect(drRect);
                    int verticalScroll = drRect.height() / coef;
                    int horizontalScroll = drRect.width() / coef;
                    
                    // Each wheel step scrolls by a fixed fraction of the view, opposite to the axis sign
                    if (vscroll < 0)
                        vscroll = verticalScroll;
                    else if (vscroll > 0)
                        vscroll = -verticalScroll;

                    if (hscroll < 0)
                        hscroll = horizontalScroll;
                    else if (hscroll > 0)
                        hscroll = -horizontalScroll;
                    
                    // A zero axis value leaves that direction unscrolled.
                    scrollBy((int) hscroll, (int) vscroll);
                    showPageToast();
                    
                    // The instanceof test also rules out null.
                    if ((accessibilityDelegate != null) && (accessibilityDelegate instanceof WordAccessibilityDelegate))
                        ((WordAccessibilityDelegate)accessibilityDelegate).notifyCursorMoved();
                    
                    // Scroll events are consumed. Other pointer actions fall through to the
                    // superclass.
                    return true;
            }
        
        return super.onGenericMotionEvent(event);
    }
}
