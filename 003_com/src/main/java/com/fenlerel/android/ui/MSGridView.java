/*
 * Grid view that can cap its column count. It first lets the grid fit as many columns as the width
 * allows; if that exceeds the requested count, it fixes the count and measures again. A single
 * column is stretched to fill the width, while several columns keep uniform spacing. A columnCount
 * of zero or less means no cap.
 */
package com.fenlerel.android.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.fenlerel.android.ui.slowstufflist.SlowStuffGridView;

public class MSGridView extends SlowStuffGridView
{
	private int columnCount;

	public MSGridView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public MSGridView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public MSGridView(Context context)
	{
		super(context);
	}
	
	public void setColumnCount(int val)
	{
		if (columnCount != val)
		{
			columnCount = val;
			// Returning to auto-fit makes the next measure work out the column count afresh.
			setNumColumns(AUTO_FIT);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (columnCount > 0)
			setNumColumns(AUTO_FIT);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		boolean measure = false;
		int calculatedColumnCount = columnCount;
		
		try
		{
			// If reading the column count throws, the requested columnCount is used instead.
			calculatedColumnCount = getNumColumns();
		}
		catch (Throwable e)
		{		
		}
		
		if (calculatedColumnCount == 1)
		{
			if (getStretchMode() != STRETCH_COLUMN_WIDTH)
			{
				setStretchMode(STRETCH_COLUMN_WIDTH);
				measure = true;
			}
		}
		else if (getStretchMode() != STRETCH_SPACING_UNIFORM)
		{
			setStretchMode(STRETCH_SPACING_UNIFORM);
			measure = true;
		}
		if (columnCount > 0 && calculatedColumnCount > columnCount)
		{
			setNumColumns(columnCount);
			measure = true;
		}
		// The second pass runs only when the stretch mode or column count changed, because either
		// one changes the layout the first pass computed.
		if (measure)
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
