package com.fenlerel.office.excel.export.xlsx;

import org.apache.poi.hssf.usermodel.ap;
import org.apache.poi.hssf.usermodel.ar;
import org.apache.poi.hssf.usermodel.at;

public class DrawingExporter {

	private at _workbook;
	private ZipPackageStream zipOutput;
	private TableNode drawingRef = null;

	public DrawingExporter(ZipPackageStream outputStream, at workbook, TableNode pnode) {
		zipOutput = outputStream;
		_workbook = workbook;
		drawingRef = pnode;
	}

	// Copy content of saved Part into output stream
	public void write() {
		// Without a workbook, stream or table node there is nothing to copy, and the entry is left
		// empty.
		if (_workbook == null || zipOutput == null || drawingRef == null)
			return;

		// Any failure while looking up or copying the drawing is passed on to the caller, so a
		// broken drawing entry is not written silently.
		try {
			int drwId = drawingRef.getValue();
			ar reg = _workbook.bTj();
			if (reg != null) {
				ap tb = reg.Ly(drwId);
				if (tb != null && tb.bPb()) {
					tb.b(zipOutput, _workbook.bSS());
				}
			}
		} catch (Throwable e) {
			if (e instanceof Error)
				throw (Error) e;
			if (e instanceof RuntimeException)
				throw (RuntimeException) e;
			throw new RuntimeException(e);
		}
	}

}
