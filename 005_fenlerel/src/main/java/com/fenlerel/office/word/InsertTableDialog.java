/*
 * Shows a dialog with two number pickers for a table's column and row counts, and passes the
 * chosen pair to a TableSizeListener when OK is pressed. create registers the dialog as its own
 * dismiss listener, which drops the listener reference once the dialog closes. onCreate inflates
 * the layout, adds OK and Cancel buttons handled by this object, and then configures the pickers.
 * The pickers report validity back through onChange, which keeps OK enabled only while both values
 * are valid.
 */
package com.fenlerel.office.word;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.fenlerel.office.AppResources;
import com.fenlerel.widgets.NumberPicker;

public class InsertTableDialog extends AlertDialog  
	implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener, NumberPicker.OnChangeListener {
	
	protected InsertTableDialog(Context context, TableSizeListener listener) {
		super(context);
		this.listener = listener;
	}

	private TableSizeListener listener;
	
	/**
	 * The constructor alone does not set the dismiss listener, so an instance built directly keeps
	 * its listener after dismissal.
	 */
	public static InsertTableDialog create(Context context, TableSizeListener listener) {
		InsertTableDialog instance = new InsertTableDialog(context, listener);
		instance.setOnDismissListener(instance);
		return instance;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Context context = getContext();
		View contentView = LayoutInflater.from(context).inflate(AppResources.LayoutIds.insert_table_dialog, null);
		// The view and buttons must be set before super.onCreate, because AlertDialog builds its
		// content from them there.
		setView(contentView);
		setButton(AlertDialog.BUTTON_POSITIVE, context.getString(AppResources.StringIds.ok), this);
		setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(AppResources.StringIds.cancel), this);
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate because findViewById finds the pickers only once the content
		// is installed.
		setupPickers();
		// hide the first child of the nearest enclosing LinearLayout
		ViewParent topParent = contentView.getParent();
		// If no LinearLayout ancestor exists, the loop ends at null and nothing is hidden.
		while (topParent != null && !(topParent instanceof LinearLayout))
			topParent = topParent.getParent();
		if (topParent != null) {
			View tv = ((LinearLayout)topParent).getChildAt(0);
			if (tv != null)
				tv.setVisibility(View.GONE);
		}
	}
	
	private void setupPickers() {
		getColumnsPicker().setFormatter(NumberPicker.INTEGER_FORMATTER);
		getRowsPicker().setFormatter(NumberPicker.INTEGER_FORMATTER);
		
		// Columns accept 1 to 63 and rows 1 to 200, and both start at 2, so an untouched dialog
		// submits a 2 x 2 table.
		getColumnsPicker().setRange(1, 63);
		getRowsPicker().setRange(1, 200);
		getColumnsPicker().setCurrent(2);
		getRowsPicker().setCurrent(2);
		getColumnsPicker().setOnChangeListener(this);
		getRowsPicker().setOnChangeListener(this);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Cancel does nothing here beyond the dialog's own dismissal.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			submitSize();
		}
	}

	private NumberPicker getColumnsPicker() {
		return (NumberPicker)findViewById(AppResources.IdRes.table_columns);
	}
	
	private NumberPicker getRowsPicker() {
		return (NumberPicker)findViewById(AppResources.IdRes.table_rows);
	}
	
	private void submitSize() {
		int columnsCount = getColumnsPicker().getCurrent(); 
		int rowsCount = getRowsPicker().getCurrent();
		// The listener is null once the dialog has been dismissed. Rows are passed first even
		// though columns are read first.
		if (listener != null)
			listener.onTableSizeChosen(rowsCount, columnsCount);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		listener = null;
	}

	/**
	 * One flag per picker, both starting as valid, so OK is enabled until a picker reports an
	 * invalid value.
	 */
	boolean rowsInvalid = false;
	boolean columnsInvalid = false;
	
	public void onChange(NumberPicker picker, int oldVal, boolean oldValInvalid, int newVal, boolean newValInvalid) {
		// Any picker other than the rows picker is treated as the columns picker.
		if (picker == getRowsPicker())
			rowsInvalid = newValInvalid;
		else
			columnsInvalid = newValInvalid;
		getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!rowsInvalid && !columnsInvalid);
	}
	
	public interface TableSizeListener {
		void onTableSizeChosen(int rowsCount, int colsCount);
	}
}
