/*
 * Image button that, on a long click, shows its content description in a toast just above the
 * button, or below it when there is no room above. The toast is built once and then reused. The
 * touch handler cancels it when the finger lifts or the gesture is cancelled. Every constructor
 * switches long clicking on so the tooltip can appear.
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

public class IamgeButtonWithTooltip extends ImageButton
{
	/**
	 * Created on the first showTooltip call and reused afterward; its label keeps the content
	 * description read on that first call.
	 */
	protected Toast tooltip;
	
	public IamgeButtonWithTooltip(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setLongClickable(true);
	}

	public IamgeButtonWithTooltip(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setLongClickable(true);
	}

	public IamgeButtonWithTooltip(Context context)
	{
		super(context);
		setLongClickable(true);
	}
	
	protected void showTooltip()
	{
		if (tooltip == null)
		{
			LinearLayout tooltipLayout = new LinearLayout(getContext());
			tooltipLayout.setBackgroundDrawable(getResources().getDrawable(AppResources.AppDrawables.toast_frame));
			TextView label = new TextView(getContext());
			label.setText(getContentDescription());
			tooltipLayout.addView(label);
			tooltip = new Toast(getContext());
			tooltip.setDuration(Toast.LENGTH_LONG);
			tooltip.setView(tooltipLayout);
		}
		
		int[] buttonLoc = new int[2];
		getLocationOnScreen(buttonLoc);
		// A toast view that has not been laid out reports zero size, so it is measured with
		// unspecified specs to get its natural size.
		int toastWidth = tooltip.getView().getWidth();
		int toastHeight = tooltip.getView().getHeight();
		if (toastWidth == 0 || toastHeight == 0)
		{
			tooltip.getView().measure(0, 0);
			toastWidth = tooltip.getView().getMeasuredWidth();
			toastHeight = tooltip.getView().getMeasuredHeight();
		}
		
		// Centres the toast over the button; for example, a button at x 100 with width 60 and a
		// toast 40 wide gives 100 + 30 - 20 = 110.
		int tooltipX = buttonLoc[0] + getWidth() / 2 - toastWidth / 2;
		int tooltipY = buttonLoc[1] - toastHeight;
		final float margin = 10;
		int displayMetricsY = getContext().getResources().getDisplayMetrics().densityDpi;
		// Converts a 10 dp gap to pixels as densityDpi over the 160 baseline; for example, 320 dpi
		// gives a 20 pixel shift.
		int shift = (int)((displayMetricsY / 160.0f) * margin);
		tooltipY -= shift;
		// If the toast would reach the top edge, it is placed below the button instead, with the
		// same gap.
		if (tooltipY <= 0)
			tooltipY = buttonLoc[1] + getHeight() + shift;  
		
		tooltip.setGravity(Gravity.TOP | Gravity.LEFT, tooltipX, tooltipY);
		tooltip.show();
	}
	
	protected void hideTooltip()
	{
		if (tooltip != null)
			tooltip.cancel();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int action = event.getAction();
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP)
			hideTooltip();
		return super.onTouchEvent(event);
	}

	@Override
	public boolean performLongClick()
	{
		showTooltip();
		return super.performLongClick();
	}
}
