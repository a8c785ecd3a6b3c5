package com.fenlerel.office.word.documentModel.properties.graphics;

import android.util.SparseArray;

import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.DoubleProperty;
import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.PropertyNameRegistry;
import com.fenlerel.office.word.documentModel.properties.SimpleUnknownDataProperty;

/**
 * Drawing property set whose ids start at 2600, with the allowed value class for each id fixed in
 * the static table.
 */
public class DrawingProperties extends HashMapElementProperties 
{
    private static final long serialVersionUID = 1L;
    
    final private static SparseArray<Class> propertyClasses = new SparseArray<Class>();
    
    /**
     * Ids are assigned in declaration order, so PROPERTY_ID_01 is 2600 and PROPERTY_ID_21 is 2620.
     * Inserting or reordering a field renumbers every later id.
     */
    private static int nextPropertyId = 2600;
    
    public final static int PROPERTY_ID_01 = nextPropertyId++;
    
    public final static int PROPERTY_ID_02 = nextPropertyId++;
    
    public final static int PROPERTY_ID_03 = nextPropertyId++;
    
    public final static int PROPERTY_ID_04 = nextPropertyId++;
    
    public final static int PROPERTY_ID_05 = nextPropertyId++;

    public final static int PROPERTY_ID_06 = nextPropertyId++;
        
    public final static int PROPERTY_ID_07 = nextPropertyId++;
    
    public final static int PROPERTY_ID_08 = nextPropertyId++;
    
    public final static int PROPERTY_ID_09 = nextPropertyId++;
    
    public final static int PROPERTY_ID_10 = nextPropertyId++;

    public final static int PROPERTY_ID_11 = nextPropertyId++;
        
    public final static int PROPERTY_ID_12 = nextPropertyId++;
    
    public final static int PROPERTY_ID_13 = nextPropertyId++;
    
    public final static int PROPERTY_ID_14 = nextPropertyId++;
    
    public final static int PROPERTY_ID_15 = nextPropertyId++;

    public final static int PROPERTY_ID_16 = nextPropertyId++;
    
    public final static int PROPERTY_ID_17 = nextPropertyId++;
    
    public final static int PROPERTY_ID_18 = nextPropertyId++;
    
    public final static int PROPERTY_ID_19 = nextPropertyId++;
    
    public final static int PROPERTY_ID_20 = nextPropertyId++;
    
    public final static int PROPERTY_ID_21 = nextPropertyId++;
    
    /**
     * Static initializers run in textual order, so this block sees the final id values. Moved
     * above the id fields, it would register ids that are still 0.
     */
    static
    {
        PropertyNameRegistry.registerAllIntFields(DrawingProperties.class);

        // Id 1 accepts only SimpleUnknownDataProperty values.
        propertyClasses.put(1, SimpleUnknownDataProperty.class);
        propertyClasses.put(PROPERTY_ID_01, IntProperty.class);
        propertyClasses.put(PROPERTY_ID_02, IntProperty.class);
        propertyClasses.put(PROPERTY_ID_03, IntProperty.class);
        propertyClasses.put(PROPERTY_ID_04, IntProperty.class);
        propertyClasses.put(PROPERTY_ID_05, IntProperty.class);
        propertyClasses.put(PROPERTY_ID_06, IntProperty.class);
        propertyClasses.put(PROPERTY_ID_07, IntProperty.class);
        propertyClasses.put(PROPERTY_ID_08, IntProperty.class);
        propertyClasses.put(PROPERTY_ID_09, IntProperty.class);
        propertyClasses.put(PROPERTY_ID_10, IntProperty.class);
        propertyClasses.put(PROPERTY_ID_11, IntProperty.class);
        propertyClasses.put(PROPERTY_ID_13, IntProperty.class);
        propertyClasses.put(PROPERTY_ID_12, IntProperty.class);
        propertyClasses.put(PROPERTY_ID_14, IntProperty.class);
        propertyClasses.put(PROPERTY_ID_15, IntProperty.class);
        propertyClasses.put(PROPERTY_ID_16, BooleanProperty.class);
        propertyClasses.put(PROPERTY_ID_17, DoubleProperty.class);
        propertyClasses.put(PROPERTY_ID_18, DoubleProperty.class);
        propertyClasses.put(PROPERTY_ID_19, DoubleProperty.class);
        propertyClasses.put(PROPERTY_ID_20, DoubleProperty.class);
        propertyClasses.put(PROPERTY_ID_21, DoubleProperty.class);
    }
    
    /**
     * The table block above has already run, so every id has its class registered before DEFAULT
     * receives values.
     */
    public final static DrawingProperties DEFAULT = new DrawingProperties();
    
    static 
    {
        // Ids 01 to 03 and 18 to 21 get no entry in DEFAULT.
        DEFAULT.setProperty(PROPERTY_ID_04, IntProperty.fromInt(3));
        
        DEFAULT.setProperty(PROPERTY_ID_05, IntProperty.defaultValue);
        DEFAULT.setProperty(PROPERTY_ID_06, IntProperty.defaultValue);
        DEFAULT.setProperty(PROPERTY_ID_07, IntProperty.defaultValue);
        DEFAULT.setProperty(PROPERTY_ID_08, IntProperty.defaultValue);
        DEFAULT.setProperty(PROPERTY_ID_09, IntProperty.defaultValue);
        DEFAULT.setProperty(PROPERTY_ID_10, IntProperty.defaultValue);
        
        DEFAULT.setProperty(PROPERTY_ID_11, IntProperty.fromInt(118872));
        DEFAULT.setProperty(PROPERTY_ID_12, IntProperty.defaultValue);
        
        DEFAULT.setProperty(PROPERTY_ID_13, IntProperty.fromInt(118872));
        DEFAULT.setProperty(PROPERTY_ID_14, IntProperty.defaultValue);
        
        DEFAULT.setProperty(PROPERTY_ID_15, IntProperty.defaultValue);
        
        DEFAULT.setProperty(PROPERTY_ID_16, BooleanProperty.falseValue);

        DEFAULT.setProperty(PROPERTY_ID_17, DoubleProperty.zero);
    }
    
    @Override
    public boolean isValidProperty(int id, Property property)
    {
        // An unregistered id rejects every value. A registered id accepts instances of its class
        // or a subclass, and never null.
        Class c = propertyClasses.get(id);
        if (c != null)
            return c.isInstance(property);
        return false;
    }    
}
