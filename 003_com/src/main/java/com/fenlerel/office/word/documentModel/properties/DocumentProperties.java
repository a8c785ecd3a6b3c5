/*
 * Hash-map property set for whole-document settings: names 600 to 603 take strings, 604 and 605
 * take booleans, and name 2 takes an unknown-data array. The shared defaults set only 604, to
 * false, and leave every other name unset.
 */
package com.fenlerel.office.word.documentModel.properties;

import android.util.SparseArray;

public class DocumentProperties extends HashMapElementProperties 
{
	private static final long serialVersionUID = 1L;

	private final static SparseArray<Class> propertyTypes = new SparseArray<Class>();
	
	// Static constructor
	static
	{
		PropertyNameRegistry.registerAllIntFields(DocumentProperties.class);
		  
        propertyTypes.put(2, UnknownDataArrayProperty.class);
        propertyTypes.put(600, StringProperty.class);
        propertyTypes.put(601, StringProperty.class);
        propertyTypes.put(602, StringProperty.class);
        propertyTypes.put(603, StringProperty.class);
        propertyTypes.put(604, BooleanProperty.class);
        propertyTypes.put(605, BooleanProperty.class);
	}

	@Override
    public boolean isValidFor(int propertyName, Property prop)
    {
        Class valType = propertyTypes.get(propertyName);
        // Any other name, or a null or wrongly typed value, fails.
        return valType != null && valType.isInstance(prop);
    }
    
	public final static DocumentProperties defaults;
	
	/**
	 * This block follows the type table in the file, so it runs after that table is filled.
	 */
	static
	{
		defaults = new DocumentProperties();
		defaults.setProperty(604, BooleanProperty.falseValue);
	}
}
