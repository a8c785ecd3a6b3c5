/*
 * Declares which Property type each fill property id from 2200 to 2220 accepts, and a shared
 * DEFAULT set that holds starting values for most of them. The static type table is filled first
 * and DEFAULT is built afterwards, since static initialisers run in textual order. isValidProperty
 * accepts a value only when its id is in the table and the value is an instance of the registered
 * class.
 */
package com.fenlerel.office.word.documentModel.properties.graphics;

import android.util.SparseArray;

import com.fenlerel.office.word.documentModel.properties.ArrayProperty;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.DoubleProperty;
import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.PropertyNameRegistry;
import com.fenlerel.office.word.documentModel.properties.SimpleUnknownDataProperty;
import com.fenlerel.office.word.documentModel.properties.StringProperty;

public class FillProperties extends HashMapElementProperties 
{

    private static final long serialVersionUID = 155185192746953485L;
        
    /**
     * This table is protected, so subclasses share this single static table and can add to it;
     * each put replaces any class already stored for the same id.
     */
    protected final static SparseArray<Class> propertyClasses = new SparseArray<Class>();
    
    static 
    {
        PropertyNameRegistry.registerAllIntFields(com.fenlerel.office.word.documentModel.properties.graphics.FillProperties.class);

        // Id 2220 is the only id here that accepts SimpleUnknownDataProperty; 2203 and 2204 take
        // VMLColorProperty, and 2205 takes ArrayProperty.
        propertyClasses.put(2220, SimpleUnknownDataProperty.class);
        
        propertyClasses.put(2200, BooleanProperty.class);
        propertyClasses.put(2201, DoubleProperty.class);
        propertyClasses.put(2202, IntProperty.class);
        propertyClasses.put(2203, VMLColorProperty.class);
        propertyClasses.put(2204, VMLColorProperty.class);
        propertyClasses.put(2205, ArrayProperty.class);
        propertyClasses.put(2206, IntProperty.class);
        propertyClasses.put(2207, DoubleProperty.class);
        propertyClasses.put(2208, DoubleProperty.class);
        propertyClasses.put(2209, IntProperty.class);
        propertyClasses.put(2210, IntProperty.class);
        // 2219 is put out of numeric order, but SparseArray keeps its keys sorted, so the order of
        // the put calls does not affect lookups.
        propertyClasses.put(2219, IntProperty.class);
        propertyClasses.put(2211, IntProperty.class);
        propertyClasses.put(2212, BooleanProperty.class);
        propertyClasses.put(2213, DoubleProperty.class);
        propertyClasses.put(2214, DoubleProperty.class);
        propertyClasses.put(2215, BooleanProperty.class);
        propertyClasses.put(2216, StringProperty.class);
        propertyClasses.put(2217, IntProperty.class);
        propertyClasses.put(2218, BooleanProperty.class);
    }
    
    public final static FillProperties DEFAULT = new FillProperties();
    
    static 
    {
        // No default is set for 2205, 2209, 2210, 2216, 2219 or 2220.
        DEFAULT.setProperty(2200, BooleanProperty.trueValue);
        DEFAULT.setProperty(2201, DoubleProperty.zero);
        DEFAULT.setProperty(2202, IntProperty.create(2));
        DEFAULT.setProperty(2203, new VMLColorProperty(0xffffff));
        DEFAULT.setProperty(2204, new VMLColorProperty(0xffffff));
        DEFAULT.setProperty(2211, IntProperty.create(4));
        DEFAULT.setProperty(2212, BooleanProperty.trueValue);
        DEFAULT.setProperty(2213, DoubleProperty.fromDouble(1));
        DEFAULT.setProperty(2214, DoubleProperty.fromDouble(1));
        DEFAULT.setProperty(2215, BooleanProperty.falseValue);
        DEFAULT.setProperty(2217, IntProperty.create(7));
        DEFAULT.setProperty(2218, BooleanProperty.falseValue);
        DEFAULT.setProperty(2215, BooleanProperty.falseValue);
        DEFAULT.setProperty(2206, IntProperty.defaultValue);
        DEFAULT.setProperty(2207, DoubleProperty.zero);
        DEFAULT.setProperty(2208, DoubleProperty.zero);
    }

    @Override
    public boolean isValidProperty(int id, Property property)
    {
        // An id missing from the table, a value of an unrelated class, or a null value is
        // rejected.
        Class c = propertyClasses.get(id);
        if (c != null)
            return c.isInstance(property);
        return false;
    }
    
}
