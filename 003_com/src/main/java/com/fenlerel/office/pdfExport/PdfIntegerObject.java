/*
 * A PDF object whose body is one integer: the value held when writeContent runs, which setValue
 * may change before that.
 */
package com.fenlerel.office.pdfExport;

public class PdfIntegerObject extends PdfObject
{
	private int value;

	@Override
	protected void writeContent(PdfWriter w)
	{
		w.writeInt(value);
	}

	public int getValue()
	{
		return value;
	}

	public void setValue(int value)
	{
		this.value = value;
	}
}
