/*
 * Validates and defaults table-level properties and turns border settings into a drawing colour
 * and width. A static registry maps key 0 and keys 1000 to 1021 to the Property class each
 * accepts, and isValidProperty checks values against it. defaultTableProperties gives every key
 * from 1000 to 1021 a value. The two static helpers read a BorderProperty for drawing, and both
 * treat styles 0 and 1 alike.
 */
package com.fenlerel.office.word.documentModel.properties;

import android.util.SparseArray;

public class TableProperties extends HashMapElementProperties
{	
	private static final long serialVersionUID = 1;
	/**
	 * Shared registry filled once during class initialization; unregistered keys are never valid.
	 */
	private final static SparseArray<Class> propertyClasses = new SparseArray<Class>();
	
	static
	{
		PropertyNames.registerConstants(TableProperties.class);
		
		// Key 0 is registered but gets no entry in defaultTableProperties.
		propertyClasses.put(0, IntProperty.class);

		propertyClasses.put(1000, WidthProperty.class);
		// 1013 is put among the width keys but holds an IntProperty, not a WidthProperty.
		propertyClasses.put(1013, IntProperty.class);
		propertyClasses.put(1001, WidthProperty.class);
		propertyClasses.put(1002, WidthProperty.class);
		propertyClasses.put(1003, WidthProperty.class);
		propertyClasses.put(1004, WidthProperty.class);
		propertyClasses.put(1005, WidthProperty.class);
		propertyClasses.put(1006, WidthProperty.class);

		propertyClasses.put(1007, BorderProperty.class);
		propertyClasses.put(1008, BorderProperty.class);
		propertyClasses.put(1009, BorderProperty.class);
		propertyClasses.put(1010, BorderProperty.class);
		propertyClasses.put(1011, BorderProperty.class);
		propertyClasses.put(1012, BorderProperty.class);

		propertyClasses.put(1014, ColorProperty.class);
		propertyClasses.put(1015, ColorProperty.class);
		propertyClasses.put(1016, IntProperty.class);
		propertyClasses.put(1017, BooleanProperty.class);

		propertyClasses.put(1018, IntProperty.class);
		propertyClasses.put(1019, IntProperty.class);
		propertyClasses.put(1020, IntProperty.class);
		propertyClasses.put(1021, IntProperty.class);
	}
	/* (non-Javadoc)
	 * @see com.fenlerel.office.word.documentModel.properties.HashMapElementProperties#isValidProperty(int, com.fenlerel.office.word.documentModel.properties.Property)
	 */
	@Override
	public boolean isValidProperty(int key, Property value) {
		Class spCls = propertyClasses.get(key);
		// A null value fails isInstance and is rejected; unlike SpanProperties, NullProperty gets
		// no special pass here.
		return spCls != null && spCls.isInstance(value);
	}

	public static final TableProperties defaultTableProperties;
	/**
	 * One instance stored under both 1005 and 1006, so both keys hold the same object.
	 */
	private static final WidthProperty defaultCellWidth;
	
	/**
	 * Runs after the registry block because static blocks execute in source order.
	 */
	static
	{
		defaultTableProperties = new TableProperties();
		defaultCellWidth = new WidthProperty(2, 115);
		TableProperties.defaultTableProperties.putProperty(1000, WidthProperty.AUTO_WIDTH);
		TableProperties.defaultTableProperties.putProperty(1013, IntProperty.create(0));
		TableProperties.defaultTableProperties.putProperty(1002, WidthProperty.TWIPS_WIDTH);
		TableProperties.defaultTableProperties.putProperty(1001, WidthProperty.TWIPS_WIDTH);
		TableProperties.defaultTableProperties.putProperty(1003, WidthProperty.TWIPS_WIDTH);
		TableProperties.defaultTableProperties.putProperty(1004, WidthProperty.TWIPS_WIDTH);
		TableProperties.defaultTableProperties.putProperty(1005, defaultCellWidth);
		TableProperties.defaultTableProperties.putProperty(1006, defaultCellWidth);

		TableProperties.defaultTableProperties.putProperty(1007, BorderProperty.NONE);
		TableProperties.defaultTableProperties.putProperty(1008, BorderProperty.NONE);
		TableProperties.defaultTableProperties.putProperty(1009, BorderProperty.NONE);
		TableProperties.defaultTableProperties.putProperty(1010, BorderProperty.NONE);
		TableProperties.defaultTableProperties.putProperty(1011, BorderProperty.NONE);
		TableProperties.defaultTableProperties.putProperty(1012, BorderProperty.NONE);

		TableProperties.defaultTableProperties.putProperty(1014, ColorProperty.AUTO);
		TableProperties.defaultTableProperties.putProperty(1015, ColorProperty.AUTO);

		TableProperties.defaultTableProperties.putProperty(1016, IntProperty.create(0));
		TableProperties.defaultTableProperties.putProperty(1017, BooleanProperty.FALSE);

		TableProperties.defaultTableProperties.putProperty(1018, IntProperty.create(0));
		TableProperties.defaultTableProperties.putProperty(1019, IntProperty.create(2608));
		TableProperties.defaultTableProperties.putProperty(1020, IntProperty.create(1));
		TableProperties.defaultTableProperties.putProperty(1021, IntProperty.create(1));
	}

    /**
     * ARGB color a border is drawn in: the light blue grid line color for no border (style 0)
     * and for style 1, the border's own color otherwise, black when it is auto or missing.
     */
    public static int getBorderColor(BorderProperty border)
    {
        // Start from opaque black, so a null border, or a border of another style whose colour is
        // auto or missing, falls back to it.
        int out = 0xFF000000;
        if (border != null)
        {
            // Example: style 0 or 1 returns 0xFF639AE7 whatever colour the border carries; style 3
            // with a non-auto colour 0xFFFF0000 returns 0xFFFF0000.
            if (border.getBorderStyle() == 0 || border.getBorderStyle() == 1)
            {
                out = 0xFF639AE7;
            }
            else
            {
                ColorProperty colorProp = border.getColor();
                if (colorProp != null && !colorProp.isAutocolor())
                    out = colorProp.getColor();
            }
        }
        return out;
    }

    /**
     * Border width in points (the size is kept in eighths of a point); 0 for no border and for
     * style 1.
     */
    public static float getBorderWidth(BorderProperty border)
    {
        // Example: style 3 with size 12 gives 12 / 8 = 1.5 points; dividing by 8f keeps the
        // fraction that an integer division would drop.
        return border != null && border.getBorderStyle() != 1 && border.getBorderStyle() != 0
            ? border.getSize() / 8f
            : 0;
    }
}
