/*
 * Dialog that edits one border settings object: style, weight, width, an auto flag and a
 * three-state "same state" checkbox. The constructor resets six flags on the settings, turning
 * only hq on, and turns the mixedState/state pair into a starting checkbox state. onCreate
 * inflates the view and wires OK and Cancel to onClick, and onStart fills the controls through
 * loadSettings. Only OK runs saveSettings, which writes the controls back into the same settings
 * object and reports it to the listener. The listener call depends on whether the user changed the
 * checkbox.
 */
package com.fenlerel.office.excel.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Spinner;

import com.fenlerel.customUi.ThreeStateCheckBox;
import com.fenlerel.office.AppResources.AppLayouts;
import com.fenlerel.office.AppResources.AppStrings;
import com.fenlerel.office.AppResources.AppViewIds;
import com.fenlerel.widgets.NumberPicker;

import org.apache.poi.hssf.usermodel.al;

/**
 * Edits border style, weight, width and the auto option of settings. On OK the settings go to the
 * ExcelChartActionListener.
 */
public class BorderFormatDialog extends AlertDialog implements
		DialogInterface.OnClickListener, DialogInterface.OnDismissListener {
	/**
	 * Starting state of the "same state" checkbox: 0 when not mixed, 1 when mixed and state is
	 * false, 2 when mixed and state is true. saveSettings compares the checkbox against this value
	 * to pick which listener method to call.
	 */
	private int initialState;
	org.apache.poi.hssf.usermodel.g borderSettings;
	ExcelChartActionListener listener = null;
	/** Root view for the dialog */
	View rootView;

	/**
	 * settings is changed in place, so the caller's object gets the flag resets below at once,
	 * even if the user later cancels.
	 */
	public BorderFormatDialog(ExcelChartActionListener listener, Context context,
			org.apache.poi.hssf.usermodel.g settings, boolean mixedState,
			boolean state) {
		super(context);

		this.listener = listener;
		this.borderSettings = settings;
		borderSettings.hr(false);
		borderSettings.hs(false);
		borderSettings.ho(false);
		borderSettings.hn(false);
		borderSettings.hp(false);
		borderSettings.hq(true);

		// Example: mixedState=true and state=false give initialState 1; mixedState=false gives 0
		// whatever state is.
		if (mixedState) {
			if (state)
				initialState = 2;
			else
				initialState = 1;
		} else {
			initialState = 0;
		}
	}

	/**
	 * Saves the dialog values to borderSettings and passes them to the
	 * listener, together with the "the same state" checkbox when it changed.
	 */
	private void saveSettings() {

		// Border Style
		int selPos = getStyleSpinner().getSelectedItemPosition();
		// Spinner positions 0-3 store the same style code. Any other position leaves the style as
		// it was.
		switch (selPos) {
		case 0:
			borderSettings.bs((short) 0);
			break;
		case 1:
			borderSettings.bs((short) 1);
			break;
		case 2:
			borderSettings.bs((short) 2);
			break;
		case 3:
			borderSettings.bs((short) 3);
			break;
		case 4:
			// Position 4 stores code 5, so code 4 can't be chosen here; loadSettings maps code 5
			// back to position 4.
			borderSettings.bs((short) 5);
			break;
		}

		// Border Weight
		selPos = getWeightSpinner().getSelectedItemPosition();
		switch (selPos) {
		case 0:
			borderSettings.bt((short) 0);
			break;
		case 1:
			borderSettings.bt((short) 1);
			break;
		case 2:
			borderSettings.bt((short) 2);
			break;
		}

		short width = (short) getWidthPicker().getValue();
		borderSettings.dm(width);

		// Only checkbox state 1 counts as auto on; states 0 and 2 both store false.
		borderSettings.ap(getAutoCheckBox().getState() == 1);

		borderSettings.hq(true);

		// A changed checkbox goes to onSheetToggled with true only for state 1. If it still equals
		// initialState, only onSheetSelected is called.
		if (initialState != getMixedCheckBox().getState()) {

			listener.onSheetToggled(borderSettings,
					getMixedCheckBox().getState() == 1);
		} else {
			listener.onSheetSelected(borderSettings);
		}
	}

	/**
	 * Loads settings from borderSettings
	 */
	public void loadSettings() {
		// border style
		int sglPot = 0;
		// sglPot starts at 0, so any style code other than 1, 2, 3 or 5 shows position 0.
		switch (al.m(borderSettings)) {
		case 1:
			sglPot = 1;
			break;
		case 2:
			sglPot = 2;
			break;
		case 3:
			sglPot = 3;
			break;
		case 5:
			sglPot = 4;
			break;
		}
		// Example: a stored style code of 5 selects spinner position 4.
		getStyleSpinner().setSelection(sglPot);

		// border weight; other values keep the previous position
		switch (al.o(borderSettings)) {
		case 0:
			sglPot = 0;
			break;
		case 1:
			sglPot = 1;
			break;
		case 2:
			sglPot = 2;
			break;
		}
		getWeightSpinner().setSelection(sglPot);

		// border width
		short width = al.q(borderSettings);

		// The value is set before the range is narrowed to 0-15, replacing the 0-250 range set in
		// onCreate.
		NumberPicker picker = getWidthPicker();
		picker.setValue(width);
		picker.setRange(0, 15);

		// check the value of auto option
		if (al.n(borderSettings)) {
			getAutoCheckBox().setState(1);
		} else {
			getAutoCheckBox().setState(0);
		}
		getAutoCheckBox().invalidate();

		// "the same state" checkbox
		getMixedCheckBox().setState(initialState);
		getMixedCheckBox().invalidate();
	}

	/**
	 * select style
	 */
	protected Spinner getStyleSpinner() {
		return (Spinner) findViewById(AppViewIds.border_style_spinner);
	}

	/**
	 * select weight
	 */
	protected Spinner getWeightSpinner() {
		return (Spinner) findViewById(AppViewIds.border_weight_spinner);
	}

	/**
	 * auto option checkbox
	 */
	protected ThreeStateCheckBox getAutoCheckBox() {
		return (ThreeStateCheckBox) findViewById(AppViewIds.border_auto_checkbox);
	}

	/**
	 * number picker for width
	 */
	protected NumberPicker getWidthPicker() {
		return (NumberPicker) findViewById(AppViewIds.border_width_picker);
	}

	/**
	 * mixed state
	 */
	protected ThreeStateCheckBox getMixedCheckBox() {
		return (ThreeStateCheckBox) findViewById(AppViewIds.border_mixed_checkbox);
	}

	/**
	 * Only BUTTON_POSITIVE saves; Cancel leaves the settings as the constructor left them.
	 */
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			saveSettings();
			break;
		}
	}

	/**
	 * The view, title and buttons must be set before super.onCreate, because AlertDialog builds
	 * its layout from them there.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Context context = getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		rootView = inflater.inflate(AppLayouts.border_format_dialog, null);
		setView(rootView);
		setTitle(AppStrings.border_format_title);
		setButton(DialogInterface.BUTTON_POSITIVE, context
				.getString(AppStrings.ok), this);
		setButton(DialogInterface.BUTTON_NEGATIVE, context
				.getString(AppStrings.cancel), this);

		super.onCreate(savedInstanceState);

		// This lookup must follow super.onCreate, since findViewById finds the picker only after
		// the content is installed.
		NumberPicker picker = getWidthPicker();
		picker.setFormatter(NumberPicker.PLAIN_FORMAT);
		picker.setRange(0, 250);
	}

	/**
	 * Clears the root view.
	 */
	public void onDismiss(DialogInterface dialog) {
		// Drops the view reference. The settings and listener stay held.
		rootView = null;
	}

	/**
	 * Runs every time the dialog is shown, so the controls are refilled from borderSettings on
	 * each show.
	 */
	protected void onStart() {
		loadSettings();
	}
}
