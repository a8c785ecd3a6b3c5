/*
 * An image button that tells its NumberPicker to stop a long-press repeat when the press ends.
 * That happens on touch or trackball up or cancel, or when the D-pad center or Enter key is
 * released. The picker must be set through setPicker before any such event; NumberPicker does this
 * when it finds the button.
 */
package com.fenlerel.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageButton;

import com.fenlerel.office.AppResources;

public class NumberPickerButton extends ImageButton {

    private NumberPicker picker;
	
	public NumberPickerButton(Context context) {
		super(context);
	}
	
	public NumberPickerButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public NumberPickerButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		handleRelease(event);
		return super.onTrackballEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		handleRelease(event);
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
				keyCode == KeyEvent.KEYCODE_ENTER) {
			releaseRepeat();
		}
		return super.onKeyUp(keyCode, event);
	}
	
	private void handleRelease(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_CANCEL ||
				event.getAction() == MotionEvent.ACTION_UP) {
			releaseRepeat();
		}
	}

	/**
	 * Picks which repeat to stop from this button's own view id.
	 */
	private void releaseRepeat() {
		if (AppResources.AppViewIds.increment == getId()) {
			picker.stopIncrement();
		} else if (AppResources.AppViewIds.decrement == getId()) {
			picker.stopDecrement();
		}
	}
	
	public void setPicker(NumberPicker picker) {
		this.picker = picker;
	}

}
