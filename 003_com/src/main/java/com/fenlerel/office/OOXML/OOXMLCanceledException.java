package com.fenlerel.office.OOXML;

/**
 * Thrown when the user cancels while a part is read or written.
 */
public class OOXMLCanceledException extends OOXMLException
{
	private static final long serialVersionUID = 1L;

	public OOXMLCanceledException()
	{
		super();
	}
}
