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
        boolean flag;
        // Handles only pointer-class sources, whose scroll events carry the vertical and
        // horizontal scroll axes.
        if((motionevent.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0)
        {
            switch(motionevent.getActionMasked())
            {
            default:
                flag = false;
                break;

            case MotionEvent.ACTION_SCROLL:
                float f = motionevent.getAxisValue(MotionEvent.AXIS_VSCROLL);
                float f1 = motionevent.getAxisValue(MotionEvent.AXIS_HSCROLL);
                Rect rect = new Rect();
                getDrawingRect(rect);
                int i = rect.height() / 14;
                int j = rect.width() / 14;
                // Each wheel event scrolls a fixed 1/14 of the view whatever its magnitude, e.g.
                // 50 px on a 700 px tall view. A positive wheel value scrolls toward the top.
                if(f < 0.0F)
                    f = i;
                else
                if(f > 0.0F)
                    f = -i;
                if(f1 < 0.0F)
                    f1 = j;
                else
                if(f1 > 0.0F)
                    f1 = -j;
                scrollBy((int)f1, (int)f);
                showPageInfo();
                if(accessibilityDelegate != null && (accessibilityDelegate instanceof AccessibilityTextHelper))
                    ((AccessibilityTextHelper)accessibilityDelegate).sendScrollEvent();
                flag = true;
                break;
            }
        } else
        {
            flag = false;
        }
        // Unhandled events go to the superclass.
        if(flag)
            return true;
        else
            return super.onGenericMotionEvent(motionevent);
    }
}
