/*
 * Draws a light grey tab: a band across the bottom third of the view with a triangle rising to a
 * tip on the top edge. setCenterOffset shifts the tip sideways, and onDraw clamps it so the tip
 * stays half a triangle width inside either side, storing the clamped value back. The shape is
 * filled, then outlined in translucent black on every edge but the bottom.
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

public class NamePopupPointer extends View
{
	private Rect bounds = new Rect();
	private Path path = new Path();
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Sideways shift of the tip from the centre in pixels; onDraw may overwrite it with a clamped
	 * value.
	 */
	private int centerOffset = 0;
	
	public NamePopupPointer(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs);
		init(context);
	}

	public NamePopupPointer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}
	
	public void setCenterOffset(int offset)
	{
		centerOffset = offset;
	}
	
	private void init(Context context)
	{
		try
		{
			paint.setColor(0x77000000);
		}
		catch (Throwable e)
		{
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		int saveCount = canvas.save();
		try
		{
			getDrawingRect(bounds);
			path.reset();
			int bottomShade = bounds.height() / 3;
			int boundsWidth = bounds.width();
			int pointerWidth = boundsWidth / 5;
			int sideWidth = (boundsWidth - pointerWidth) / 2;
			int boundsCenter = boundsWidth / 2;
			// Example for a 100 by 30 view: band 10 high, base 20, sides 40, centre 50, half base
			// 10. An offset of -45 puts the tip at 5, under 10, so it becomes 10 - 50 = -40 and
			// the base spans 0 to 20.
			int halfPointerWidth = pointerWidth / 2; 
			// keep the pointer tip inside the view
			if (centerOffset + boundsCenter < bounds.left + halfPointerWidth)
				centerOffset = halfPointerWidth + bounds.left - boundsCenter;
			else
				if (centerOffset + boundsCenter > bounds.right - halfPointerWidth)
					centerOffset = bounds.right - halfPointerWidth - boundsCenter;
			path.moveTo(bounds.left, bounds.bottom);
			path.lineTo(bounds.right, bounds.bottom);
			path.lineTo(bounds.right, bounds.bottom - bottomShade);
			path.lineTo(bounds.right - sideWidth + centerOffset, bounds.bottom - bottomShade);
			path.lineTo(boundsCenter + centerOffset, bounds.top);
			path.lineTo(bounds.left + sideWidth + centerOffset, bounds.bottom - bottomShade);
			path.lineTo(bounds.left, bounds.bottom - bottomShade);
			path.lineTo(bounds.left, bounds.bottom);
			path.close();
			// The clip is intersected with this view's bounds.
			// restoreToCount undoes it on both exit paths.
			canvas.clipRect(bounds);
			paint.setColor(0xffe6e6e6);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			canvas.drawPath(path, paint);
			
			// The second path is left open, so the stroke skips the bottom edge.
			paint.setColor(0x77000000);
			path.reset();
			path.moveTo(bounds.right, bounds.bottom);
			path.lineTo(bounds.right, bounds.bottom - bottomShade);
			path.lineTo(bounds.right - sideWidth + centerOffset, bounds.bottom - bottomShade);
			path.lineTo(boundsCenter + centerOffset, bounds.top);
			path.lineTo(bounds.left + sideWidth + centerOffset, bounds.bottom - bottomShade);
			path.lineTo(bounds.left, bounds.bottom - bottomShade);
			path.lineTo(bounds.left, bounds.bottom);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawPath(path, paint);
			canvas.restoreToCount(saveCount);
		}
		catch (Throwable e)
		{
			// Restoring here too undoes the clip when drawing fails.
			canvas.restoreToCount(saveCount);
			e.printStackTrace();
		}
	}
}
