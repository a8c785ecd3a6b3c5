/*
 * Button handler that first dismisses the activity's dialog with id 0, then calls
 * onDialogPositiveChoice on the viewer.
 */
package com.fenlerel.office.excel;

import android.view.View;

class DialogPositiveChoiceListener implements View.OnClickListener{
	DialogPositiveChoiceListener(ExcelViewer excelViewer){
		this.excelViewer=excelViewer;
	}
    @Override
    public void onClick(View v)
    {
      excelViewer.activity.dismissDialog(0);
      excelViewer.onDialogPositiveChoice();
    }
    final ExcelViewer excelViewer;
}
