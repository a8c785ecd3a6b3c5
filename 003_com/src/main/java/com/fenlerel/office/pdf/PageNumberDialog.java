/*
 * Builds a themed "go to page" alert dialog whose inflated layout holds a page-number edit box, a
 * seek bar, a page-count label and two zoom buttons; the edit box, seek bar and buttons are tied
 * together by a SeekBarNumberPicker. setPageCount fills the label and sets the picker's range. The
 * chosen page reaches the OnPageSelectedListener in two ways: when the positive button is pressed,
 * or when the picker reports a selected value, which also dismisses the dialog. release dismisses
 * the picker and nulls the view, picker and dialog fields, so the getters and setPageCount cannot
 * be used after it.
 */
package com.fenlerel.office.pdf;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ZoomButton;

import com.fenlerel.android.ui.SeekBarNumberPicker;
import com.fenlerel.android.ui.dialog.ThemedAlertDialog;
import com.fenlerel.office.AppResources;

class PageNumberDialog implements OnClickListener, SeekBarNumberPicker.OnValueSelectedListener {
	
	private View view;
	private SeekBarNumberPicker seekHelper;
	private Dialog dialog;
	private OnPageSelectedListener listener;
	
	/**
	 * Each getter looks the widget up in the inflated view on every call, so all of them need view
	 * to be non-null and fail once release has run.
	 */
	protected EditText getPageEdit() {
		return (EditText) view.findViewById(AppResources.AppViewIds.page_number_edit);
	}
	
	protected SeekBar getSeekBar() {
		return (SeekBar) view.findViewById(AppResources.AppViewIds.page_number_seekbar);
	}
	
	protected TextView getPageCountLabel() {
		return (TextView) view.findViewById(AppResources.AppViewIds.page_count_label);
	}
	
	protected ZoomButton getZoomInButton() {
		return (ZoomButton) view.findViewById(AppResources.AppViewIds.page_number_zoom_in);
	}
	
	protected ZoomButton getZoomOutButton() {
		return (ZoomButton) view.findViewById(AppResources.AppViewIds.page_number_zoom_out);
	}
	
	public Dialog getDialog() {
		return dialog;
	}
	
	protected PageNumberDialog(Context context, OnPageSelectedListener l) {
		listener = l;
		Builder dialogBuilder = ThemedAlertDialog.createBuilder(context);
		Context themeContext = ThemedAlertDialog.getThemedContext(context, dialogBuilder);
		LayoutInflater li = LayoutInflater.from(themeContext);
		// The layout is inflated with the dialog's themed context so that its widgets take the
		// dialog theme, and with no parent because the builder attaches it through setView.
		view = li.inflate(AppResources.AppLayouts.page_number_dialog, null);
		// The picker needs the widgets, so it can only be built after inflation; passing this
		// makes onValueSelected the picker's callback.
		seekHelper = new SeekBarNumberPicker(getPageEdit(), getSeekBar(), getZoomInButton(), getZoomOutButton(), this);
		dialogBuilder.setTitle(AppResources.AppStrings.go_to_page_title);
		dialogBuilder.setView(view);
		dialogBuilder.setPositiveButton(AppResources.AppStrings.go_to_page, this);
		dialogBuilder.setNegativeButton(AppResources.AppStrings.cancel, this);
		dialog = dialogBuilder.create();
	}
	
	public interface OnPageSelectedListener {
		public void onPageSelected(int pageNumber);
	}
	
	@Override
	public void onValueSelected(SeekBarNumberPicker picker) {
		// A selection made inside the picker bypasses the dialog buttons, so the dialog is
		// dismissed here by hand.
		listener.onPageSelected(seekHelper.value());
		dialog.dismiss();
	}
	
	public void setPageCount(Context context, int pageCount, int pageNumber) {
		assert(pageCount > 0 && pageNumber > 0 && pageNumber < pageCount);
		getPageCountLabel().setText(String.format(context.getString(AppResources.AppStrings.page_count_format), pageCount));
		// Pages are 1-based: the picker runs from 1 to pageCount and starts at pageNumber.
		seekHelper.setRange(1, pageCount, pageNumber);
	}

	@Override
	public void onClick(DialogInterface dialog, int button) {
		// The negative button falls through with no action, and AlertDialog closes itself after
		// either button.
		if(button == DialogInterface.BUTTON_POSITIVE) {
			listener.onPageSelected(seekHelper.value());
		}
	}

	/**
	 * The picker is dismissed before its reference is dropped.
	 */
	public void release() {
		view = null;
		seekHelper.dismiss();
		seekHelper = null;
		dialog =  null;
	}
}
