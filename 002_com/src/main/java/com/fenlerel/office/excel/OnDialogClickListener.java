/*
 * Dialog click handler that calls the viewer's onDialogConfirmed for every button, ignoring which
 * one was pressed.
 */
package com.fenlerel.office.excel;

import android.content.DialogInterface;

class OnDialogClickListener implements DialogInterface.OnClickListener {
   OnDialogClickListener(ExcelViewer excelViewer){
	this.excelViewer=excelViewer;
  }
  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    excelViewer.onDialogConfirmed();
  }
  final ExcelViewer excelViewer;
}
