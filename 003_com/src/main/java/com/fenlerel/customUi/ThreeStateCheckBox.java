/*
 * CheckBox with an int state: 0 unchecked, 1 checked, 2 indeterminate. The inherited checked flag
 * mirrors it and is true only for 1. toggle cycles the states and notifies the single listener,
 * while setState changes the state silently. Indeterminate is reached only by toggle once it is
 * allowed, or directly through setState.
 */
package com.fenlerel.customUi;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.fenlerel.office.AppResources;

public class ThreeStateCheckBox extends CheckBox
{
	public interface OnStateChangeListener
	{
		void onStateChanged(ThreeStateCheckBox checkBox, int state);
	}

	public static final int[]		COLORS = {-1157627904, -16777216};

	private Drawable 				stateDrawable = null;
	private boolean					indeterminateAllowed = false;
	private OnStateChangeListener	stateListener = null;
	private int						state = 0;
	
	
	public ThreeStateCheckBox(Context context)
	{
		super(context);
		
		setChecked(false);
		loadDrawable();
	}	
	
	public ThreeStateCheckBox(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		setChecked(false);
		loadDrawable();
	}	
	
	private void notifyListener()
	{
		if (stateListener != null)
			stateListener.onStateChanged(this, state);
	}
	
	private void loadDrawable()
	{
		stateDrawable	= getResources().getDrawable(AppResources.AppDrawables.three_state_checkbox);
	}
	
	
	public void setIndeterminateAllowed(boolean indeterminateAllowed)
	{
		this.indeterminateAllowed = indeterminateAllowed;
		
		// Disallowing while indeterminate moves the box to checked (1), not to unchecked.
		if (!indeterminateAllowed && state == 2)
			setState(1);
		
		invalidate();
	}
	
	public void setOnStateChangeListener(OnStateChangeListener listener)
	{
		stateListener = listener;
	}
		
	public int getState()
	{
		return state;
	}
	
	@Override
	public boolean isChecked()
	{
		if (state == 0)
			return false;
		else if (state == 1)
			return true;
		else if (state == 2)
			return false;
		return false;
	}
	
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		if (state == 2)
		{
			ColorStateList textColor = getTextColors();
			// An alpha of 85 out of 255 draws the text at about a third of full opacity; the
			// original colors are restored right after drawing.
			setTextColor(textColor.withAlpha(85));
			
			super.onDraw(canvas);
			
			setTextColor(textColor);
		}
		else
			super.onDraw(canvas);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		
		if (stateDrawable != null)
		{
			// Example: w=100, h=40 and padding 8 on every side give bounds (8, 8, 92, 32).
			int left		= getPaddingLeft();
			int top			= getPaddingTop();
			int right		= w - getPaddingRight();
			int bottom		= h - getPaddingBottom();
			stateDrawable.setBounds(left, top, right, bottom);
		}
	}


	/**
	 * Values other than 0 or 2 check the box, and the listener is not called.
	 */
	public void setState(int state)
	{
		this.state = state;
		
		if (this.state == 2)
		{	
			// Setting 2 directly also allows indeterminate for later toggles.
			indeterminateAllowed = true;
			super.setChecked(false);
		}
		else if (this.state == 0)
			super.setChecked(false);
		else
			super.setChecked(true);
			
		invalidate();
	}
	
	
	@Override
	public void toggle()
	{	
		// 0 goes to 1, or to 2 when indeterminate is allowed; 2 goes to 1, and 1 goes to 0. Each
		// branch notifies only after the new state is set.
		if (state == 0) // unchecked
		{
			if (!indeterminateAllowed) // unchecked -> checked
			{
				state = 1;
				super.toggle();
			}
			else // unchecked -> indeterminate
			{	
				state = 2;
				
				super.setChecked(false);
				invalidate();
			}
			
			notifyListener();
		}
		else if (state == 2) // indeterminate -> checked
		{
			state = 1;
			super.toggle();
			notifyListener();
		}
		else // checked -> unchecked
		{
			state = 0;
			super.toggle();
			notifyListener();
		}
	}
}
