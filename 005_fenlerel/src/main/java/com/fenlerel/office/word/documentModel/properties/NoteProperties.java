/*
 * Note properties limited to the single id 1500, which isValidProperty accepts only with an
 * IntProperty value; putProperty rejects every other id or type except the null property.
 */
package com.fenlerel.office.word.documentModel.properties;

import android.util.SparseArray;

public class NoteProperties extends HashMapElementProperties
{
    private static final long serialVersionUID = 1L;

    public NoteProperties()
    {
    }
    
    static
    {
        PropertyNames.registerConstants(NoteProperties.class);
    }

    private static final SparseArray<Class> propertyTypes = new SparseArray<Class>();
    static
    {
        propertyTypes.put(1500, IntProperty.class);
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
