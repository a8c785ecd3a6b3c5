/*
 * Maps the integer property ids 2100 through 2115 to the Property class each one accepts, and
 * builds a shared DEFAULT set of path values. The first static block registers all sixteen ids,
 * and the second fills DEFAULT; Java runs them in source order. isValidProperty accepts a value
 * only if the id is registered and the value is an instance of that id's class.
 */
package com.fenlerel.office.word.documentModel.properties.graphics;

import android.util.SparseArray;

import com.fenlerel.office.word.documentModel.properties.ArrayProperty;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.PropertyNames;
import com.fenlerel.office.word.documentModel.properties.SimpleUnknownDataProperty;

public class PathProperties extends HashMapElementProperties
{    
    private static final long serialVersionUID = -4481834694504623180L;    
    
    /**
     * This map is keyed by property id. An id with no entry is rejected by isValidProperty.
     */
    protected static final SparseArray<Class> elementClasses = new SparseArray<Class>();
    /**
     * This is declared without a value and assigned in the second static block, so it is null
     * until that block has run.
     */
    public static final PathProperties DEFAULT;
    
    static
    {
        PropertyNames.registerConstants(PathProperties.class);
        
        elementClasses.put(2115, SimpleUnknownDataProperty.class);
        elementClasses.put(2100, BooleanProperty.class);
        elementClasses.put(2101, ArrayProperty.class);
        elementClasses.put(2102, ArrayProperty.class);
        elementClasses.put(2103, IntProperty.class);
        elementClasses.put(2104, BooleanProperty.class);
        elementClasses.put(2105, BooleanProperty.class);
        elementClasses.put(2106, BooleanProperty.class);
        elementClasses.put(2107, BooleanProperty.class);
        elementClasses.put(2108, BooleanProperty.class);
        elementClasses.put(2109, BooleanProperty.class);
        elementClasses.put(2110, ArrayProperty.class);
        elementClasses.put(2111, BooleanProperty.class);
        elementClasses.put(2112, ArrayProperty.class);
        elementClasses.put(2113, IntProperty.class);
        elementClasses.put(2114, IntProperty.class);
    }
    
    static
    {
        // Only some ids get a default. 2101, 2102, 2107, 2110, 2112 and 2115 have no entry.
        DEFAULT = new PathProperties();
        
        DEFAULT.putProperty(2100, BooleanProperty.valueOf(true));
        DEFAULT.putProperty(2103, IntProperty.create(1));
        DEFAULT.putProperty(2104, BooleanProperty.valueOf(true));
        DEFAULT.putProperty(2105, BooleanProperty.valueOf(true));
        DEFAULT.putProperty(2106, BooleanProperty.valueOf(false));
        DEFAULT.putProperty(2108, BooleanProperty.valueOf(true));
        DEFAULT.putProperty(2109, BooleanProperty.valueOf(true));
        DEFAULT.putProperty(2111, BooleanProperty.valueOf(true));
        DEFAULT.putProperty(2113, IntProperty.zero);
        DEFAULT.putProperty(2114, IntProperty.zero);
    }
    
    @Override
    public boolean isValidProperty(int id, Property prop)
    {
        // For example, 2103 with an IntProperty gives true, 2103 with a BooleanProperty gives
        // false, and any id outside 2100 to 2115 gives false. A null prop also gives false.
        Class c = elementClasses.get(id);
        return c != null && c.isInstance(prop);
    }
}
