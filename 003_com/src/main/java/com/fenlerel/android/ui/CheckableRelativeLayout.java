/*
 * Relative layout that reports the platform checked state in its drawable state whenever its
 * checked flag is true. setChecked and toggle both trigger refreshDrawableState, so state-list
 * drawables pick up the change. The state is then rebuilt through onCreateDrawableState.
 */
package com.fenlerel.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

public class CheckableRelativeLayout extends RelativeLayout implements Checkable
{
	private final static int[] CHECKED_STATE_SET =
	{
	    android.R.attr.state_checked
	};
	
	boolean checked;

	public CheckableRelativeLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public CheckableRelativeLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CheckableRelativeLayout(Context context)
	{
		super(context);
	}

	public boolean isChecked()
	{
		return checked;
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace)
	{
		// The request is one slot larger than needed so that state_checked fits when it is merged.
		final int[] drawableState = super.onCreateDrawableState(1 + extraSpace);
	    if (isChecked()) 
	    {
	    	mergeDrawableStates(drawableState, CHECKED_STATE_SET);
	    }
	    return drawableState;
	}

	public void setChecked(boolean checked)
	{
		// A refresh happens only when the value actually changes.
		if (this.checked != checked)
		{
			this.checked = checked;
			refreshDrawableState();
		}
	}

	public void toggle()
	{
		checked = !checked;
		refreshDrawableState();
	}
}
