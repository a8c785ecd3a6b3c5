package com.fenlerel.office.pdfExport;

/**
 * A value written inline as a dictionary, e.g. a graphics state in a resource dictionary. Copies
 * serve as map keys.
 */
public abstract class PdfObjectBase implements Cloneable {
	protected abstract void writeBody(PdfWriter out);

	public void writeTo(PdfWriter out) {
		out.beginDictionary();
		writeBody(out);
		out.endDictionary();
	}

	public PdfObjectBase copy() {
		try {
			return (PdfObjectBase) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
