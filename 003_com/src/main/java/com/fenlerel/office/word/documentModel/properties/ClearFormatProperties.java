/*
 * Marker container that, when applied, removes every property from the target instead of copying
 * any in. It reports itself as never empty, and every lookup answers Property.NONE.
 */
package com.fenlerel.office.word.documentModel.properties;

public class ClearFormatProperties extends ElementProperties
{
	private static final long serialVersionUID = 1L;

	public static final ClearFormatProperties clearFormat = new ClearFormatProperties();
	
	@Override
	public void copyTo(HashMapElementProperties props)
	{
		props.removeAll();
	}

	@Override
	public boolean isEmpty() {
		return false;
	}
	
	@Override
	public Property getRawProperty(int PropertyName) {
		// The answer is the same whatever name is asked for.
		return Property.NONE;
	}
}
