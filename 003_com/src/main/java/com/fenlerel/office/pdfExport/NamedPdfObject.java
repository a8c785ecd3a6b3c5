/*
 * Base for PDF objects whose body is a name followed by subclass content; equality and hashing
 * pair the name with the subclass's own content comparison and hash.
 */
package com.fenlerel.office.pdfExport;

public abstract class NamedPdfObject extends PdfObjectBase {
	private String name;
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		
		if (obj == null)
			return false;
		
		if (!getClass().equals(obj.getClass()))
			return false;
		
		NamedPdfObject casted = (NamedPdfObject)obj;
		
		// setName must run before equals or hashCode, as a null name throws here.
		if (!name.equals(casted.name))
			return false;
		
		return equalsContent(obj);
	}
	
	@Override
	public int hashCode() {
		return name.hashCode() ^ contentHash();
	}

	protected NamedPdfObject() {}
	
	protected abstract boolean equalsContent(Object obj);
	protected abstract void writeContent(PdfWriter out);
	protected abstract int contentHash();

	@Override
	protected void writeBody(PdfWriter out) {
		out.writeName(name);
		writeContent(out);
	}

	public void setName(String name) {
		this.name = name;
	}
}
