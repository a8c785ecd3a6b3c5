/*
 * Provides the chart dialog's outer scroll view, which shares vertical drags with the series
 * scroll view nested inside it, found by the same id the series panel uses. When the data tab is
 * not selected, or anything throws, it uses ScrollView's standard interception. Otherwise, a touch
 * that goes down inside the inner view is remembered, and later moves stay with the inner view
 * while it can still scroll in the drag's direction.
 */
package com.fenlerel.office.excel.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.fenlerel.office.R;

public class ChartTabScrollView extends ScrollView
{

	private boolean 	dataTabSelected = false;
	/**
	 * True when the current gesture began inside the inner scroll view; reset on every
	 * ACTION_DOWN.
	 */
	private boolean 	innerTouching = false;
	/**
	 * Reused buffer for screen coordinates, filled first with this view's position and then with
	 * the inner view's.
	 */
	private int[]		locationOnScreen = new int[2];
	private Rect		hitRect = new Rect();
	private float		downX = 0;
	private float 		downY = 0;
	
	public ChartTabScrollView (Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public ChartTabScrollView (Context context)
	{
		super (context);
		
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		boolean intercept = false;
		
		try
		{
			if (!dataTabSelected)
			{
				intercept = super.onInterceptTouchEvent(ev);
			}
			else
			{			
				switch (ev.getAction())
				{
					case MotionEvent.ACTION_DOWN:
					{
						innerTouching = false;
						// Converts the touch from this view's coordinates to screen coordinates,
						// so it can be tested against the inner view's on-screen rectangle.
						getLocationOnScreen(locationOnScreen);
						int touchX = locationOnScreen[0] + (int)ev.getX();
						int touchY = locationOnScreen[1] + (int)ev.getY();
						ScrollView sv = getInnerScrollView();
						sv.getLocationOnScreen(locationOnScreen);
						hitRect.set(	locationOnScreen[0], 
										locationOnScreen[1],
										locationOnScreen[0] + sv.getWidth(),
										locationOnScreen[1] + sv.getHeight()
								);
						
						if (hitRect.contains(touchX, touchY))
						{
							//pass to inner scroll view		
							innerTouching = true;						
							downX = ev.getX();
							downY = ev.getY();
							int scroll = sv.getScrollY();
							int maxScroll = getMaxScrolYInsideInnerScrollView();
							// When the inner view sits strictly between its top and bottom, the
							// down event is not intercepted; otherwise ScrollView's own logic sees
							// it so it can track the gesture.
							if (scroll > 0 && maxScroll > 0 && scroll < maxScroll)
							{							
								// do not intercept
								break;
							}
						}
						// put down event to outer scroll view to provide normal behaviour
						intercept = super.onInterceptTouchEvent(ev);
					} break;
					case MotionEvent.ACTION_MOVE:
						if (innerTouching)
						{
							float currY = ev.getY();
							ScrollView sv = getInnerScrollView();
							int scroll = sv.getScrollY();
							int maxScroll = getMaxScrolYInsideInnerScrollView();
							// When the inner content is taller than its view: at the bottom edge a
							// downward finger move (currY >= downY) stays with the inner view, and
							// at the top (scroll 0) an upward move stays too. Every other case,
							// mid-range included, goes to ScrollView's logic.
							if (maxScroll > 0)
							{
								if (scroll > 0)
								{
									if (scroll >= maxScroll)
									{
										if (currY >= downY) 
										{
											// do not intercept
											break;
										}
									}
								}
								else
								{
									if (currY <= downY)
									{
										// do not intercept
										break;
									}
								}
								intercept = super.onInterceptTouchEvent(ev);
							}
							else
							{
								// put down event to outer scroll view to provide normal behaviour
								intercept = super.onInterceptTouchEvent(ev);
							}
						}
						else
						{
							// put down event to outer scroll view to provide normal behaviour
							intercept = super.onInterceptTouchEvent(ev);
						}
					break;				
					default:
						intercept = super.onInterceptTouchEvent(ev); 
						break;
				}
			}
		}
		catch(Throwable th)
		{
			intercept = super.onInterceptTouchEvent(ev);
		}
		return intercept;
	}
	
	private ScrollView getInnerScrollView()
	{
		return (ScrollView)findViewById(R.id.chart_dialog_series_scrollview);
	}
	
	/**
	 * Computes the furthest inner scroll offset as the last child's bottom minus the inner view's
	 * height: a bottom of 900 in a 400-high view gives 500. Returns -1 when there is no child or
	 * the lookup throws.
	 */
	private int getMaxScrolYInsideInnerScrollView()
	{
		int result = -1;
		try
		{
			ScrollView sv = getInnerScrollView();
			View child = sv.getChildAt(sv.getChildCount() - 1);	
			int maxScroll = child.getBottom() - sv.getHeight();
			result = maxScroll;
		}
		catch (Throwable th)
		{
			
		}
		return result;
	}
	
	public void setDataTabSelected(boolean selected)
	{
		dataTabSelected = selected;
	}
}
