/*
 * Hash-map property set for comment documents that accepts three names: 1400 and 1401 with string
 * values and 1402 with a date value.
 */
package com.fenlerel.office.word.documentModel.properties;

import android.util.SparseArray;

public class CommentDocumentProperties extends HashMapElementProperties
{

	private static final long serialVersionUID = 1L;
	
	private final static SparseArray<Class> propertyTypes = new SparseArray<Class>();
	
	// Static constructor
	static
	{
		PropertyNameRegistry.registerAllIntFields(CommentDocumentProperties.class);
		  
        propertyTypes.put(1400, StringProperty.class);
        propertyTypes.put(1401, StringProperty.class);
        propertyTypes.put(1402, DateProperty.class);
	}
	
	@Override
    public boolean isValidFor(int propertyName, Property prop)
    {
        Class valType = propertyTypes.get(propertyName);
        // Any other name, a null value or a wrongly typed value fails.
        return valType != null && valType.isInstance(prop);
    }
}
