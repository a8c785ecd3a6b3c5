package com.fenlerel.office.OOXML.writers;

/**
 * Base of the objects that write one element (and its content) to an XmlWriter.
 */
public abstract class ElementWriter
{
	public ElementWriter()
	{
		super();
	}
}
