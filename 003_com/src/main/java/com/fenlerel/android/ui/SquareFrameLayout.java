/*
 * Frame layout that measures with its width constraints in both directions, so its height follows
 * its width.
 */
package com.fenlerel.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SquareFrameLayout extends FrameLayout
{
	public SquareFrameLayout(Context context)
	{
		super(context);
	}

	public SquareFrameLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public SquareFrameLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
	    // Passing the width spec as the height spec ties the two; the incoming height spec is
	    // ignored.
	    super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	    
	}
}
