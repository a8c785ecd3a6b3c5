package com.fenlerel.office.OOXML;

import java.io.Serializable;

/**
 * A relationship type under "http://schemas.openxmlformats.org/", held without that prefix when it
 * has it ("officeDocument/2006/relationships/image").
 */
public class XMLOfficePrefixedString implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String PREFIX = "http://schemas.openxmlformats.org/";

	protected String value;
	protected boolean prefixed;

	public XMLOfficePrefixedString(String shortValue)
	{
		super();
		this.value = shortValue;
		this.prefixed = true;
	}

	/**
	 * Takes a full type string: the office prefix is dropped, another string is kept whole.
	 */
	public static XMLOfficePrefixedString fromTypeString(String type)
	{
		if (type != null && type.startsWith(PREFIX))
			return new XMLOfficePrefixedString(type.substring(PREFIX.length()));
		XMLOfficePrefixedString s = new XMLOfficePrefixedString(type);
		s.prefixed = false;
		return s;
	}

	public String getTypeString()
	{
		if (this.value == null)
			return null;
		return this.prefixed ? PREFIX + this.value : this.value;
	}

	/**
	 * Callers give the type in full or in its short form (without the office prefix).
	 */
	public boolean matches(String regex)
	{
		String s = getTypeString();
		return s != null && (s.matches(regex) || (this.prefixed && this.value.matches(regex)));
	}

	@Override
	public String toString()
	{
		return getTypeString();
	}
}
