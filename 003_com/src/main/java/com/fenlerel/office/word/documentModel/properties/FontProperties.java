/*
 * Hash-map property set for font descriptions. Names 1700 and 1706 take strings, 1701 a boolean,
 * 1702, 1703 and 1707 ints, 1704 a panose value, 1705 a font signature, and 2 an unknown-data
 * array. isValidFor rejects any other name.
 */
package com.fenlerel.office.word.documentModel.properties;

import android.util.SparseArray;

public class FontProperties  extends HashMapElementProperties
{

	private static final long serialVersionUID = 1L;

	private final static SparseArray<Class> propertyTypes = new SparseArray<Class>();
	
	// Static constructor
	static
	{
		PropertyNameRegistry.registerAllIntFields(FontProperties.class);
		
	    propertyTypes.put(1700, StringProperty.class);
	    propertyTypes.put(1701, BooleanProperty.class);
	    propertyTypes.put(1702, IntProperty.class);
	    propertyTypes.put(1707, IntProperty.class);
	    propertyTypes.put(1703, IntProperty.class);
	    propertyTypes.put(1704, PanoseProperty.class);
	    propertyTypes.put(1705, FontSignatureProperty.class);
	    propertyTypes.put(1706, StringProperty.class);
	    propertyTypes.put(2, UnknownDataArrayProperty.class);
	}
	
	@Override
    public boolean isValidFor(int propertyName, Property prop)
    {
        Class valType = propertyTypes.get(propertyName);
        // A null value fails isInstance, so it is never valid.
        return valType != null && valType.isInstance(prop);
    }
}
