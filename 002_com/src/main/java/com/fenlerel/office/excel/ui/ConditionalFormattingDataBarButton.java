/*
 * Draws a button face that previews data bars in the first grid column, painted in _color over
 * GridPatternView's background and under its grid lines, marks and pressed overlay. Nothing is
 * drawn until the cells have a positive size.
 */
package com.fenlerel.office.excel.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

public class ConditionalFormattingDataBarButton extends GridPatternView
{
	/**
	 * Bar fill color; it stays transparent until a caller assigns one.
	 */
	public int _color = Color.TRANSPARENT;
	
	public ConditionalFormattingDataBarButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	protected void drawDataBars(Canvas canvas)
	{
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setColor(_color);
		
		// The long bar is half the cell width less a 2 px inset, and the short bar is half of
		// that. With cellWidth 42, the long bar is 20 px and the short one 10 px.
		int data1width = (cellWidth - 2) >> 1;
		int gap = data1width >> 1;		
		int left = gridLeft + 2;
		int top = gridTop + 2;
		int right1 = left + data1width;
		int right2 = left + gap;
		int bottom = top + cellHeight - 2;
		
		
		// Rows 0 and 2 get the short bar and rows 1 and 3 the long one, each starting 2 px inside
		// its cell.
		for (int i = 0; i < 4; i++)
		{		
			if (i % 2 != 0)
			{
				canvas.drawRect(left, top, right1, bottom, paint);
			}
			else
			{
				canvas.drawRect(left, top, right2, bottom, paint);
			}			
			top += cellHeight;			
			bottom += cellHeight;
		}
	}	
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		try
		{
			super.onDraw(canvas);
			if (cellWidth < 1 || cellHeight < 1)
				return;
			drawBackground(canvas);
			drawDataBars(canvas);
			drawGridLines(canvas);
			drawMarks(canvas);
			drawPressedOverlay(canvas);
		}
		catch (Throwable th)
		{
			
		}
	}
}
