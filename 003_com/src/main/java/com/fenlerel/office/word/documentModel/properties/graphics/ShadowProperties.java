/*
 * Defines the ids for shape shadow settings, numbered 2400 to 2416 from PSPRC_UNKNOWN, together
 * with the Property class each id accepts and a shared defaults instance. The class table is
 * filled in the first static block and the defaults in the second, which Java runs in source
 * order. Every id in the range has a class entry, and every one except PSPRC_UNKNOWN has a default
 * value. matchesType checks a property against the table.
 */
package com.fenlerel.office.word.documentModel.properties.graphics;

import android.util.SparseArray;

import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.DoubleProperty;
import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.PropertyNameRegistry;
import com.fenlerel.office.word.documentModel.properties.SimpleUnknownDataProperty;

public class ShadowProperties extends HashMapElementProperties
{
    private static final long serialVersionUID = 4912307957995401876L;

    /**
     * Table from id to accepted Property class. It is final and assigned once, in the static block
     * below.
     */
    protected final static SparseArray<Class> propertyClasses;

    /**
     * Each id is PSPRC_UNKNOWN plus a fixed offset, so PSPRC_SHADOW_COLOR is 2401 and
     * PSPRC_OPACITY is 2416. A new id needs an offset not yet taken, because two constants with
     * the same value would share one table entry, and the later put would replace the earlier
     * class.
     */
    public final static int PSPRC_UNKNOWN = 2400;
    public final static int PSPRC_SHADOW_COLOR = PSPRC_UNKNOWN + 1;
    public final static int PSPRC_SHADOWC_EXT = PSPRC_UNKNOWN + 2;

    public final static int PSPRC_DEFAULT_OFFSET_FIXED_X = PSPRC_UNKNOWN + 3;
    public final static int PSPRC_DEFAULT_OFFSET_FIXED_Y = PSPRC_UNKNOWN + 4;
    public final static int PSPRC_DEFAULT_OFFSET_X = PSPRC_UNKNOWN + 5;
    public final static int PSPRC_DEFAULT_OFFSET_Y = PSPRC_UNKNOWN + 6;
    public final static int PSPRC_DEFAULT_OFFSET2_FIXED_X = PSPRC_UNKNOWN + 7;
    public final static int PSPRC_DEFAULT_OFFSET2_FIXED_Y= PSPRC_UNKNOWN + 8;
    public final static int PSPRC_ON = PSPRC_UNKNOWN + 9;
    public final static int PSPRC_OFFSET_IDEALF_X = PSPRC_UNKNOWN + 10;
    public final static int PSPRC_OFFSET_IDEALF_Y = PSPRC_UNKNOWN + 11;
    public final static int PSPRC_OFFSET_IDEALF_2_X = PSPRC_UNKNOWN + 12;
    public final static int PSPRC_OFFSET_IDEALF_2_Y = PSPRC_UNKNOWN + 13;
    public final static int PSPRC_ORIGIN_X = PSPRC_UNKNOWN + 14;
    public final static int PSPRC_ORIGIN_Y = PSPRC_UNKNOWN + 15;
    public final static int PSPRC_OPACITY = PSPRC_UNKNOWN + 16;


    static
    {
        propertyClasses = new SparseArray<Class>();

        PropertyNameRegistry.registerAllIntFields(ShadowProperties.class);
        propertyClasses.put(PSPRC_UNKNOWN, SimpleUnknownDataProperty.class);

        propertyClasses.put(PSPRC_SHADOW_COLOR, VMLColorProperty.class);
        propertyClasses.put(PSPRC_SHADOWC_EXT, VMLColorProperty.class);

        propertyClasses.put(PSPRC_DEFAULT_OFFSET_FIXED_X, DoubleProperty.class);
        propertyClasses.put(PSPRC_DEFAULT_OFFSET_FIXED_Y, DoubleProperty.class);
        propertyClasses.put(PSPRC_DEFAULT_OFFSET_X, DoubleProperty.class);
        propertyClasses.put(PSPRC_DEFAULT_OFFSET_Y, DoubleProperty.class);

        propertyClasses.put(PSPRC_DEFAULT_OFFSET2_FIXED_X, DoubleProperty.class);
        propertyClasses.put(PSPRC_DEFAULT_OFFSET2_FIXED_Y, DoubleProperty.class);

        propertyClasses.put(PSPRC_ON, BooleanProperty.class);
        // The two PSPRC_OFFSET_IDEALF ids take the compound ShadowOffsetProperty, while the two
        // PSPRC_OFFSET_IDEALF_2 ids take a BooleanProperty and a DoubleProperty respectively.
        propertyClasses.put(PSPRC_OFFSET_IDEALF_X, ShadowOffsetProperty.class);
        propertyClasses.put(PSPRC_OFFSET_IDEALF_Y, ShadowOffsetProperty.class);

        propertyClasses.put(PSPRC_OFFSET_IDEALF_2_X, BooleanProperty.class);
        propertyClasses.put(PSPRC_OFFSET_IDEALF_2_Y, DoubleProperty.class);

        propertyClasses.put(PSPRC_ORIGIN_X, DoubleProperty.class);
        propertyClasses.put(PSPRC_ORIGIN_Y,  DoubleProperty.class);

        propertyClasses.put(PSPRC_OPACITY,  IntProperty.class);
    }

    public final static ShadowProperties defaults;

    static
    {
        // Sixteen defaults are set here, one for each id from 2401 to 2416; PSPRC_UNKNOWN is left
        // unset.
        defaults = new ShadowProperties();
        defaults.setProperty(PSPRC_SHADOW_COLOR, new VMLColorProperty(0x808080));
        defaults.setProperty(PSPRC_SHADOWC_EXT, new VMLColorProperty(0xcbcbcb));
        defaults.setProperty(PSPRC_DEFAULT_OFFSET_FIXED_X, DoubleProperty.zero);
        defaults.setProperty(PSPRC_DEFAULT_OFFSET_FIXED_Y, DoubleProperty.zero);
        defaults.setProperty(PSPRC_DEFAULT_OFFSET_X, DoubleProperty.zero);
        defaults.setProperty(PSPRC_DEFAULT_OFFSET_Y, DoubleProperty.zero);
        defaults.setProperty(PSPRC_DEFAULT_OFFSET2_FIXED_X, DoubleProperty.zero);
        defaults.setProperty(PSPRC_DEFAULT_OFFSET2_FIXED_Y, DoubleProperty.zero);
        defaults.setProperty(PSPRC_ON, BooleanProperty.falseValue);
        // The two offset defaults give only twip values and leave both percentages null: 40 and 40
        // for the X id, and -40 and -40 for the Y id.
        defaults.setProperty(PSPRC_OFFSET_IDEALF_X, new ShadowOffsetProperty(null, null, 40, 40));
        defaults.setProperty(PSPRC_OFFSET_IDEALF_Y, new ShadowOffsetProperty(null, null, -40, -40));
        defaults.setProperty(PSPRC_OFFSET_IDEALF_2_X, BooleanProperty.falseValue);
        defaults.setProperty(PSPRC_OFFSET_IDEALF_2_Y, DoubleProperty.fromDouble(1.0));
        defaults.setProperty(PSPRC_ORIGIN_X, DoubleProperty.zero);
        defaults.setProperty(PSPRC_ORIGIN_Y, DoubleProperty.zero);
        defaults.setProperty(PSPRC_OPACITY, IntProperty.create(0));

    }

    /**
     * Finds the class for typeId and tests the property with isInstance. For example, PSPRC_ON
     * (2409) accepts a BooleanProperty, while an id outside 2400 to 2416 or a null property gives
     * false.
     */
    @Override
    public boolean matchesType(int typeId, Property property)
    {
        Class klass = propertyClasses.get(typeId);

        return (klass!=null) && klass.isInstance(property);
    }

}
