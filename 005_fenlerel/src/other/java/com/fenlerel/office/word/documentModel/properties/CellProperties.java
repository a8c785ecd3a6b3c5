/*
 * Cell property set. One static table maps each accepted id to the class its value must have, and
 * isValidProperty checks candidates against that table. A shared DEFAULT instance is filled with
 * starting values. Static blocks and field initializers run in text order, so the table is filled
 * before DEFAULT is built and populated.
 */
package com.fenlerel.office.word.documentModel.properties;

import android.util.SparseArray;

public class CellProperties extends HashMapElementProperties
{
	private static final long serialVersionUID = 1L;
	private static final SparseArray<Class> typesById = new SparseArray<Class>();

    static
    {
        PropertyNames.registerConstants(CellProperties.class);
        typesById.put(519, IntProperty.class);
        typesById.put(501, IntProperty.class);
        typesById.put(502, BooleanProperty.class);
        typesById.put(503, WidthProperty.class);
        typesById.put(504, WidthProperty.class);
        typesById.put(505, WidthProperty.class);
        typesById.put(506, WidthProperty.class);
        typesById.put(507, WidthProperty.class);
        typesById.put(508, BorderProperty.class);
        typesById.put(509, BorderProperty.class);
        typesById.put(510, BorderProperty.class);
        typesById.put(511, BorderProperty.class);
        typesById.put(512, BorderProperty.class);
        typesById.put(513, BorderProperty.class);
        typesById.put(520, BorderProperty.class);
        typesById.put(521, BorderProperty.class);
        typesById.put(515, ColorProperty.class);
        typesById.put(516, ColorProperty.class);
        typesById.put(517, IntProperty.class);
        typesById.put(514, IntProperty.class);
        typesById.put(518, IntProperty.class);
    }

    /**
     * DEFAULT gets a value for every registered id except 501, 518 and 519.
     */
    public static final CellProperties DEFAULT = new CellProperties();

    /**
     * This field must stay above the static block below; if moved after it, the field would still
     * be null when that block stores it under 506 and 507.
     */
    private static final WidthProperty fixedWidth = new WidthProperty(2, 115);

    static 
    {
    	// Ids 504 and 505 share TWIPS_WIDTH, 506 and 507 share fixedWidth, and all eight border
    	// ids start as NONE.
    	DEFAULT.putProperty(503, WidthProperty.AUTO_WIDTH);
    	DEFAULT.putProperty(502, BooleanProperty.TRUE);
        DEFAULT.putProperty(514, IntProperty.create(0));
        DEFAULT.putProperty(504, WidthProperty.TWIPS_WIDTH);
        DEFAULT.putProperty(505, WidthProperty.TWIPS_WIDTH);
        DEFAULT.putProperty(506, fixedWidth);
        DEFAULT.putProperty(507, fixedWidth);
        DEFAULT.putProperty(508, BorderProperty.NONE);
        DEFAULT.putProperty(509, BorderProperty.NONE);
        DEFAULT.putProperty(510, BorderProperty.NONE);
        DEFAULT.putProperty(511, BorderProperty.NONE);
        DEFAULT.putProperty(512, BorderProperty.NONE);
        DEFAULT.putProperty(513, BorderProperty.NONE);
        DEFAULT.putProperty(520, BorderProperty.NONE);
        DEFAULT.putProperty(521, BorderProperty.NONE);
        DEFAULT.putProperty(515, ColorProperty.AUTO);
        DEFAULT.putProperty(516, ColorProperty.AUTO);
        DEFAULT.putProperty(517, IntProperty.create(0));
    }
    
    @Override
    public boolean isValidProperty(int property, Property value)
    {
        Class type = typesById.get(property);
        // Class.isInstance is false for null, so a null value is always rejected; an id missing
        // from the table also gives false.
        if (type == null || !type.isInstance(value))
            return false;
        return true;
    }
}
