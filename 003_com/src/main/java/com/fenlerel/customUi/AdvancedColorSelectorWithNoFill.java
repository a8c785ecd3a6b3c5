/*
 * A color swatch whose picker dialog offers either a concrete color or an auto choice, with
 * hasColor recording which one was taken. Both callbacks mark fromDialog, redraw and then call
 * superPerformClick.
 */
package com.fenlerel.customUi;

import android.content.Context;
import android.util.AttributeSet;

public class AdvancedColorSelectorWithNoFill extends ColorSelectorBase implements CheckedColorPickerDialog.CheckedColorListener {
	private CheckedColorPickerDialog dialog = null;

	public AdvancedColorSelectorWithNoFill(Context _context, AttributeSet attrs) {
		super(_context, attrs);
		hasColor = true;
	}

	/**
	 * The dialog is created lazily on the first selection and reused after that.
	 */
	private void ensureDialog() {
		if (null == dialog) {
			final Context context = getContext();
			dialog = CheckedColorPickerDialog.create(context, this);
		}
	}

	@Override
	public void onColorChanged(int color) {
		_color = color;
		hasColor = true;
		fromDialog = true;
		invalidate();
		superPerformClick();
	}

	@Override
	public void onAutoChecked() {
		hasColor = false;
		fromDialog = true;
		invalidate();
		superPerformClick();
	}

	/**
	 * The auto state is the inverse of hasColor. It becomes true after onAutoChecked and false
	 * again after onColorChanged.
	 */
	@Override
	public boolean isAutoChecked() {
		return !hasColor;
	}

	@Override
	protected void onColorSelected() {
		ensureDialog();
		dialog.show();
	}
	
	public void setFilled() {
		hasColor = false;
	}
	public boolean isNoFill() {
		return hasColor;
	}
}
