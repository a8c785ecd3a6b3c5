/*
 * Shows a titled list dialog with three freeze choices and passes the user's pick to a Listener.
 * The constructor builds the dialog from string resources, and show() displays it. Item clicks map
 * by position to freezeRow, freezeColumn or freezeRowAndColumn. Pressing back or touching outside
 * cancels the dialog and calls cancel().
 */
package com.fenlerel.office.excel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import com.fenlerel.android.ui.dialogs.DialogHelper;
import com.fenlerel.office.R;

class FreezeDialog implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {
	
	public static interface Listener {
		public void freezeRow ();
		public void freezeColumn ();
		public void freezeRowAndColumn ();
		public void cancel ();
	}
	
	Listener listener;
	AlertDialog dialog;
	
	public FreezeDialog (Context context, Listener _listener) {
		// The order of this array sets the positions that onClick switches on, so reordering it
		// changes which listener method each entry triggers.
		final String items[] = new String [] {
			context.getString (R.string.excel_freeze_row),
			context.getString (R.string.excel_freeze_column),
			context.getString (R.string.excel_freeze_rowandcolumn)
		};
		
		this.listener = _listener;
		
		AlertDialog.Builder builder = DialogHelper.createBuilder (context);
		ListAdapter listAdapter = new ArrayAdapter<String> (
			DialogHelper.themedContext (context, builder),
			android.R.layout.select_dialog_item, items
		);
		builder.setAdapter (listAdapter, this);
		builder.setOnCancelListener (this);
		builder.setTitle (R.string.freeze_dialog_title);

		dialog = builder.create ();
		dialog.setCanceledOnTouchOutside (true);
	}
	
	public void show () {
		dialog.show ();
	}

	/**
	 * Choosing an item closes the dialog by dismissal rather than cancellation, so onCancel does
	 * not run for that click.
	 */
	public void onClick (DialogInterface dlg, int which) {
		switch (which) {
		case 0:
			listener.freezeRow ();
			break;
			
		case 1:
			listener.freezeColumn ();
			break;
			
		case 2:
			listener.freezeRowAndColumn ();
			break;
		}
	}

	public void onCancel (DialogInterface dialog) {
		listener.cancel ();
	}
	
}
