/*
 * Holds what the exporters share, the progress listener, the workbook, the source path and a mode,
 * as protected fields that subclasses read directly.
 */
package com.fenlerel.office.excel.export;

import org.apache.poi.hssf.usermodel.at;

public abstract class WorkbookExporter
{
	protected ProgressListener2 listener;
	protected at _workbook;
	protected String sourcePath;
	
	protected int mode = -1;
	
    /**
     * Callbacks for a run: beginWork and endWork around it, setProgress with a percent, and
     * onError on failure.
     */
    public interface ProgressListener2
    {
        void beginWork();
        void endWork();
        void setProgress(int p);
        void onError(Throwable ex);
    }  

	public WorkbookExporter(ProgressListener2 listener, at workbook, String sourcePath, int mode) {
		assert(workbook != null);
		this.listener = listener;
		_workbook = workbook;
		this.sourcePath = sourcePath;
		this.mode = mode;
	}

}
