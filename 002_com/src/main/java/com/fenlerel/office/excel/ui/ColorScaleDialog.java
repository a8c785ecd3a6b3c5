/*
 * Offers twelve preset colour scales as buttons and reports the chosen one to a listener. onCreate
 * inflates the layout; onStart registers the dialog as click handler for each button and loads its
 * colorScale with gj calls, using values 0, 50 and 100 for three-colour presets and 0 and 100 for
 * two-colour ones. A click copies the stops of that button's colorScale into two parallel arrays,
 * passes them on and closes the dialog. The getters look buttons up in the inflated layout, so
 * they are meant for use after onCreate.
 */
package com.fenlerel.office.excel.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.fenlerel.office.AppResources;

public class ColorScaleDialog extends AlertDialog implements View.OnClickListener {
	/**
	 * May be null, in which case a click only closes the dialog.
	 */
	protected ColorScaleListener listener;

	/**
	 * colors and values are parallel arrays of equal length, with at least one entry.
	 */
	public interface ColorScaleListener {
		void onColorScaleSelected(int[] colors, int[] values);
	}

	public ColorScaleDialog(Context context, ColorScaleListener listener) {
		super(context);
		this.listener = listener;
	}

	public ConditionalFormattingColorScaleButton getGreenYellowRedButton() {
		// Each getter casts the view found by id, so an id bound to another view type throws
		// ClassCastException.
		return (ConditionalFormattingColorScaleButton) findViewById(AppResources.IdRes.color_scale_button_green_yellow_red);
	}

	public ConditionalFormattingColorScaleButton getRedYellowGreenButton() {
		return (ConditionalFormattingColorScaleButton) findViewById(AppResources.IdRes.color_scale_button_red_yellow_green);
	}

	public ConditionalFormattingColorScaleButton getGreenWhiteRedButton() {
		return (ConditionalFormattingColorScaleButton) findViewById(AppResources.IdRes.color_scale_button_green_white_red);
	}

	public ConditionalFormattingColorScaleButton getRedWhiteGreenButton() {
		return (ConditionalFormattingColorScaleButton) findViewById(AppResources.IdRes.color_scale_button_red_white_green);
	}

	public ConditionalFormattingColorScaleButton getBlueWhiteRedButton() {
		return (ConditionalFormattingColorScaleButton) findViewById(AppResources.IdRes.color_scale_button_blue_white_red);
	}

	public ConditionalFormattingColorScaleButton getRedWhiteBlueButton() {
		return (ConditionalFormattingColorScaleButton) findViewById(AppResources.IdRes.color_scale_button_red_white_blue);
	}

	public ConditionalFormattingColorScaleButton getWhiteRedButton() {
		return (ConditionalFormattingColorScaleButton) findViewById(AppResources.IdRes.color_scale_button_white_red);
	}

	public ConditionalFormattingColorScaleButton getRedWhiteButton() {
		return (ConditionalFormattingColorScaleButton) findViewById(AppResources.IdRes.color_scale_button_red_white);
	}

	public ConditionalFormattingColorScaleButton getGreenWhiteButton() {
		return (ConditionalFormattingColorScaleButton) findViewById(AppResources.IdRes.color_scale_button_green_white);
	}

	public ConditionalFormattingColorScaleButton getWhiteGreenButton() {
		return (ConditionalFormattingColorScaleButton) findViewById(AppResources.IdRes.color_scale_button_white_green);
	}

	public ConditionalFormattingColorScaleButton getGreenYellowButton() {
		return (ConditionalFormattingColorScaleButton) findViewById(AppResources.IdRes.color_scale_button_green_yellow);
	}

	public ConditionalFormattingColorScaleButton getYellowGreenButton() {
		return (ConditionalFormattingColorScaleButton) findViewById(AppResources.IdRes.color_scale_button_yellow_green);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		View view = LayoutInflater.from(getContext()).inflate(AppResources.LayoutIds.conditional_formatting_color_scales_dialog, null);
		// The view and title are set before super.onCreate so AlertDialog builds its content with
		// them.
		setView(view);
		setTitle(AppResources.StringIds.conditional_formatting_color_scales);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// If any button is missing, the exception ends setup here and the buttons after it get
		// neither a listener nor any stops.
		try {
			ConditionalFormattingColorScaleButton button;

			button = getGreenYellowRedButton();
			button.setOnClickListener(this);
			// The first gj value is 0 and the last is 100; three-colour presets add a middle entry
			// at 50.
			button.colorScale.gj(0xFFF8696B, 0);
			button.colorScale.gj(0xFFFFEB84, 50);
			button.colorScale.gj(0xFF63BE7B, 100);

			button = getRedYellowGreenButton();
			button.setOnClickListener(this);
			button.colorScale.gj(0xFF63BE7B, 0);
			button.colorScale.gj(0xFFFFEB84, 50);
			button.colorScale.gj(0xFFF8696B, 100);

			button = getGreenWhiteRedButton();
			button.setOnClickListener(this);
			// Presets sharing a middle entry of 0xFFFCFCFF differ only in their two end colours
			// and the order they are given in.
			button.colorScale.gj(0xFFF8696B, 0);
			button.colorScale.gj(0xFFFCFCFF, 50);
			button.colorScale.gj(0xFF63BE7B, 100);

			button = getRedWhiteGreenButton();
			button.setOnClickListener(this);
			button.colorScale.gj(0xFF63BE7B, 0);
			button.colorScale.gj(0xFFFCFCFF, 50);
			button.colorScale.gj(0xFFF8696B, 100);

			button = getBlueWhiteRedButton();
			button.setOnClickListener(this);
			button.colorScale.gj(0xFFF8696B, 0);
			button.colorScale.gj(0xFFFCFCFF, 50);
			button.colorScale.gj(0xFF5A8AC6, 100);

			button = getRedWhiteBlueButton();
			button.setOnClickListener(this);
			button.colorScale.gj(0xFF5A8AC6, 0);
			button.colorScale.gj(0xFFFCFCFF, 50);
			button.colorScale.gj(0xFFF8696B, 100);

			button = getWhiteRedButton();
			button.setOnClickListener(this);
			button.colorScale.gj(0xFFF8696B, 0);
			button.colorScale.gj(0xFFFCFCFF, 100);

			button = getRedWhiteButton();
			button.setOnClickListener(this);
			button.colorScale.gj(0xFFFCFCFF, 0);
			button.colorScale.gj(0xFFF8696B, 100);

			button = getGreenWhiteButton();
			button.setOnClickListener(this);
			button.colorScale.gj(0xFFFCFCFF, 0);
			button.colorScale.gj(0xFF63BE7B, 100);

			button = getWhiteGreenButton();
			button.setOnClickListener(this);
			button.colorScale.gj(0xFF63BE7B, 0);
			button.colorScale.gj(0xFFFCFCFF, 100);

			button = getGreenYellowButton();
			button.setOnClickListener(this);
			button.colorScale.gj(0xFFFFEF9C, 0);
			button.colorScale.gj(0xFF63BE7B, 100);

			button = getYellowGreenButton();
			button.setOnClickListener(this);
			button.colorScale.gj(0xFF63BE7B, 0);
			button.colorScale.gj(0xFFFFEF9C, 100);
		} catch (Throwable t) {
		}
	}

	protected void notifyColorScale(View view) {
		if (listener != null) {
			// The view is always one of the buttons registered in onStart, so the cast holds for
			// clicks coming from this dialog.
			org.apache.poi.hssf.usermodel.d.k scale = ((ConditionalFormattingColorScaleButton) view).colorScale;
			int count = scale.bBt();
			// With no stops the listener is not called, but onClick still dismisses the dialog.
			if (count >= 1) {
				int[] stopColors = new int[count];
				int[] stopValues = new int[count];
				for (int i = 0; i < count; ++i) {
					// Index i of both arrays comes from the same stop, keeping colours and values
					// paired.
					stopColors[i] = scale.getColor(i);
					stopValues[i] = scale.HM(i);
				}
				listener.onColorScaleSelected(stopColors, stopValues);
			}
		}
	}

	@Override
	public void onClick(View v) {
		try {
			notifyColorScale(v);
		} catch (Throwable t) {
		}
		// dismiss sits outside the try so the dialog closes even if notifying fails.
		dismiss();
	}

}
