package com.fenlerel.office.excel.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fenlerel.office.AppResources.AppLayouts;
import com.fenlerel.office.AppResources.AppStrings;
import com.fenlerel.office.AppResources.AppViewIds;

import org.apache.poi.hssf.usermodel.ae;

/**
 * Edits the text taken from the value of cell.biv() and reports it with the row and column. The
 * cell may be null.
 */
public class CellTextDialog extends AlertDialog implements
		DialogInterface.OnClickListener, DialogInterface.OnDismissListener {
	/**
	 * Method onTextSaved is called when user clicks "OK" button and new text is
	 * ready.
	 * 
	 */
	public interface TextSavedListener {
		/**
		 * @param text
		 *            Value entered by user
		 * @param cell
		 *            Cell for which value is edit. Can be null.
		 * @param row
		 *            Row of the cell
		 * @param col
		 *            Column of the cell
		 */
		public void onTextSaved(String text,
				org.apache.poi.hssf.usermodel.f cell, int row, int col);
	}

	/** Text is edited for this cell. */
	org.apache.poi.hssf.usermodel.f cell = null;
	/** Root view of the dialog. */
	View rootView = null;

	int _row = 0;
	int _col = 0;
	TextSavedListener listener;

	public CellTextDialog(TextSavedListener listener, Context context,
			org.apache.poi.hssf.usermodel.f cell, int row, int col) {
		super(context);
		this.cell = cell;
		this.listener = listener;
		_row = row;
		_col = col;
	}

	/**
	 * Loads text from the cell into the text view. Called from onStart.
	 */
	private void loadText() {
		// A null cell, biv() result or rich string leaves the text view as it is.
		if (cell != null) {
			org.apache.poi.hssf.usermodel.p comment = cell.biv();
			if (comment != null) {
				ae richString = comment.bma();
				if (richString != null) {
					String text = richString.getString();
					if (getTextView() != null) {
						getTextView().setText(text);
					}
				}
			}
		}
	}

	/**
	 * Passes the value from the text view to the listener. Called when user
	 * clicks OK.
	 */
	private void saveText() {
		String s = getTextView().getText().toString();
		// The listener must still be set here. Button clicks are delivered before the dialog
		// dismisses, and onDismiss is what clears it.
		listener.onTextSaved(s, cell, _row, _col);
	}

	/**
	 * Edit text
	 */
	protected TextView getTextView() {
		return (TextView) findViewById(AppViewIds.cell_text_view);
	}

	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			saveText();
			break;
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		Context context = getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		rootView = inflater.inflate(AppLayouts.cell_text_dialog, null);
		setView(rootView);
		setTitle(AppStrings.cell_text_title);
		// Both buttons go to onClick, and only the positive one saves.
		setButton(DialogInterface.BUTTON_POSITIVE, context
				.getString(AppStrings.ok), this);
		setButton(DialogInterface.BUTTON_NEGATIVE, context
				.getString(AppStrings.cancel), this);

		// The view must be set before AlertDialog.onCreate, which installs the content.
		super.onCreate(savedInstanceState);
	}

	/**
	 * References are dropped on dismiss, so the dialog cannot save afterwards.
	 */
	public void onDismiss(DialogInterface dialog) {
		cell = null;
		rootView = null;
		this.listener = null;
	}

	protected void onStart() {
		// Runs on every start, so showing the dialog again discards unsaved edits.
		loadText();
	}
}
