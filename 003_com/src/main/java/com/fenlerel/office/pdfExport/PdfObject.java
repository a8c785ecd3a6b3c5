/*
 * Base for PDF objects, with a number field that encodes state. A value of -1 means not yet
 * written, -2 means cancelled, and any value of 0 or more is the number assigned when written.
 * Subclasses emit their body in writeContent.
 */
package com.fenlerel.office.pdfExport;

public class PdfObject
{
	public final int getNumber()
	{
		return number;
	}
	
	public final boolean isUnnumbered()
	{
		return number == -1;
	}
	
	final void writeWithNumber(int number, PdfWriter w)
	{
		assert number >= 0;
		this.number = number;
		
		writeContent(w);
	}

	private int number = -1;
	private int _id = -1;
	
	/**
	 * Allowed only before a number is assigned; once the object is numbered it is written and
	 * cannot be cancelled.
	 */
	public final void cancel()
	{
		if (number >= 0)
			throw new IllegalStateException();
		number = -2;
	}
	
	protected void writeContent(PdfWriter w)
	{
		// nothing
	}

	public final int getId()
	{
		return _id;
	}

	public final boolean isCanceled()
	{
		return number == -2;
	}
	
	final void setId(int id)
	{
		this._id = id;
	}
}
