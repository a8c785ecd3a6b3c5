/*
 * Shared property set with no entries: every lookup gives null, copyTo adds nothing, and copy
 * returns the same INSTANCE.
 */
package com.fenlerel.office.word.documentModel.properties;

public class EmptyProperties
	extends ElementProperties
{
	private static final long serialVersionUID = 1L;

	@Override
	public Object clone()
	{
		return copy(); 
	}
	
	public static EmptyProperties INSTANCE = new EmptyProperties();

	private EmptyProperties()
	{
	}

	@Override
	public Property getRawProperty(int name)
	{
		return null;
	}

	@Override
	public void copyTo(HashMapElementProperties pp)
	{
	}

	@Override
	public ElementProperties copy()
	{
		return INSTANCE;
	}

	@Override
	public boolean equals(Object object)
	{
		// Any EmptyProperties counts as equal, whatever its identity.
		return (object instanceof EmptyProperties);
	}

	@Override
	public boolean isEmpty()
	{
		return true;
	}
	
	@Override
	public String toString()
	{
		return "{no properties}";
	}
}
