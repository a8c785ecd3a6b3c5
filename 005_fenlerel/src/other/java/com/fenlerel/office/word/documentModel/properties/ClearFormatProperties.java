/*
 * Property set that reports Property.nullProperty for every name, empties the target on copyTo and
 * never counts as empty.
 */
package com.fenlerel.office.word.documentModel.properties;

public class ClearFormatProperties
	extends ElementProperties
{
	private static final long serialVersionUID = 1L;
	
	public static final ClearFormatProperties INSTANCE = new ClearFormatProperties();
	
	@Override
	public Property getRawProperty(int name)
	{
		return Property.nullProperty;
	}

	@Override
	public void copyTo(HashMapElementProperties pp)
	{
		pp.removeAll();
	}
	
	@Override
	public boolean isEmpty()
	{
		return false;
	}
}
