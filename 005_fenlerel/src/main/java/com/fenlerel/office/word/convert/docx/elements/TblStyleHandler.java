/*
 * Reads the val attribute of a tblStyle element and passes it as a string to a TblStyleListener
 * when the element starts.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;

import org.xml.sax.Attributes;

public class TblStyleHandler extends ElementHandler
{
	///////////////////// Constructors ////////////////////

	public TblStyleHandler(TblStyleListener styleListener)
	{
		super("tblStyle");
		// Unlike most handlers here, this one holds its listener by a strong reference.
		this.styleListener = styleListener;
	}

	///////////////////// Fields ////////////////////

	protected TblStyleListener styleListener;

	///////////////////// Overrides ////////////////////

	@Override
	public void startElement(String currentElement, Attributes attr, BaseOoxmlHandler p)
	{
		super.startElement(currentElement, attr, p);

		String styleId = getAttributeValue(attr, "val", p);
		// A missing val is rejected with OOXMLException rather than passed on as null, so setStyle
		// never receives null from here.
		if (styleId == null)
			throw new OOXMLException();

		styleListener.setStyle(styleId);
	}

	///////////////////// Other Methods ////////////////////

	public interface TblStyleListener
	{
		public void setStyle(String styleId);
	}
}
