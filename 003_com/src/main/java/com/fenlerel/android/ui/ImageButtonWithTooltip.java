/*
 * Shows the content description as a long toast next to the button on long press, and cancels it
 * when the touch ends or is cancelled. The toast is built once and reused, and its position is
 * worked out again each time: centred above the button, or below it when there is no room above.
 */
package com.fenlerel.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlerel.office.AppResources;

public class ImageButtonWithTooltip extends ImageButton
{
	/**
	 * Built on the first long press; its text comes from the content description at that moment
	 * and is not refreshed later.
	 */
	protected Toast tooltip;

	public ImageButtonWithTooltip(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		setLongClickable(true);
	}

	public ImageButtonWithTooltip(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		setLongClickable(true);
	}

	public ImageButtonWithTooltip(Context context)
	{
		super(context);
		
		setLongClickable(true);
	}

	@Override
	public boolean performLongClick()
	{
		showTooltip();
		
		// Calling super after showing keeps the normal long-click listeners and their return
		// value.
		return super.performLongClick();
	}

	protected void showTooltip()
	{
		if (tooltip == null)
		{
			LinearLayout linearLayout = new LinearLayout(getContext());
			linearLayout.setBackgroundDrawable(getResources().getDrawable(AppResources.drawable.toast_frame));
			TextView text = new TextView(getContext());
			text.setText(getContentDescription());
			linearLayout.addView(text);
			
			tooltip = new Toast(getContext());
			tooltip.setDuration(Toast.LENGTH_LONG);
			tooltip.setView(linearLayout);
		}
		
		int loc[] = new int[2];
		getLocationOnScreen(loc);
		int width = tooltip.getView().getWidth();
		int height = tooltip.getView().getHeight();
		// The size is zero before the toast view is first laid out.
		if (width == 0 || height == 0)
		{
			// Not laid out yet: measure with unspecified size
			tooltip.getView().measure(0, 0);
			width = tooltip.getView().getMeasuredWidth();
			height = tooltip.getView().getMeasuredHeight();
		}
		// Centres horizontally: a button at x=100 that is 80 wide, with a tooltip 120 wide, gives
		// 100+40-60=80.
		int x = loc[0] + getWidth() / 2 - width / 2;
		// The gap is 10dp: at 320 dpi that is 320/160*10 = 20 px above the button's top.
		int y = loc[1] - height - (int)(getContext().getResources().getDisplayMetrics().densityDpi / 160f * 10f);
		if (y <= 0)
			y = loc[1] + getHeight() + (int)(getContext().getResources().getDisplayMetrics().densityDpi / 160f * 10f);

		// TOP|LEFT makes x and y absolute offsets from the screen's top-left corner.
		tooltip.setGravity(Gravity.TOP | Gravity.LEFT, x, y);
		tooltip.show();
	}
	
	protected void hideTooltip()
	{
		if (tooltip != null)
			tooltip.cancel();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		int e = ev.getAction();
		switch (e)
		{
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				hideTooltip();
				break;
		}
				
		return super.onTouchEvent(ev);
	}
	
}
