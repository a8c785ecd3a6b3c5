/*
 * Toggle button whose label is not drawn: setText keeps the text as a tooltip and as the content
 * description, and a long press shows it in a popup below the button until the finger lifts or the
 * touch is cancelled. A button without tooltip text turns itself off on its first touch and
 * swallows events. On API 14 and later, accessibility events are only filled in once text exists.
 */
package com.fenlerel.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

public class ToggleButtonWithTooltip extends ToggleButton
{
	PopupWindow tooltipPopup;
	CharSequence tooltipText;

	public ToggleButtonWithTooltip(Context context)
	{
		super(context);
		init(context);
	}

	public ToggleButtonWithTooltip(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public ToggleButtonWithTooltip(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}
	
    /**
     * Display density, used to turn the tooltip's 4 dp padding and 16 dp offset into pixels.
     */
    private float density;
	
    private void init(Context context)
    {
        setLongClickable(true);
        
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getMetrics(metrics);
        
		if (Build.VERSION.SDK_INT >= 14)
		{
			setAccessibilityDelegate(new AccessibilityDelegate()
			{
				@Override
				public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event)
				{
					// The event stays unfilled until a label exists, so a blank button announces
					// nothing.
					if (tooltipText != null)
						super.onInitializeAccessibilityEvent(host, event);
				}
				
				@Override
				public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event)
				{
					if (tooltipText != null)
						super.onPopulateAccessibilityEvent(host, event);
				}
			});
		}
		
        density = metrics.density;
    }
    
    private void showTooltip()
    {
    	// The popup and its label are built once, with the text of that moment; later calls only
    	// show the same popup again.
    	if (tooltipPopup == null)
    	{
	        TextView tooltipLabel = new TextView(getContext());
	        tooltipLabel.setBackgroundColor(Color.BLACK);

	        tooltipLabel.setText(tooltipText);
	        int padding = (int)(4 * density);
	        tooltipLabel.setPadding(padding, padding, padding, padding);
	        
	        tooltipPopup = new PopupWindow(tooltipLabel, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
    	}
    	
        tooltipPopup.showAsDropDown(this, 0, (int)(16 * density));    	
    }
    
    private void hideTooltip()
    {
    	if (tooltipPopup != null)
    		tooltipPopup.dismiss();
    }
    
    @Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// With no label the button turns itself off: not focusable, not enabled, not clickable,
		// and the touch is consumed; setText does not turn it back on.
		if (tooltipText == null)
		{
			setFocusable(false);
			setEnabled(false);
			setFocusableInTouchMode(false);
			setClickable(false);
			
			return true;
		}
		
		switch (event.getAction())
		{
	        case MotionEvent.ACTION_CANCEL:
	        // Lifting or cancelling the press dismisses a tooltip shown by the long press.
	        case MotionEvent.ACTION_UP:
	        	hideTooltip();
	        	break;
		}
		
		return super.onTouchEvent(event);
	}

    @Override
    public boolean performLongClick()
    {
    	showTooltip();
    	return super.performLongClick();
    }
    
    @Override
	public void setText(CharSequence text, TextView.BufferType type)
	{
    	tooltipText = text;
    	
    	// The visible text stays blank; the real text lives only in tooltipText and the content
    	// description.
    	super.setText("", TextView.BufferType.NORMAL);
    	super.setContentDescription(text);
	}
}
