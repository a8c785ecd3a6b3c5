/*
 * Abstract view that keeps its own scroll position in _scrollX and _scrollY, while subclasses
 * supply the limits through getMaxScrollX and getMaxScrollY. Dragging moves the position directly.
 * A fast release starts a Scroller fling, which computeScroll replays frame by frame. Every
 * position change goes through scrollTo, which clamps it, redraws and calls onScrolled, and the
 * same position and limits feed the built-in scrollbars.
 */
package com.fenlerel.office.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import java.lang.reflect.Field;

public abstract class ScrollView extends View {
	/**
	 * The margins start at 20 and are reset from the view size in onSizeChanged when noTouchScreen
	 * is false.
	 */
	public int horizontalMargin;
	public int verticalMargin;

	public int _scrollX;
	public int _scrollY;

	private VelocityTracker velocityTracker;
	private Scroller scroller;
	
	private float lastX, lastY;
	/**
	 * True when the device configuration's reqTouchScreen is anything other than
	 * TOUCHSCREEN_NOTOUCH.
	 */
	public boolean noTouchScreen;
	
	public ScrollView(Context context) {
		super(context);

		scroller = new Scroller(context);
		
		android.content.pm.ConfigurationInfo confInfo =
			((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getDeviceConfigurationInfo();
		noTouchScreen = confInfo.reqTouchScreen != Configuration.TOUCHSCREEN_NOTOUCH;
		
		horizontalMargin = 20;
		verticalMargin = 20;

		setVerticalScrollBarEnabled(true);
		setHorizontalScrollBarEnabled(true);
	}
	
	// Reads Build.VERSION.SDK_INT by reflection and checks for API level 5 or higher
	public static boolean isApiLevel5OrHigher()
	{
		// Any failure to read the field, including its absence, yields false.
		boolean sdkInt = false;
		try
		{
			final Field sdkIntField = Build.VERSION.class.getField("SDK_INT");
			if ( sdkIntField != null && sdkIntField.getInt(null) >= 5 )
			{
				sdkInt = true;
			}
		}
		catch (Throwable e)
		{
		}
		
		return sdkInt;
	}
	
	public ScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);

		scroller = new Scroller(context);
		
		android.content.pm.ConfigurationInfo confInfo =
			((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getDeviceConfigurationInfo();
		noTouchScreen = confInfo.reqTouchScreen != Configuration.TOUCHSCREEN_NOTOUCH;
		
		horizontalMargin = 20;
		verticalMargin = 20;

		setVerticalScrollBarEnabled(true);
		setHorizontalScrollBarEnabled(true);
	}

	public abstract int getMaxScrollX();

	public abstract int getMaxScrollY();
	
	public boolean canScrollHorizontally()
	{
		return getMaxScrollX() > 0;
	}
	
	public boolean canScrollVertically()
	{
		return getMaxScrollY() > 0;
	}

	/**
	 * Keeps each coordinate between 0 and the maximum minus 1: with getMaxScrollX at 500, 600
	 * becomes 499 and -10 becomes 0. The lower bound is applied last, so a maximum of 0 or less
	 * gives 0.
	 */
	protected void clampScroll() {
		int maxX = getMaxScrollX();
		if (_scrollX >= maxX)
			_scrollX = maxX - 1;

		int maxY = getMaxScrollY();
		if (_scrollY >= maxY)
			_scrollY = maxY - 1;

		if (_scrollX < 0)
			_scrollX = 0;
		if (_scrollY < 0)
			_scrollY = 0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w, h;
		// An UNSPECIFIED spec gives 20 pixels; any other spec, AT_MOST included, gives its full
		// size.
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED)
			w = MeasureSpec.getSize(widthMeasureSpec);
		else
			w = 20;
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED)
			h = MeasureSpec.getSize(heightMeasureSpec);
		else
			h = 20;
		setMeasuredDimension(w, h);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);
		if (!noTouchScreen) {
			// An 800 by 600 view, for example, gets margins of 795 and 595.
			horizontalMargin = w - 5;
			verticalMargin = h - 5;
		}
	}

	@Override
	public void scrollTo(int x, int y) {
		int oldX = _scrollX, oldY = _scrollY;
		_scrollX = x;
		_scrollY = y;
		clampScroll();
		// Redraws and onScrolled happen only when clamping still leaves a change, so pushing
		// against an edge triggers neither.
		if (_scrollX != oldX || _scrollY != oldY) {
			postInvalidate();
			onScrolled(_scrollX, _scrollY);
		}
	}

	/** Called after scrollTo moved the position. */
	public void onScrolled(int scrollX, int scrollY) {
	}
	
	@Override
	public void scrollBy(int dx, int dy) {
		scrollTo(_scrollX + dx, _scrollY + dy);
	}

	//
	// Touch screen support
	//

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The tracker is created on the first event of a gesture and recycled on ACTION_UP.
		if (velocityTracker == null)
			velocityTracker = VelocityTracker.obtain();
		velocityTracker.addMovement(event);

		int action = event.getAction();

		float y = event.getY();
		float x = event.getX();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (!scroller.isFinished())
				scroller.abortAnimation();
			lastY = y;
			lastX = x;
			break;

		case MotionEvent.ACTION_UP:
			final VelocityTracker vt = velocityTracker;
			// Velocity is measured in pixels per second. A fling starts if either axis exceeds the
			// system minimum, with the signs inverted to match how drag deltas map to scroll
			// offsets.
			vt.computeCurrentVelocity(1000);
			int vertical = (int) vt.getYVelocity();
			int horizontal = (int) vt.getXVelocity();
			if (Math.abs(horizontal) > ViewConfiguration.getMinimumFlingVelocity()
					|| Math.abs(vertical) > ViewConfiguration.getMinimumFlingVelocity()) {
				fling(-horizontal, -vertical);
			}
			if (velocityTracker != null) {
				velocityTracker.recycle();
				velocityTracker = null;
			}
			break;

		case MotionEvent.ACTION_MOVE:
			// A finger moving down by 12 pixels gives deltaY of -12, which scrolls toward the top.
			// The cast drops fractions, and because lastY takes the exact y, those fractions are
			// lost rather than carried over.
			int deltaY = (int) (lastY - y);
			lastY = y;
			
			int deltaX = (int) (lastX - x);
			lastX = x;
			
			scrollBy(deltaX, deltaY);
			break;
		}
		// Returns true for every action, so the view keeps receiving the rest of the gesture.
		return true;
	}
	
	public void fling(int velocityX, int velocityY) {
		// The fling is bounded by 0 and the maximum values, and invalidate starts the
		// computeScroll calls.
		scroller.fling(_scrollX, _scrollY, velocityX, velocityY, 0, getMaxScrollX(), 0, getMaxScrollY());
		invalidate();
	}

	//
	// Scroller support
	//
	
	@Override
	public void computeScroll() {
		// While the scroller runs, each frame moves through scrollTo, so the fling position is
		// clamped too; postInvalidate requests the next frame.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}
	
	//
	// Scrollbar support
	//
	
	@Override
	protected int computeHorizontalScrollOffset() {
		// The scrollbars use the same scroll fields, with getMaxScrollX and getMaxScrollY as their
		// ranges.
		return _scrollX;
	}

	@Override
	protected int computeVerticalScrollOffset() {
		return _scrollY;
	}

	@Override
	protected int computeHorizontalScrollRange() {
		return getMaxScrollX();
	}

	@Override
	protected int computeVerticalScrollRange() {
		return getMaxScrollY();
	}
	
}
