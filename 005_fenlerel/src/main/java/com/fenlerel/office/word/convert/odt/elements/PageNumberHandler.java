/*
 * Handles a page-number field by wrapping the inherited handling in writer list calls: beginList
 * runs after the inherited start and endList before the inherited end, so the pair nests inside
 * it.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.word.convert.odt.OdtDocumentWriter;

import org.xml.sax.Attributes;

public class PageNumberHandler extends FieldHandler
{
	public PageNumberHandler()
	{
		super("page-number");
	}

	@Override
	public void startElement(String name, Attributes atts, BaseOoxmlHandler c)
	{
		super.startElement(name, atts, c);
		
		((OdtDocumentWriter)c.getOwner()).beginList();
	}

	@Override
	public void endElement(BaseOoxmlHandler c)
	{
		((OdtDocumentWriter)c.getOwner()).endList();
		
		super.endElement(c);
	}
}
