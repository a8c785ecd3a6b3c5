/*
 * Holds what every export needs: the listener for busy, progress and error callbacks, the
 * workbook, the source file name and the sheet index, which defaults to -1.
 */
package com.fenlerel.office.excel.export;

import org.apache.poi.hssf.usermodel.an;

public abstract class ExportJob
{
	protected String fileName;
	protected ExportListener listener;
	protected int sheetIndex = -1;
	protected an _workbook;

	public interface ExportListener
	{
		void onStartBusy();
		void onEndBusy();
		void onPageProgress(int percent);
		void onError(Throwable e);
	}

	public ExportJob(ExportListener listener, an workbook, String fileName, int sheetIndex)
	{
		assert (workbook != null);
        this.listener = listener;
		_workbook = workbook;
		this.fileName = fileName;
		this.sheetIndex = sheetIndex;
	}
}
