package com.fenlerel.office.OOXML;

/**
 * Thrown when a part that the package should hold is not there.
 */
public class OOXMLStreamMissing extends OOXMLException
{
	private static final long serialVersionUID = 1L;

	public OOXMLStreamMissing()
	{
		super();
	}
}
