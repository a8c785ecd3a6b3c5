/*
 * Collects the character data of one element in a buffer and, when the element ends, hands the
 * whole text to onText, which subclasses override.
 */
package com.fenlerel.office.OOXML;

/**
 * An element with text content: the text is gathered and handed to onText when the element ends.
 */
public class TextElementHandler extends ElementHandler
{
	protected StringBuilder text = new StringBuilder();

	public TextElementHandler(String elementName)
	{
		super(elementName);
	}

	public TextElementHandler(int namespaceId, String elementName)
	{
		super(namespaceId, elementName);
	}

	@Override
	public void elementStarted(String qname, org.xml.sax.Attributes attributes, BaseOoxmlHandler parser) throws OOXMLException
	{
		// Empties the buffer at each start, so a reused handler drops the previous element's text.
		this.text.setLength(0);
	}

	@Override
	public void characters(BaseOoxmlHandler parser, char[] ch, int start, int length) throws OOXMLException
	{
		// One text may arrive in several pieces; each is appended.
		this.text.append(ch, start, length);
	}

	@Override
	protected void finish(BaseOoxmlHandler parser) throws OOXMLException
	{
		onText(this.text.toString(), parser);
	}

	protected void onText(String text, BaseOoxmlHandler parser) throws OOXMLException
	{
	}
}
