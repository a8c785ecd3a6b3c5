/*
 * Lists a sheet's charts in a themed single-choice dialog and reports the tapped position or a
 * cancel to a ChartListListener. When the sheet has no charts, show displays a centred toast
 * instead of the dialog.
 */
package com.fenlerel.office.excel.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.fenlerel.android.ui.dialog.ThemedAlertDialog;
import com.fenlerel.office.AppResources.AppStrings;

import org.apache.poi.hssf.usermodel.aj;

public class ChartListDialog implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {

	public interface ChartListListener {
		void onChartChosen(int index);
		void cancel();
		
	}
	
	String[] chartNames;
	
	AlertDialog dialog;
	ChartListListener listener;
	protected boolean isEmpty;
	protected Context context;
		
	/**
	 * The dialog is always built, even with an empty list; isEmpty only decides what show does.
	 */
	public ChartListDialog(Context context, aj sheet, ChartListListener l) {
		listener = l;
		loadChartNames(sheet);
		isEmpty = false;
		
		this.context = context;
		AlertDialog.Builder b = ThemedAlertDialog.createBuilder(context);		
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(ThemedAlertDialog.getThemedContext(context, b),
				android.R.layout.select_dialog_item, chartNames);
	
		if(adapter.getCount() <=0)
			isEmpty = true;
		
		b.setAdapter(adapter, this);
		b.setOnCancelListener(this);
		b.setTitle(AppStrings.chart_list_title);
		dialog = b.create();
		dialog.setCanceledOnTouchOutside(true);
		
	}
	
	/**
	 * Missing or empty names fall back to a one-based label, so the first unnamed chart at index 0
	 * becomes "Chart 1" while the listener still receives 0 for it.
	 */
	protected void loadChartNames(aj sheet) {
		int numCharts = sheet.getChartCount();
		chartNames = new String[numCharts];
		
		for (int i = 0; i < numCharts; ++i) {
			chartNames[i] = sheet.fy(i);
			if (chartNames[i] == null || chartNames[i].length() == 0)
				chartNames[i] = "Chart " + Integer.toString(i + 1);	
		}
	}

	public void onCancel(DialogInterface dialog) {
		listener.cancel();		
	}

	public void onClick(DialogInterface dialog, int which) {
		listener.onChartChosen(which);
	}
	
	/**
	 * The toast is raised 20 pixels from the centre and lasts the long duration; the chart list is
	 * shown only when at least one chart exists.
	 */
	public void show() {
		
		if(isEmpty){
			String toastMessage = context.getText(AppStrings.no_charts_message).toString();
			if(toastMessage != null){
				
				Toast toast = Toast.makeText(context, toastMessage, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 20);
				toast.setText(toastMessage);
				toast.show();
			}
		}
		else
			dialog.show();
	}

}
