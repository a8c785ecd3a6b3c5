/*
 * Accepts only two textbox keys: 1 for a SimpleUnknownDataProperty and 1801 for an IntProperty.
 */
package com.fenlerel.office.word.documentModel.properties;

import android.util.SparseArray;

public class TextboxProperties extends HashMapElementProperties
{
	private static final long serialVersionUID = 1;
	private final static SparseArray<Class> propertyClasses = new SparseArray<Class>();
	
	static
	{
		PropertyNames.registerConstants(TextboxProperties.class);
		
		propertyClasses.put(1, SimpleUnknownDataProperty.class);
		propertyClasses.put(1801, IntProperty.class);
	}

	/* (non-Javadoc)
	 * @see com.fenlerel.office.word.documentModel.properties.HashMapElementProperties#isValidProperty(int, com.fenlerel.office.word.documentModel.properties.Property)
	 */
	@Override
	public boolean isValidProperty(int key, Property value)
	{
		Class spCls = propertyClasses.get(key);
		// Every other key, and any null value, is rejected; subclasses of the two registered
		// classes pass.
		return spCls != null && spCls.isInstance(value);
	}
}
