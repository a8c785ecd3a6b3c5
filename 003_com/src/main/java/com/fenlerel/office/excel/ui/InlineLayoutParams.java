package com.fenlerel.office.excel.ui;

import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Frame layout parameters of the inline cell editor; the editor is placed by its margins.
 */
public class InlineLayoutParams extends FrameLayout.LayoutParams
{
	public InlineLayoutParams(FrameLayout.LayoutParams source)
	{
		super((ViewGroup.MarginLayoutParams) source);
		gravity = source.gravity;
	}
}
