/*
 * Button handler that first dismisses the activity's dialog with id 0, then calls
 * onDialogNegativeChoice on the viewer.
 */
package com.fenlerel.office.excel;

import android.view.View;

class DialogNegativeChoiceListener implements View.OnClickListener{
	DialogNegativeChoiceListener(ExcelViewer excelViewer){
		this.excelViewer=excelViewer;
	}
    @Override
    public void onClick(View v)
    {
      excelViewer.activity.dismissDialog(0);
      excelViewer.onDialogNegativeChoice();
    }
    final ExcelViewer excelViewer;
}
