/*
 * Hash-map property set for table cells, limited to a fixed table of names 501 to 521, each tied
 * to the value class it must have. A second static block builds shared defaults. Java runs static
 * blocks in textual order, so the type table is already filled when the defaults are set.
 * isValidFor rejects any name missing from the table.
 */
package com.fenlerel.office.word.documentModel.properties;

import android.util.SparseArray;

public class CellProperties extends HashMapElementProperties
{

	private static final long serialVersionUID = 1L;

	private final static SparseArray<Class> propertyTypes = new SparseArray<Class>();
	
	static
	{
		PropertyNameRegistry.registerAllIntFields(CellProperties.class);
		
        propertyTypes.put(519, IntProperty.class);
        propertyTypes.put(501, IntProperty.class);
        propertyTypes.put(502, BooleanProperty.class);
        propertyTypes.put(503, WidthProperty.class);
        propertyTypes.put(504, WidthProperty.class);
        propertyTypes.put(505, WidthProperty.class);
        propertyTypes.put(506, WidthProperty.class);
        propertyTypes.put(507, WidthProperty.class);
        propertyTypes.put(508, BorderProperty.class);
        propertyTypes.put(509, BorderProperty.class);
        propertyTypes.put(510, BorderProperty.class);
        propertyTypes.put(511, BorderProperty.class);
        propertyTypes.put(512, BorderProperty.class);
        propertyTypes.put(513, BorderProperty.class);
        propertyTypes.put(520, BorderProperty.class);
        propertyTypes.put(521, BorderProperty.class);
        propertyTypes.put(515, ColorProperty.class);
        propertyTypes.put(516, ColorProperty.class);
        propertyTypes.put(517, IntProperty.class);
        propertyTypes.put(514, IntProperty.class);
        propertyTypes.put(518, IntProperty.class);
	}
	
	@Override
    public boolean isValidFor(int propertyName, Property prop)
    {
        Class valType = propertyTypes.get(propertyName);
        // Null or wrongly typed values fail, because isInstance is false for them.
        return valType != null && valType.isInstance(prop);
    }
    
    // Default values for cell properties
    public final static CellProperties defaults;
	/**
	 * One shared instance serves as the default for both 506 and 507.
	 */
	private static final WidthProperty defaultWidth;
    static
    {
        defaults = new CellProperties();
        defaultWidth = new WidthProperty(2, 115);

        // Not every registered name gets a default: 501, 518 and 519 are left unset.
        defaults.setProperty(503, WidthProperty.AUTO_WIDTH);
        defaults.setProperty(502, BooleanProperty.trueValue);
        defaults.setProperty(514, IntProperty.create(0));
        defaults.setProperty(504, WidthProperty.NIL_WIDTH);
        defaults.setProperty(505, WidthProperty.NIL_WIDTH);
        defaults.setProperty(506, defaultWidth);
        defaults.setProperty(507, defaultWidth);
        // All eight border names share the single noBorder instance.
        defaults.setProperty(508, BorderProperty.noBorder);
        defaults.setProperty(509, BorderProperty.noBorder);
        defaults.setProperty(510, BorderProperty.noBorder);
        defaults.setProperty(511, BorderProperty.noBorder);
        defaults.setProperty(512, BorderProperty.noBorder);
        defaults.setProperty(513, BorderProperty.noBorder);
        defaults.setProperty(520, BorderProperty.noBorder);
        defaults.setProperty(521, BorderProperty.noBorder);
        defaults.setProperty(515, ColorProperty.autoColor);
        defaults.setProperty(516, ColorProperty.autoColor);
        defaults.setProperty(517, IntProperty.create(0));
    }
}
