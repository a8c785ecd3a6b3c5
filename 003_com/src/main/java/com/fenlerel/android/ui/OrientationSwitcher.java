/*
 * Holds one of two layouts named by XML attributes and shows the portrait or landscape one to
 * match the current configuration. Both are inflated once in init and kept; on a change of
 * orientation the children are swapped and the optional listener receives the newly attached view.
 * The context-only constructor skips init, so it has no views.
 */
package com.fenlerel.android.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.fenlerel.office.AppResources;

public class OrientationSwitcher extends FrameLayout
{
	public interface OnOrientationChangedListener
	{
		void onOrientationChanged(View orientatedView, boolean landscape);
	}
	
	/**
	 * The inactive view is detached but kept, so its widgets keep their state when it is shown
	 * again.
	 */
	private View portraitView;
	private View landscapeView;
	/**
	 * Tracks which child is attached, so configuration changes that do not flip orientation do
	 * nothing.
	 */
	private boolean landscape;
	
	private OnOrientationChangedListener orientationListener;
	
	public OrientationSwitcher(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public OrientationSwitcher(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs);
	}

	public OrientationSwitcher(Context context)
	{
		super(context);
	}

	private void init(Context context, AttributeSet attrs)
	{
		TypedArray attributes = context.obtainStyledAttributes(attrs, AppResources.styleable.OrientationSwitcher);
		// index 0: portrait layout, index 1: landscape layout
		int portraitViewId = attributes.getResourceId(0, 0);
		int landscapeViewId = attributes.getResourceId(1, 0);
		attributes.recycle();
		
		LayoutInflater inflater = LayoutInflater.from(context);
		
		if (portraitViewId != 0)
			portraitView = inflater.inflate(portraitViewId, this, false);
		if (landscapeViewId != 0)
			landscapeView = inflater.inflate(landscapeViewId, this, false);
		
		Configuration cfg = context.getResources().getConfiguration();
		// Any orientation other than landscape, undefined included, selects the portrait view.
		boolean isLandscape = cfg.orientation == Configuration.ORIENTATION_LANDSCAPE;

		if (isLandscape)
		{
			addView(landscapeView);
			landscape = true;
		}
		else
		{
			addView(portraitView);
			landscape = false;
		}
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		boolean isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (isLandscape != landscape)
		{
			removeAllViews();

			View orientatedView = isLandscape ? landscapeView : portraitView;
			
			addView(orientatedView);
			landscape = isLandscape;
			
			// Called after the view is attached and the landscape flag is updated.
			if (orientationListener != null)
				orientationListener.onOrientationChanged(orientatedView, isLandscape);
		}
	}
	
	public void setOnOrientationChangedListener(OnOrientationChangedListener listener)
	{
		orientationListener = listener;
	}
}
