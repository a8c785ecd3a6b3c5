/*
 * A color swatch that opens ColorPickerDialog seeded with its current color; a picked color is
 * stored, redrawn and reported through performClick.
 */
package com.fenlerel.customUi;

import android.content.Context;
import android.util.AttributeSet;

public class ColorSelector extends ColorSelectorBase implements ColorPickerDialog.ColorChangeListener {
	private ColorPickerDialog dialog = null;

	public ColorSelector(Context _context, AttributeSet attrs) {
		super(_context, attrs);
    	hasColor = true;
		dialog = ColorPickerDialog.create(_context, _color, this);
	}

	@Override
	public void onColorChanged(int color) {
		_color = color;
		fromDialog = true;
		invalidate();
		performClick();
	}

	@Override
	protected void onColorSelected() {
		// The dialog is recreated each time so it starts from the latest _color.
		dialog = ColorPickerDialog.create(getContext(), _color, this);
		dialog.show();
	}
}
