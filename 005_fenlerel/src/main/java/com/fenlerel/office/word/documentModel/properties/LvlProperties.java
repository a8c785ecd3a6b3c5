/*
 * Level properties limited to ids 900 to 910, each tied by propertyTypes to one value class:
 * IntProperty for most, BooleanProperty for 905, StringProperty for 907 and ContainerProperty for
 * 909 and 910. defaults holds a shared set of starting values.
 */
package com.fenlerel.office.word.documentModel.properties;

import android.util.SparseArray;

public class LvlProperties extends HashMapElementProperties
{
    private static final long serialVersionUID = 1L;

    public LvlProperties()
    {
    }

    static
    {
        PropertyNames.registerConstants(LvlProperties.class);
    }
    
    private static final SparseArray<Class> propertyTypes = new SparseArray<Class>();
    static
    {
        propertyTypes.put(900, IntProperty.class);
        propertyTypes.put(901, IntProperty.class);
        propertyTypes.put(902, IntProperty.class);
        propertyTypes.put(903, IntProperty.class);
        propertyTypes.put(904, IntProperty.class);
        propertyTypes.put(905, BooleanProperty.class);
        propertyTypes.put(906, IntProperty.class);
        
        propertyTypes.put(907, StringProperty.class);
        propertyTypes.put(908, IntProperty.class);
        propertyTypes.put(909, ContainerProperty.class);
        propertyTypes.put(910, ContainerProperty.class);
    }

    @Override
    public boolean isValidProperty(int id, Property value)
    {
        Class valueType = propertyTypes.get(id);
        if(valueType != null)
            return valueType.isInstance(value);
        else
            return false;
    }

    /**
     * The filling block must stay below propertyTypes, because each putProperty here is checked
     * against it, and an unmapped id would throw IllegalArgumentException while the class loads.
     * Ids 901, 904, 907, 909 and 910 get no default.
     */
    public static final LvlProperties defaults = new LvlProperties();
    static {
        defaults.putProperty(900, IntProperty.create(1));
        defaults.putProperty(902, IntProperty.create(0));
        defaults.putProperty(903, IntProperty.create(0));
        defaults.putProperty(905, BooleanProperty.FALSE);
        defaults.putProperty(906, IntProperty.create(0));
        defaults.putProperty(908, IntProperty.create(0));
    }
}
