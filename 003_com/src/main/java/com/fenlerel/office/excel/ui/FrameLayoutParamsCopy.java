package com.fenlerel.office.excel.ui;

import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Extracts inner values from original layout params. Allows setting the
 * original params to the layout params of another view.
 * 
 */
public class FrameLayoutParamsCopy extends FrameLayout.LayoutParams {
	public FrameLayoutParamsCopy(android.widget.FrameLayout.LayoutParams original) {
		// The cast picks the MarginLayoutParams constructor, which copies size and margins but not
		// gravity, so gravity is copied after.
		super((ViewGroup.MarginLayoutParams) original);

		gravity = original.gravity;
	}
}
