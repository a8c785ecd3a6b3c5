/*
 * Imports a file into the viewer on a new thread. open starts a thread whose run calls
 * viewer.importFile with the file, source name and output path, and passes any Throwable to
 * showError2; with a null viewer, run does nothing.
 */
package com.fenlerel.office.excel.export;

import com.fenlerel.office.excel.ExcelViewer;

import java.io.File;

public class ViewerOpenThread extends Thread
{
	private File _file = null;
	private ExcelViewer viewer;
	private String sourceName;
	private String outputPath;

	private ViewerOpenThread(ExcelViewer viewer, File file, String sourceName, boolean disioReset, String outputPath)
	{
		this.viewer = viewer;
		this._file = file;
		this.sourceName = sourceName;
		this.outputPath = outputPath;
	}

	public static void open(ExcelViewer viewer, File file, String sourceName, String outputPath)
	{
		new ViewerOpenThread(viewer, file, sourceName, true, outputPath).start();
	}

	public void run()
	{
		if (viewer != null)
		{
			try
			{
				viewer.importFile(_file, sourceName, outputPath);
			}
			catch (Throwable e)
			{
				viewer.showError2(e);
			}
		}
	}
}
