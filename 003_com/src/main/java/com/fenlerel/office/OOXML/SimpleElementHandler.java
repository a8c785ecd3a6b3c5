package com.fenlerel.office.OOXML;

/**
 * An element handler that skips the children it does not take.
 */
public class SimpleElementHandler extends ElementHandler
{
	public SimpleElementHandler(String elementName)
	{
		super(elementName);
	}

	public SimpleElementHandler(int namespaceId, String elementName)
	{
		super(namespaceId, elementName);
	}
}
