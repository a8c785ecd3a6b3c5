/*
 * Callbacks an export task uses for progress, completion and UI-thread posting.
 */
package com.fenlerel.office.pdfExport;

public interface PdfExportListener
{
	void onProgress2(int i);
	void onFinished(boolean failed);
	void runOnUiThread(Runnable r);
}
