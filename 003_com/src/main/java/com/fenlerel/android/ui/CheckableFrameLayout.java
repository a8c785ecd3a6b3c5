/*
 * Frame layout that holds a checked flag and adds the platform checked state to its drawable state
 * while the flag is set. This lets state-list drawables show the selection. Changing the flag
 * through setChecked or toggle calls refreshDrawableState, which rebuilds the state through
 * onCreateDrawableState.
 */
package com.fenlerel.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.FrameLayout;

public class CheckableFrameLayout extends FrameLayout implements Checkable
{
	private final static int[] CHECKED_STATE_SET =
	{
	    android.R.attr.state_checked
	};
	
	boolean checked;

	public CheckableFrameLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public CheckableFrameLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CheckableFrameLayout(Context context)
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
		// One extra slot is requested so the checked state can be merged in without overflowing
		// the array.
		final int[] drawableState = super.onCreateDrawableState(1 + extraSpace);
	    if (isChecked()) 
	    {
	    	mergeDrawableStates(drawableState, CHECKED_STATE_SET);
	    }
	    return drawableState;
	}

	public void setChecked(boolean checked)
	{
		// Setting the same value again skips the drawable-state refresh.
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
