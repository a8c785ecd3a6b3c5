/*
 * Defines the ids for path-level shape settings, numbered from 2100, together with the Property
 * class each id accepts and a shared defaults instance. The class table is filled in the first
 * static block and the defaults in the second. matchesType checks a property against the table and
 * rejects ids that have no entry.
 */
package com.fenlerel.office.word.documentModel.properties.graphics;

import android.util.SparseArray;

import com.fenlerel.office.word.documentModel.properties.ArrayProperty;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.PropertyNameRegistry;
import com.fenlerel.office.word.documentModel.properties.SimpleUnknownDataProperty;

public class PathProperties extends HashMapElementProperties
{

    private static final long serialVersionUID = -4481834694504623180L;

	/**
	 * Id-to-class table. Being final, it is assigned exactly once, in the static block below,
	 * before anything is put into it.
	 */
	protected final static SparseArray<Class> propertyClasses;

    /**
     * shapeRange is both the first id, registered as a BooleanProperty, and the base the other ids
     * are offset from. The named ids run from 2100 to 2114, and a new one must avoid 2115, which
     * the table already uses.
     */
    public static final int shapeRange = 2100;
    public static final int arrowEndTypes = shapeRange+1;
    public static final int arrowRectangle = shapeRange+2;
    public static final int filled = shapeRange+3;
    public static final int isArrowsAllowed = shapeRange+4;
    public static final int isGradientShapeOk = shapeRange+5;
    public static final int isGradientAllowed = shapeRange+6;
    public static final int isConnectorsAllowed = shapeRange+7;
    public static final int isShadowOk = shapeRange+8;
    public static final int isTextIdOk = shapeRange+9;
    public static final int adjustmentCount = shapeRange+10;
    public static final int vertices = shapeRange+11;
    public static final int hasArrows = shapeRange+12;
    public static final int fill = shapeRange+13;
    public static final int segment = shapeRange+14;

    static
    {
        propertyClasses = new SparseArray<Class>();
        PropertyNameRegistry.registerAllIntFields(PathProperties.class);

        // 2115 is one past segment and is given as a bare number rather than a named constant; it
        // takes the unknown-data class.
        propertyClasses.put(2115, SimpleUnknownDataProperty.class);
        propertyClasses.put(shapeRange, BooleanProperty.class);
        propertyClasses.put(arrowEndTypes, ArrayProperty.class);
        propertyClasses.put(arrowRectangle, ArrayProperty.class);
        propertyClasses.put(filled, IntProperty.class);
        propertyClasses.put(isArrowsAllowed, BooleanProperty.class);
        propertyClasses.put(isGradientShapeOk, BooleanProperty.class);
        propertyClasses.put(isGradientAllowed, BooleanProperty.class);
        propertyClasses.put(isConnectorsAllowed, BooleanProperty.class);
        propertyClasses.put(isShadowOk, BooleanProperty.class);
        propertyClasses.put(isTextIdOk, BooleanProperty.class);
        propertyClasses.put(adjustmentCount, ArrayProperty.class);
        propertyClasses.put(vertices, BooleanProperty.class);
        propertyClasses.put(hasArrows, ArrayProperty.class);
        propertyClasses.put(fill, IntProperty.class);
        propertyClasses.put(segment, IntProperty.class);
    }

    public final static PathProperties defaults;
    static
    {
        // Only ten ids get defaults. arrowEndTypes, arrowRectangle, isConnectorsAllowed,
        // adjustmentCount, hasArrows and 2115 stay unset.
        defaults = new PathProperties();
        defaults.setProperty(shapeRange, BooleanProperty.fromBoolean(true));
        defaults.setProperty(filled, IntProperty.create(1));
        defaults.setProperty(isArrowsAllowed, BooleanProperty.fromBoolean(true));
        defaults.setProperty(isGradientShapeOk, BooleanProperty.fromBoolean(true));
        defaults.setProperty(isGradientAllowed, BooleanProperty.fromBoolean(false));
        defaults.setProperty(isShadowOk, BooleanProperty.fromBoolean(true));
        defaults.setProperty(isTextIdOk, BooleanProperty.fromBoolean(true));
        defaults.setProperty(vertices, BooleanProperty.fromBoolean(true));
        // fill and segment share the IntProperty.defaultValue instance rather than getting new
        // ones.
        defaults.setProperty(fill, IntProperty.defaultValue);
        defaults.setProperty(segment, IntProperty.defaultValue);

    }

    /**
     * Returns true only when typeId has a class in the table and the property is an instance of
     * it, so a null property or an id outside the table gives false. For example, filled (2103)
     * accepts an IntProperty but not a BooleanProperty.
     */
    @Override
    public boolean matchesType(int typeId, Property property)
    {
        Class klass = propertyClasses.get(typeId);

        return (klass!=null) && klass.isInstance(property);
    }
}
