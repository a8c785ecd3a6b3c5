/*
 * A color swatch that, when selected, opens a picker dialog and takes the picked color back
 * through the ColorChangeListener callback. It stores that color, redraws itself and then calls
 * superPerformClick.
 */
package com.fenlerel.customUi;

import android.content.Context;
import android.util.AttributeSet;

public class AdvancedColorSelector extends ColorSelectorBase implements ColorPickerDialog.ColorChangeListener {
	private SimpleColorPickerExDialog dialog = null;

	public AdvancedColorSelector(Context _context, AttributeSet attrs) {
		super(_context, attrs);
		hasColor = true;
	}

	/**
	 * The dialog is built on the first selection only, and later selections reuse the same
	 * instance.
	 */
	private void ensureDialog() {
		if (null == dialog) {
			final Context context = getContext();
			dialog = SimpleColorPickerExDialog.create(context, this);
		}
	}

	@Override
	public void onColorChanged(int color) {
		_color = color;
		fromDialog = true;
		invalidate();
		superPerformClick();
	}

	@Override
	protected void onColorSelected() {
		ensureDialog();
		dialog.show();
	}
}
