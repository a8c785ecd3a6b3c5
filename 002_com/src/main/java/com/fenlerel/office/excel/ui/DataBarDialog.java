/*
 * Offers six data bar colours as buttons and reports the chosen colour to a listener. onCreate
 * inflates the layout, and onStart registers the dialog as each button's click handler and writes
 * a fixed ARGB value into the button's _color. A click reads _color from the pressed button,
 * passes it on and closes the dialog. The getters look buttons up in the inflated layout, so they
 * are meant for use after onCreate.
 */
package com.fenlerel.office.excel.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.fenlerel.office.AppResources;

public class DataBarDialog extends AlertDialog implements View.OnClickListener {
	/**
	 * May be null, in which case a click only closes the dialog.
	 */
	protected DataBarListener listener;

	public interface DataBarListener {
		void onDataBarSelected(int color);
	}

	public DataBarDialog(Context context, DataBarListener listener) {
		super(context);
		this.listener = listener;
	}

	public ConditionalFormattingDataBarButton getBlueButton() {
		// Each getter casts the view found by id, so an id bound to another view type throws
		// ClassCastException.
		return (ConditionalFormattingDataBarButton) findViewById(AppResources.IdRes.data_bar_button_blue);
	}

	public ConditionalFormattingDataBarButton getGreenButton() {
		return (ConditionalFormattingDataBarButton) findViewById(AppResources.IdRes.data_bar_button_green);
	}

	public ConditionalFormattingDataBarButton getRedButton() {
		return (ConditionalFormattingDataBarButton) findViewById(AppResources.IdRes.data_bar_button_red);
	}

	public ConditionalFormattingDataBarButton getOrangeButton() {
		return (ConditionalFormattingDataBarButton) findViewById(AppResources.IdRes.data_bar_button_orange);
	}

	public ConditionalFormattingDataBarButton getLightBlueButton() {
		return (ConditionalFormattingDataBarButton) findViewById(AppResources.IdRes.data_bar_button_light_blue);
	}

	public ConditionalFormattingDataBarButton getPurpleButton() {
		return (ConditionalFormattingDataBarButton) findViewById(AppResources.IdRes.data_bar_button_purple);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		View view = LayoutInflater.from(getContext()).inflate(AppResources.LayoutIds.conditional_formatting_data_bars_dialog, null);
		// The view and title are set before super.onCreate so AlertDialog builds its content with
		// them.
		setView(view);
		setTitle(AppResources.StringIds.conditional_formatting_data_bars);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// If any button is missing, the exception ends setup here and the later buttons get no
		// listener or colour.
		try {
			ConditionalFormattingDataBarButton button;
			button = getBlueButton();
			button.setOnClickListener(this);
			// The colour is rewritten on every start, overwriting any value set on the button
			// elsewhere.
			button._color = 0xff638ec6;

			button = getGreenButton();
			button.setOnClickListener(this);
			button._color = 0xff63c384;

			button = getRedButton();
			button.setOnClickListener(this);
			button._color = 0xffff555a;

			button = getOrangeButton();
			button.setOnClickListener(this);
			button._color = 0xffffb628;

			button = getLightBlueButton();
			button.setOnClickListener(this);
			button._color = 0xff008aef;

			button = getPurpleButton();
			button.setOnClickListener(this);
			button._color = 0xffd6007b;
		} catch (Throwable t) {
		}
	}

	protected void notifyDataBar(View view) {
		if (listener != null) {
			// Only the buttons registered in onStart send clicks here, so the cast holds for this
			// dialog's own views.
			int color = ((ConditionalFormattingDataBarButton) view)._color;
			listener.onDataBarSelected(color);
		}
	}

	@Override
	public void onClick(View v) {
		try {
			notifyDataBar(v);
		} catch (Throwable t) {
		}
		// dismiss sits outside the try so the dialog closes even if notifying fails.
		dismiss();
	}

}
