package com.fenlerel.office.powerpoint;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;

/**
 * The frame that ResizableViewGroup draws around a selected shape: a blue outline whose padding,
 * the same on all four sides, is how far the resize handles reach beyond the frame (10dp).
 */
class HandleDrawable extends ShapeDrawable
{
    public HandleDrawable(Context context)
    {
        super(new RectShape());
        int reach = (int) (10.0f * context.getResources().getDisplayMetrics().density);
        setPadding(reach, reach, reach, reach);
        getPaint().setColor(Color.BLUE);
        getPaint().setStyle(Paint.Style.STROKE);
        getPaint().setStrokeWidth(2.0f);
    }
}
