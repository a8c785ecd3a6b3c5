/*
 * Holds two PDF paths; the one-path constructor puts the same path in both.
 */
package org.apache.poi.hslf.b;

import com.fenlerel.office.pdfExport.PdfPath;

public class t {
	public PdfPath ehR;
	public PdfPath ehS;

	public t() {
	}

	public t(PdfPath path) {
		ehR = path;
		ehS = path;
	}

	public t(PdfPath path1, PdfPath path2) {
		ehR = path1;
		ehS = path2;
	}
}
