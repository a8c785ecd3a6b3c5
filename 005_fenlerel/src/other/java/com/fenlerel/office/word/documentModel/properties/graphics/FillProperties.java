/*
 * Defines the typed property set for fills, keyed by the literal numbers 2200 to 2228: a table
 * naming the property class each key accepts, a check that rejects any other class or any
 * unregistered key, and a shared defaults instance. The first static block fills the type table
 * before the second one stores the defaults.
 */
package com.fenlerel.office.word.documentModel.properties.graphics;

import android.util.SparseArray;

import com.fenlerel.office.word.documentModel.properties.ArrayProperty;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.DoubleProperty;
import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.PropertyNames;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.SimpleUnknownDataProperty;
import com.fenlerel.office.word.documentModel.properties.StringProperty;

public class FillProperties extends HashMapElementProperties
{

	private static final long serialVersionUID = 155185192746953485L;

	/**
	 * Protected, so subclasses can read the same table.
	 */
	protected static final SparseArray<Class> propertyTypes = new SparseArray<Class>();
	
    static
    {
        PropertyNames.registerConstants(FillProperties.class);
        // 2220 is the only key here that takes SimpleUnknownDataProperty; together with the lines
        // below, every key from 2200 to 2228 is registered once.
        propertyTypes.put(2220, SimpleUnknownDataProperty.class);

        propertyTypes.put(2200, BooleanProperty.class);
        propertyTypes.put(2201, DoubleProperty.class);
        propertyTypes.put(2202, IntProperty.class);
        propertyTypes.put(2203, VMLColorProperty.class);
        propertyTypes.put(2204, VMLColorProperty.class);
        propertyTypes.put(2205, ArrayProperty.class);
        propertyTypes.put(2206, IntProperty.class);
        propertyTypes.put(2207, DoubleProperty.class);
        propertyTypes.put(2208, DoubleProperty.class);
        propertyTypes.put(2209, IntProperty.class);
        propertyTypes.put(2210, IntProperty.class);
        // 2219 is registered out of numeric order, which does not matter because lookups go by
        // key.
        propertyTypes.put(2219, IntProperty.class);
        propertyTypes.put(2211, IntProperty.class);
        propertyTypes.put(2212, BooleanProperty.class);
        propertyTypes.put(2213, DoubleProperty.class);
        propertyTypes.put(2214, DoubleProperty.class);
        propertyTypes.put(2215, BooleanProperty.class);
        propertyTypes.put(2216, StringProperty.class);
        propertyTypes.put(2217, IntProperty.class);
        propertyTypes.put(2218, BooleanProperty.class);
        propertyTypes.put(2221, ColorProperty.class);
        propertyTypes.put(2222, IntProperty.class);
        propertyTypes.put(2223, IntProperty.class);
        propertyTypes.put(2224, IntProperty.class);
        propertyTypes.put(2225, VMLColorProperty.class);
        propertyTypes.put(2226, BooleanProperty.class);
        propertyTypes.put(2227, StringProperty.class);
        propertyTypes.put(2228, IntProperty.class);
    };
    
    @Override
    public boolean isValidProperty(int key, Property value)
    {
    	Class cl = propertyTypes.get(key);
    	// For example, 2202 accepts an IntProperty but rejects a DoubleProperty, and 2229 is
    	// rejected because it has no entry.
    	return (cl == null) ? false : cl.isInstance(value);
    }

    /**
     * Most keys get a default here, but 2205, 2209, 2210, 2216, 2219, 2220 and 2227 are left
     * unset.
     */
    public static final FillProperties defaults = new FillProperties();
	static {
		defaults.putProperty(2200, BooleanProperty.TRUE);
		defaults.putProperty(2201, DoubleProperty.ZERO);
		defaults.putProperty(2202, IntProperty.create(2));
		// 2203, 2204, 2221 and 2225 all start from the same number, but 2221 wraps it in
		// ColorProperty and the others in VMLColorProperty, matching their registered types.
		defaults.putProperty(2203, new VMLColorProperty(16777215));
		defaults.putProperty(2204, new VMLColorProperty(16777215));
		defaults.putProperty(2211, IntProperty.create(4));
		defaults.putProperty(2212, BooleanProperty.TRUE);
		defaults.putProperty(2213, DoubleProperty.create(1.0));
		defaults.putProperty(2214, DoubleProperty.create(1.0));
		defaults.putProperty(2215, BooleanProperty.FALSE);
		defaults.putProperty(2217, IntProperty.create(7));
		defaults.putProperty(2218, BooleanProperty.FALSE);
		defaults.putProperty(2215, BooleanProperty.FALSE);
		defaults.putProperty(2206, IntProperty.zero);
		defaults.putProperty(2207, DoubleProperty.ZERO);
		defaults.putProperty(2208, DoubleProperty.ZERO);
		defaults.putProperty(2221, new ColorProperty(16777215));
		defaults.putProperty(2222, IntProperty.create(0));
		defaults.putProperty(2223, IntProperty.create(0));
		defaults.putProperty(2224, IntProperty.create(0));
		defaults.putProperty(2225, new VMLColorProperty(16777215));
		defaults.putProperty(2226, BooleanProperty.FALSE);
		defaults.putProperty(2228, IntProperty.create(0));
	}

}
