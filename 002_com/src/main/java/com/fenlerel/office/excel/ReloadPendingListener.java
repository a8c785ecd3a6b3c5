/*
 * Dialog click handler that, for any button, passes the viewer's pendingItem as it stands at click
 * time to reloadPendingItem.
 */
package com.fenlerel.office.excel;

import android.content.DialogInterface;

class ReloadPendingListener implements DialogInterface.OnClickListener{
	ReloadPendingListener(ExcelViewer excelViewer){
		this.excelViewer=excelViewer;
	}
	@Override
	public void onClick(DialogInterface dialog, int which)
    {
      excelViewer.reloadPendingItem(excelViewer.pendingItem);
    }
    final ExcelViewer excelViewer;
}
