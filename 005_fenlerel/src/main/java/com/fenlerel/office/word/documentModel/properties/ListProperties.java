/*
 * List properties whose isValidProperty accepts only ids 800 to 812: ids 800 to 803 must hold
 * IntProperty values and 804 to 812 LvlDefinitionProperty values. levelIds lists the nine
 * LvlDefinitionProperty ids in ascending order, and defaultList is built once by
 * ListPropertiesFactory.
 */
package com.fenlerel.office.word.documentModel.properties;

import android.util.SparseArray;

public class ListProperties extends HashMapElementProperties
{
    private static final long serialVersionUID = 1L;

    public ListProperties()
    {
    }

    static
    {
        PropertyNames.registerConstants(ListProperties.class);
    }
    
    private static final SparseArray<Class> propertyTypes = new SparseArray<Class>();
    static
    {
        propertyTypes.put(801, IntProperty.class);
        propertyTypes.put(800, IntProperty.class);
        propertyTypes.put(802, IntProperty.class);
        propertyTypes.put(803, IntProperty.class);
        
        propertyTypes.put(804, LvlDefinitionProperty.class);
        propertyTypes.put(805, LvlDefinitionProperty.class);
        propertyTypes.put(806, LvlDefinitionProperty.class);
        propertyTypes.put(807, LvlDefinitionProperty.class);
        propertyTypes.put(808, LvlDefinitionProperty.class);
        propertyTypes.put(809, LvlDefinitionProperty.class);
        propertyTypes.put(810, LvlDefinitionProperty.class);
        propertyTypes.put(811, LvlDefinitionProperty.class);
        propertyTypes.put(812, LvlDefinitionProperty.class);
    }
        
    /**
     * levelIds[0] is 804 and levelIds[8] is 812; each entry here must also be mapped in
     * propertyTypes, or a put under it fails.
     */
    public static final int[] levelIds =
    {
        804,
        805,
        806,
        807,
        808,
        809,
        810,
        811,
        812,
    };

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
     * Static fields and blocks run in text order, so propertyTypes is complete before this factory
     * call runs.
     */
    public static final ListProperties defaultList = ListPropertiesFactory.createListProperties(8, null);
}
