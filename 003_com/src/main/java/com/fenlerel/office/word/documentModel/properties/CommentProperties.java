/*
 * Hash-map property set for comments that accepts only name 1300, with an int value.
 */
package com.fenlerel.office.word.documentModel.properties;

import android.util.SparseArray;

public class CommentProperties extends HashMapElementProperties
{

	private static final long serialVersionUID = 1L;
	
	private final static SparseArray<Class> propertyTypes = new SparseArray<Class>();
	
	// Static constructor
	static
	{
		PropertyNameRegistry.registerAllIntFields(CommentProperties.class);
		  
        propertyTypes.put(1300, IntProperty.class);
	}
	
	@Override
    public boolean isValidFor(int propertyName, Property prop)
    {
        Class valType = propertyTypes.get(propertyName);
        // Any other name, or a null or non-int value, fails.
        return valType != null && valType.isInstance(prop);
    }
}
