/*
 * Base for exporters that write to a file: export brackets writeFile with the listener's beginWork
 * and endWork. On any failure it prints the error and passes it to onError instead of throwing; a
 * null file does nothing.
 */
package com.fenlerel.office.excel.export;

import java.io.File;

import org.apache.poi.hssf.usermodel.at;

public abstract class FileExporter extends WorkbookExporter {
	public FileExporter(ProgressListener2 listener, at workbook, String sourcePath, int mode) {
		super(listener, workbook, sourcePath, mode);
	}

	public void export(File outputFile) {
		if (outputFile != null) {
			try {
				listener.beginWork();
				writeFile(outputFile);
				listener.endWork();
			}
			catch(Throwable ex) {
				ex.printStackTrace();
		        System.gc();
		        listener.onError(ex);
			}
		}
	}

	protected abstract void writeFile(File outputFile);
}
