/*
 * Hash-map property set for bookmarks that accepts just two names: 400 with a string value and 401
 * with a boolean value.
 */
package com.fenlerel.office.word.documentModel.properties;

import android.util.SparseArray;

public class BookmarkProperties extends HashMapElementProperties
{
	private static final long serialVersionUID = 1L;

	private final static SparseArray<Class> propertyTypes = new SparseArray<Class>();

	static
	{
		// Runs once when the class loads.
		PropertyNameRegistry.registerAllIntFields(BookmarkProperties.class);
		
        propertyTypes.put(400, StringProperty.class);
        propertyTypes.put(401, BooleanProperty.class);
	}
	
	@Override
    public boolean isValidFor(int propertyName, Property prop)
    {
        Class valType = propertyTypes.get(propertyName);
        // Unknown names fail, and so do null or wrongly typed values, because isInstance is false
        // for null.
        return valType != null && valType.isInstance(prop);
    }
}
