/*
 * Dialog that lets the user pick one column of a sheet model and one of two mutually exclusive
 * options, then passes the column index and an overwrite flag back through ColumnPickListener.
 * onCreate installs the inflated layout and buttons, and onStart calls init, which fills the
 * spinner and resets both check boxes each time the dialog starts. Pressing the positive button
 * runs applyColumnPick; the negative button does nothing beyond closing the dialog.
 */
package com.fenlerel.office.excel.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.fenlerel.office.AppResources.AppLayouts;
import com.fenlerel.office.AppResources.AppStrings;
import com.fenlerel.office.AppResources.AppViewIds;

public class ColumnPickerDialog extends AlertDialog implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	
	public interface ColumnPickListener	{
		void onColumnPicked(int column, boolean overwrite, org.apache.poi.hssf.b.b model);
	}
	
	private ColumnPickListener listener = null;
	private String[] columnNames = null;
	private org.apache.poi.hssf.b.b sheetModel = null;
	
	private View contentView;

	public ColumnPickerDialog(ColumnPickListener l, Context context, org.apache.poi.hssf.b.b model) {
		super(context);
		sheetModel = model;
		listener = l;		
	}

	/**
	 * Names run from the model's first column onward and are capped at 256 entries; for example a
	 * first column of 2 and a last of 5 gives four names, for columns 2 to 5.
	 */
	private void init() {
		int column0 = sheetModel.aWD();
		int lastColumn = sheetModel.aWE();
		int numColumns = lastColumn - column0 + 1;
		
		if (numColumns > 256)
			numColumns = 256;
				
		columnNames = new String[numColumns]; 
		for (int i = 0; i < numColumns; ++i) {
			columnNames[i] = org.apache.poi.hssf.b.b.getColumnName(column0 + i);
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), AppLayouts.column_picker_item, columnNames);
		getColumnSpinner().setAdapter(adapter);
		getColumnSpinner().setSelection(0);
		
		// The first box starts checked, so overwrite is the default.
		getFirstCheckBox().setChecked(true);
		getFirstCheckBox().setOnCheckedChangeListener(this);
		getFirstCheckBox().setOnClickListener(this);
		
		getSecondCheckBox().setChecked(false);	
		getSecondCheckBox().setOnCheckedChangeListener(this);
		getSecondCheckBox().setOnClickListener(this);
	}
	
	/**
	 * The spinner position is an offset from the first column, so position 3 with a first column
	 * of 2 reports column 5; overwrite is true unless the second box is checked.
	 */
	private void applyColumnPick()	{
		int column0 = sheetModel.aWD();
		int pos = getColumnSpinner().getSelectedItemPosition();
		int column = column0 + pos;
		
		boolean overwrite = !getSecondCheckBox().isChecked();
		listener.onColumnPicked(column, overwrite, sheetModel);
	}
	
	protected Spinner getColumnSpinner() {
		return (Spinner) findViewById(AppViewIds.column_picker_spinner);
	}
	
	protected CheckBox getFirstCheckBox() {
		return (CheckBox) findViewById(AppViewIds.column_picker_first_check);
	}
	
	protected CheckBox getSecondCheckBox() {
		return (CheckBox) findViewById(AppViewIds.column_picker_second_check);
	}
	
	/**
	 * Only a box being checked acts, and it clears the other one; the unchecking this causes
	 * returns early, so there is no loop.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (!isChecked)
			return;		
		
		if (buttonView == getFirstCheckBox())
			getSecondCheckBox().setChecked(false);
		if (buttonView == getSecondCheckBox())
			getFirstCheckBox().setChecked(false);
	}

	public void onClick(DialogInterface arg0, int button) {
		if (button == BUTTON_POSITIVE) {
			applyColumnPick();
		}		
	}

	/**
	 * Forcing the clicked box back to checked stops a tap from clearing the only checked box, so
	 * exactly one option stays selected.
	 */
	public void onClick(View v) {
		if (v == getSecondCheckBox()) {
			getSecondCheckBox().setChecked(true);
		} else if (v == getFirstCheckBox()) {
			getFirstCheckBox().setChecked(true);
		}
		
	}
	
	/**
	 * View, title and buttons must be set before super.onCreate, because AlertDialog builds its
	 * content from them there.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Context context = getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		contentView = inflater.inflate(AppLayouts.column_picker_dialog, null);		
		setView(contentView);
		setTitle(AppStrings.column_picker_title);
		setButton(BUTTON_POSITIVE, context.getString(AppStrings.ok), this);
		setButton(BUTTON_NEGATIVE, context.getString(AppStrings.cancel), this);
		
		super.onCreate(savedInstanceState);
	}
	
	public void onDismiss(DialogInterface arg0) {
		contentView = null;
	}

	/**
	 * init runs here rather than in the constructor because its findViewById calls need the
	 * content installed by onCreate.
	 */
	@Override
	protected void onStart() {
		init();
	}
	
	
	
}
