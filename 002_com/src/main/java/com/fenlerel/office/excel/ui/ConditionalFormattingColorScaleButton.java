/*
 * Draws a button face that previews a color scale in the first column of the grid from
 * GridPatternView. onDraw layers the background, four color cells, grid lines, marks and the
 * pressed overlay, and draws nothing until the cells have a positive size. The constructor sets
 * colorScale.fwS to 1.0 and fwT to 4.0, the same range as the values passed to ag while drawing.
 */
package com.fenlerel.office.excel.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

public class ConditionalFormattingColorScaleButton extends GridPatternView
{
	public final org.apache.poi.hssf.usermodel.d.k colorScale = new org.apache.poi.hssf.usermodel.d.k();

	
	public ConditionalFormattingColorScaleButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);	
		colorScale.fwS = 1.0;
		colorScale.fwT = 4.0;
	}
	
	
	protected void drawColorScale(Canvas canvas)
	{
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
				
		int top = gridTop;
		int right = gridLeft + cellWidth;
		int bottom = gridTop + cellHeight;
		
		
		// The first three rows take the colors returned by ag for 4.0, 3.0 and 2.0, one cell high
		// each.
		for (int i = 0; i < 3; i++)
		{
			int color = colorScale.ag(4.0 - i); 
			paint.setColor(color);
			canvas.drawRect(gridLeft, top, right, bottom, paint);
			top += cellHeight;
			bottom += cellHeight;
		}
		// The fourth cell uses ag(1.0) and stretches to bounds.bottom, filling any leftover
		// height.
		int color = colorScale.ag(1.0);
		paint.setColor(color);
		canvas.drawRect(gridLeft, top, right, bounds.bottom, paint);
		
	
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		try
		{
			super.onDraw(canvas);
			// Skips drawing before the grid has a measured cell size.
			if (cellWidth < 1 || cellHeight < 1)
				return;
			drawBackground(canvas);
			drawColorScale(canvas);
			drawGridLines(canvas);
			drawMarks(canvas);
			drawPressedOverlay(canvas);		
		}
		catch (Throwable th)
		{
			
		}
	}
}
