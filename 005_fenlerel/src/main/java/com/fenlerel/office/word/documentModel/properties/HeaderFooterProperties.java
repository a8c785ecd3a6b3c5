/*
 * Header and footer properties limited to the single id 1600, which isValidProperty accepts only
 * with an IntProperty value; putProperty throws for any other id or value type, except the null
 * property.
 */
package com.fenlerel.office.word.documentModel.properties;

import android.util.SparseArray;

public class HeaderFooterProperties extends HashMapElementProperties
{
    private static final long serialVersionUID = 1L;

    public HeaderFooterProperties()
    {
    }

    static
    {
        PropertyNames.registerConstants(HeaderFooterProperties.class);
    }
    
    private static final SparseArray<Class> propertyTypes = new SparseArray<Class>();
    static
    {
        propertyTypes.put(1600, IntProperty.class);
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
    
}
