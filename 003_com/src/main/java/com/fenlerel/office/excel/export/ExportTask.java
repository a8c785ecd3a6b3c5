/*
 * Runs doExport between onStartBusy and onEndBusy. A null file returns with no callbacks, and any
 * Throwable is printed and sent to onError, in which case onEndBusy is not called.
 */
package com.fenlerel.office.excel.export;

import org.apache.poi.hssf.usermodel.an;

import java.io.File;
import java.io.IOException;

public abstract class ExportTask extends ExportJob
{
	public ExportTask(ExportListener listener, an workbook, String fileName, int sheetIndex)
	{
		super(listener, workbook, fileName, sheetIndex);
	}

	public void exportFile(File file)
	{
		try
		{
			if (file == null)
				return;
			listener.onStartBusy();
			doExport(file);
			listener.onEndBusy();
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			System.gc();
			listener.onError(e);
		}
	}

	protected abstract void doExport(File file) throws IOException;
}
