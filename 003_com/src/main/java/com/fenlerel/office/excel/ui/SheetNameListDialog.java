/*
 * Lists every sheet name of a workbook in a themed dialog and reports the tapped position or a
 * cancel to a SheetNameListListener.
 */
package com.fenlerel.office.excel.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import com.fenlerel.android.ui.dialog.ThemedAlertDialog;
import com.fenlerel.office.AppResources.AppStrings;

import org.apache.poi.hssf.usermodel.an;

public class SheetNameListDialog implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {

	public interface SheetNameListListener {
		void onSheetNameChosen(int index);
		void cancel();
		
	}
	
	String[] sheetNames;
	
	AlertDialog dialog;
	SheetNameListListener listener;
		
	public SheetNameListDialog(Context context, an workbook, SheetNameListListener l) {
		listener = l;
		loadSheetNames(workbook);
		
		AlertDialog.Builder b = ThemedAlertDialog.createBuilder(context);		
		b.setAdapter(new ArrayAdapter<String>(ThemedAlertDialog.getThemedContext(context, b),
				android.R.layout.select_dialog_item, sheetNames), this);
		b.setOnCancelListener(this);
		b.setTitle(AppStrings.sheet_list_title);
		dialog = b.create();
		dialog.setCanceledOnTouchOutside(true);
		
	}
	
	/**
	 * Names are read once, at construction, so the list does not follow sheets added or renamed
	 * while the dialog is open.
	 */
	protected void loadSheetNames(an workbook) {
		int numSheets = workbook.bmh();
		sheetNames = new String[numSheets];
		for (int i = 0; i < numSheets; ++i) {
			sheetNames[i] = workbook.fz(i);
		}
	}

	public void onCancel(DialogInterface dialog) {
		listener.cancel();		
	}

	/**
	 * The position in the list is the sheet index, because names were loaded in index order.
	 */
	public void onClick(DialogInterface dialog, int which) {
		listener.onSheetNameChosen(which);		
	}
	
	public void show() {
		dialog.show();
	}

}
