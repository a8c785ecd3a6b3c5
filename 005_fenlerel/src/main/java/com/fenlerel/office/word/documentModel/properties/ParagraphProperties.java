/*
 * Paragraph properties whose isValidProperty ties each allowed id, 0 and 200 to 225, to one value
 * class in propertyTypes, and also accepts the null property under those ids. The class also holds
 * shared defaults: a few mutable static numbers, and defaultProperties, an
 * ArrayPropertiesContainer filled once in a static block.
 */
package com.fenlerel.office.word.documentModel.properties;

import android.util.SparseArray;

public class ParagraphProperties extends HashMapElementProperties
{
    private static final long serialVersionUID = 1L;

    static
    {
        PropertyNames.registerConstants(ParagraphProperties.class);
    }

    private static final SparseArray<Class> propertyTypes = new SparseArray<Class>();
    static
    {
        propertyTypes.put(200, IntProperty.class);
        propertyTypes.put(201, IntProperty.class);
        propertyTypes.put(202, IntProperty.class);
        propertyTypes.put(208, IntProperty.class);
        propertyTypes.put(203, IntProperty.class);
        propertyTypes.put(204, IntProperty.class);
        propertyTypes.put(205, IntProperty.class);
        propertyTypes.put(206, IntProperty.class);
        propertyTypes.put(0, IntProperty.class);
        propertyTypes.put(209, IntProperty.class);
        propertyTypes.put(210, IntProperty.class);
        propertyTypes.put(207, BooleanProperty.class);
        propertyTypes.put(211, ColorProperty.class);
        propertyTypes.put(212, ColorProperty.class);
        propertyTypes.put(213, IntProperty.class);
        propertyTypes.put(214, BorderProperty.class);
        propertyTypes.put(215, BorderProperty.class);
        propertyTypes.put(216, BorderProperty.class);
        propertyTypes.put(217, BorderProperty.class);
        propertyTypes.put(218, BorderProperty.class);
        propertyTypes.put(219, BorderProperty.class);
        propertyTypes.put(220, BooleanProperty.class);
        propertyTypes.put(221, TabsProperty.class);
        propertyTypes.put(222, BooleanProperty.class);
        propertyTypes.put(223, BooleanProperty.class);
        propertyTypes.put(224, BooleanProperty.class);
        propertyTypes.put(225, BooleanProperty.class);
    }

    @Override
    public boolean isValidProperty(int id, Property value)
    {
        Class valueType = propertyTypes.get(id);
        if(valueType != null)
            return valueType.isInstance(value) || value instanceof NullProperty;
        else
            return false;
    }
    
    /**
     * These are static and not final, so any code can change them for every later reader.
     */
    public static int defaultTabStop = 720, defaultHangingIndent = 720;
    public static int defaultLineSpacing = 80; 

    /**
     * Every id given a default below lies between 200 and 225, a span of 26 ids.
     */
    public static final ArrayPropertiesContainer defaultProperties = new ArrayPropertiesContainer(200, 26);
    static {
        // zero is the shared instance that IntProperty.create(0) also returns, so the create(0)
        // entries below hold the same object.
        defaultProperties.setProperty(200, IntProperty.zero);
        defaultProperties.setProperty(201, IntProperty.zero);
        defaultProperties.setProperty(202, IntProperty.zero);
        defaultProperties.setProperty(208, IntProperty.create(0));
        defaultProperties.setProperty(203, IntProperty.zero);

        defaultProperties.setProperty(204, IntProperty.zero);
        defaultProperties.setProperty(205, IntProperty.create(0));
        // 206 is the only integer default other than 0.
        defaultProperties.setProperty(206, IntProperty.create(240));
        defaultProperties.setProperty(207, BooleanProperty.FALSE);
        defaultProperties.setProperty(211, ColorProperty.AUTO);
        defaultProperties.setProperty(212, ColorProperty.AUTO);
        defaultProperties.setProperty(213, IntProperty.create(0));

        defaultProperties.setProperty(214, BorderProperty.NONE);
        defaultProperties.setProperty(215, BorderProperty.NONE);
        defaultProperties.setProperty(216, BorderProperty.NONE);
        defaultProperties.setProperty(217, BorderProperty.NONE);
        defaultProperties.setProperty(218, BorderProperty.NONE);
        defaultProperties.setProperty(219, BorderProperty.NONE);

        defaultProperties.setProperty(220, BooleanProperty.FALSE);
        defaultProperties.setProperty(222, BooleanProperty.FALSE);
        defaultProperties.setProperty(223, BooleanProperty.FALSE);
        defaultProperties.setProperty(224, BooleanProperty.FALSE);
        // Ids 209, 210 and 221 get no default, and 225 is the only boolean default that is true.
        defaultProperties.setProperty(225, BooleanProperty.TRUE);
    }
}
