/*
 * Button handler that first dismisses the activity's dialog with id 0, then calls
 * onDialogNeutralChoice on the viewer.
 */
package com.fenlerel.office.excel;

import android.view.View;

class DialogNeutralChoiceListener implements View.OnClickListener{
	DialogNeutralChoiceListener(ExcelViewer excelViewer){
		this.excelViewer=excelViewer;
	}
	@Override
	public void onClick(View v)
    {
      excelViewer.activity.dismissDialog(0);
      excelViewer.onDialogNeutralChoice();
    }
    final ExcelViewer excelViewer;
}
