/*
 * Draws a translucent dark gray rectangle over the panel's full measured bounds, then lets the
 * children draw on top of it. The white stroke paint and the rounded corners are gated by final
 * flags set to false, so as written only the square fill is painted.
 */
package com.fenlerel.adobepdfview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class PDFTransparentPanel extends RelativeLayout
{
    private final float density = getContext().getResources().getDisplayMetrics().density;
    private Paint fillPaint;
    private Paint strokePaint;
    private final boolean showFill = false;
    private final boolean roundCorners = false;
    private int cornerRadius = 5;
    
    public PDFTransparentPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Converts the radius from density-independent units to pixels, rounding to the nearest
        // whole pixel; e.g. density 1.5 gives 5 * 1.5 + 0.5 = 8.0, so 8 px.
        cornerRadius = (int)(cornerRadius * density + 0.5f);
        init();
    }
    
    private void drawPanel(Canvas canvas, RectF bounds, Paint paint)
    {
        if (roundCorners)
        {
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
        }
        else
        {
            canvas.drawRect(bounds, paint);
        }
    }
    
    private void init()
    {
        fillPaint = new Paint();
        fillPaint.setARGB(225, 75, 75, 75);
        fillPaint.setAntiAlias(true);
        
        strokePaint = new Paint();
        strokePaint.setARGB(255, 255, 255, 255);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2);
    }
    
    /**
     * @see android.view.ViewGroup#dispatchDraw(android.graphics.Canvas)
     */
    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        // Bounds are rebuilt on every draw from the measured size, so the fill follows any resize.
        RectF bounds = new RectF();
        bounds.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
        
        drawPanel(canvas, bounds, fillPaint);
        
        if (showFill)
        {
            drawPanel(canvas, bounds, strokePaint);
        }
        
        // Children are drawn last so they appear over the panel's background rather than under it.
        super.dispatchDraw(canvas);
    }
}
