/*
 * A color selector that opens a shared picker dialog when activated and stores the color the
 * dialog reports back.
 */
package com.fenlerel.customUi;

import android.content.Context;
import android.util.AttributeSet;

public class SimpleColorSelector extends ColorSelectorBase implements SimpleColorPickerDialog.ColorSelectListener
{
	private SimpleColorPickerDialog colorDialog = null;

	public SimpleColorSelector(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	
	/**
	 * Creates the dialog on first use and reuses it afterwards.
	 */
	private void ensureDialog()
	{
		if(colorDialog == null)
			colorDialog = SimpleColorPickerDialog.create(getContext(), this);
	}
	
	public void setColorWithFlag(int color, boolean hasFlag)
	{
		this._color = color;
		this.hasColor = hasFlag;

		ensureDialog();
		// Keeps the dialog's state in step, so it opens on the color shown here.
		colorDialog.setColorState(this._color, this.hasColor);
		invalidate();
	}

	@Override
	public void onColorSelected(int color, boolean hasColor)
	{
		this._color = color;
		this.hasColor = hasColor;
		// Records that the value came from the dialog, then fires click listeners via
		// performClick.
		this.fromDialog = true;
		invalidate();
		performClick();
	}

	@Override
	protected void onColorSelected()
	{
		// Replaces the base hook, so a click or the enter key opens the dialog.
		ensureDialog();
		colorDialog.show();
	}
	
	public boolean isColorSet()
	{
		return hasColor;
	}
	
}
