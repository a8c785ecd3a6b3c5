/*
 * Hash-map property set for fields: name 700 takes a string, 701 and 702 take booleans, and 1
 * takes simple unknown data. It also holds two public field-code strings, "TOC" and "HYPERLINK".
 */
package com.fenlerel.office.word.documentModel.properties;

import android.util.SparseArray;

public class FieldProperties extends HashMapElementProperties
{

	private static final long serialVersionUID = 1L;

	private final static SparseArray<Class> propertyTypes = new SparseArray<Class>();
	
	static
	{
		PropertyNameRegistry.registerAllIntFields(FieldProperties.class);
		
        propertyTypes.put(700, StringProperty.class);
        propertyTypes.put(701, BooleanProperty.class);
        propertyTypes.put(702, BooleanProperty.class);
        propertyTypes.put(1, SimpleUnknownDataProperty.class);

	}
	
	@Override
    public boolean isValidFor(int propertyName, Property prop)
    {
        Class valType = propertyTypes.get(propertyName);
        // Any other name, or a null or wrongly typed value, fails.
        return valType != null && valType.isInstance(prop);
    }
	
	public static String tocFieldCode = "TOC";
	public static String hyperlinkFieldCode = "HYPERLINK";
}
