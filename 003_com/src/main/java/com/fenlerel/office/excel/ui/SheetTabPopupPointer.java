/*
 * Draws a pointer shape that fills its own bounds: a light gray bar across the top third, with a
 * triangle hanging from it down to the bottom edge. The triangle's tip is shifted sideways by
 * pointerOffset. A second pass strokes a translucent black outline along every edge except the top
 * one.
 */
package com.fenlerel.office.excel.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;

public class SheetTabPopupPointer extends View 
{
	private Rect bounds = new Rect();
    private Path path = new Path();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Horizontal shift of the tip from the view's center, in pixels. onDraw clamps it and writes
     * the clamped value back.
     */
    private int pointerOffset = 0;
    
    public SheetTabPopupPointer(Context context, AttributeSet attrs)
    {
        super(context,attrs);
        init(context);
    }

    public SheetTabPopupPointer(Context context, AttributeSet attrs, int defStyle)
    {
        super(context,attrs);
        init(context);
    }

    private void init(Context context)
    {
    	try {
			// onDraw sets both colors itself before each use, so this starting value never reaches
			// the canvas.
			paint.setColor(0x77000000);
		} catch (Throwable e) {
		}
    }
    
    public void setPointerOffset(int offset)
    {
    	pointerOffset = offset;
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
    	try {			
			getDrawingRect(bounds);
			         
			//leave this code in order to clip the path to bounds
			int canvasState = canvas.save();
			path.reset();
			
			// Example for a 100 by 30 view at the origin: pointerRadius 10, pointerW 20, pointerX
			// 40, cx 50 and d 10. With offset 0, the triangle's base runs from x 40 to 60 at y 10
			// and its tip is at (50, 30).
			int pointerRadius = bounds.height()/3;	
			int pointerW = bounds.width()/5;
			int pointerX = (bounds.width()-pointerW)/2;
			int cx = bounds.width()/2;
			int d = pointerW/2;
			// Keeps the tip at least d inside the left and right edges. In the 100-wide example
			// the offset is held between -40 and 40, so 60 becomes 40 and the base then ends at x
			// 100.
			if(pointerOffset + cx < bounds.left + d)
				pointerOffset = bounds.left + d - cx;
			else if(pointerOffset + cx > bounds.right - d)
				pointerOffset = bounds.right - d - cx;
			
			path.moveTo(bounds.left, bounds.top);
			path.lineTo(bounds.right, bounds.top);
			path.lineTo(bounds.right, bounds.top + pointerRadius);
			path.lineTo(bounds.right - pointerX + pointerOffset, bounds.top + pointerRadius);
			path.lineTo(cx + pointerOffset, bounds.bottom);
			path.lineTo(bounds.left + pointerX + pointerOffset, bounds.top + pointerRadius);
			path.lineTo(bounds.left, bounds.top + pointerRadius);
			path.lineTo(bounds.left, bounds.top);
			path.close();
			
			// Clipping to bounds keeps the stroked outline inside the view; restoreToCount below
			// undoes the clip.
			canvas.clipRect(bounds);			
			paint.setColor(0xFFE6E6E6);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			canvas.drawPath(path, paint);
			
			paint.setColor(0x77000000);
			path.reset();
			// This path is left open, so the top edge gets no outline.
			path.moveTo(bounds.right, bounds.top);
			path.lineTo(bounds.right, bounds.top + pointerRadius);
			path.lineTo(bounds.right - pointerX + pointerOffset, bounds.top + pointerRadius);
			path.lineTo(cx + pointerOffset, bounds.bottom);
			path.lineTo(bounds.left + pointerX + pointerOffset, bounds.top + pointerRadius);
			path.lineTo(bounds.left, bounds.top + pointerRadius);
			path.lineTo(bounds.left, bounds.top);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawPath(path, paint);
			
			canvas.restoreToCount(canvasState);
		} catch (Throwable e) {
			e.printStackTrace();
		}
    }

}
