/*
 * Defines the integer ids of graphics properties and, for each id, the Property class its value
 * must be. It also builds a shared DEFAULT set of graphics values. Each id is taken from a running
 * counter in declaration order. The first static block fills the id-to-class map, and
 * isValidProperty later checks a proposed value against that map. The second block fills DEFAULT,
 * and it runs after the map is complete because Java runs static initializers in source order.
 */
package com.fenlerel.office.word.documentModel.properties.graphics;

import android.util.SparseArray;

import com.fenlerel.office.word.documentModel.properties.ArrayProperty;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.DoubleProperty;
import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.PointProperty;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.PropertyNames;
import com.fenlerel.office.word.documentModel.properties.SimpleUnknownDataProperty;
import com.fenlerel.office.word.documentModel.properties.SimpleUnknownSerializableProperty;
import com.fenlerel.office.word.documentModel.properties.SizeProperty;
import com.fenlerel.office.word.documentModel.properties.StringProperty;
import com.fenlerel.office.word.documentModel.properties.UnknownDataArrayProperty;

/**
 * Attention! All new properties have to be registered in isValidProperty()
 */
public class GraphicsProperties extends HashMapElementProperties
{    
    private static final long serialVersionUID = 1L;
    
    /**
     * This map is keyed by property id, and each value is the Property class that the id accepts.
     * SparseArray.get returns null for an id that has no entry.
     */
    private static final SparseArray<Class> elementClasses = new SparseArray<Class>();

    /**
     * Every constant below takes the current value and then increments it, so ids follow
     * declaration order. zOrder is 1900, relativeHeight is 1901, and so on up to layoutY at 1957.
     * Inserting a constant in the middle shifts every id after it.
     */
    private static int nextPropertyId = 1900;
    
    public static final int zOrder = nextPropertyId++;
    public static final int relativeHeight = nextPropertyId++;
    public static final int insetLeft = nextPropertyId++;
    public static final int insetTop = nextPropertyId++;
    public static final int insetRight = nextPropertyId++;
    public static final int insetBottom = nextPropertyId++;
    public static final int lockAspectRatio = nextPropertyId++;
    public static final int rotation = nextPropertyId++;
    public static final int flipMode = nextPropertyId++;
    public static final int wrapType = nextPropertyId++;
    public static final int wrapSide = nextPropertyId++;    
    public static final int allowOverlap = nextPropertyId++;    
    public static final int hidden = nextPropertyId++;    
    public static final int wrapDistance = nextPropertyId++;
    
    public static final int scaleX = nextPropertyId++;
    public static final int scaleY = nextPropertyId++;
    
    public static final int skewX = nextPropertyId++;
    public static final int skewY = nextPropertyId++;
    
    public static final int extent = nextPropertyId++;    
    public static final int pathList = nextPropertyId++;
    public static final int adjustments = nextPropertyId++;
    
    public static final int borderTop = nextPropertyId++;
    public static final int borderLeft = nextPropertyId++;
    public static final int borderBottom = nextPropertyId++;
    public static final int borderRight = nextPropertyId++;
    public static final int alternateText = nextPropertyId++;
    
    public static final int position = nextPropertyId++;
    public static final int size = nextPropertyId++;
    
    public static final int fillProps = nextPropertyId++;
    public static final int strokeProps = nextPropertyId++;
    
    public static final int strokeColor = nextPropertyId++;
    public static final int stroked = nextPropertyId++;
    public static final int lineWidth = nextPropertyId++;
    public static final int fillColor = nextPropertyId++;
    public static final int filled = nextPropertyId++;
    public static final int shadowed = nextPropertyId++;
    
    public static final int opacity = nextPropertyId++;
    
    public static final int shadowProps = nextPropertyId++;
    
    public static final int textPathList = nextPropertyId++;
    public static final int textboxProps = nextPropertyId++;
    
    public static final int miterLimit = nextPropertyId++;
    
    public static final int offsetX = nextPropertyId++;
    public static final int offsetY = nextPropertyId++;
    
    public static final int shadowOffsetX = nextPropertyId++;
    public static final int shadowOffsetY = nextPropertyId++;
    
    public static final int handles = nextPropertyId++;

    public static final int wrapProps = nextPropertyId++;
    public static final int extraProps = nextPropertyId++;
    
    public static final int lineStyle = nextPropertyId++;
    
    public static final int zIndex = nextPropertyId++;
    
    public static final int guides = nextPropertyId++;
    
    /**
     * These are kept in the counter sequence like the others and are registered with the
     * unknown-data and serializable property classes in the block below.
     */
    public static final int unknownDataX = nextPropertyId++;
    public static final int unknownDataY = nextPropertyId++;
    public static final int unknownDataZ = nextPropertyId++;
    public static final int unknownSerializable = nextPropertyId++;
    
    /**
     * This id takes a number in the sequence but gets no entry in elementClasses, so
     * isValidProperty returns false for it whatever value is passed.
     */
    public static final int reservedId = nextPropertyId++;
    
    public static final int layoutX = nextPropertyId++;
    public static final int layoutY = nextPropertyId++;
    
    static
    {
        // Passes this class to PropertyNames so its constants can be registered. The id fields are
        // already assigned at this point because their initializers appear earlier in the text.
        PropertyNames.registerConstants(GraphicsProperties.class);
        
        // Ids 1 and 2 do not come from the counter. They are registered directly with the two
        // unknown-data classes, next to the named unknownData ids.
        elementClasses.put(1, SimpleUnknownDataProperty.class);
        elementClasses.put(2, UnknownDataArrayProperty.class);
        elementClasses.put(unknownDataX, SimpleUnknownDataProperty.class);
        elementClasses.put(unknownDataY, SimpleUnknownDataProperty.class);
        elementClasses.put(unknownDataZ, SimpleUnknownDataProperty.class);
        elementClasses.put(unknownSerializable, SimpleUnknownSerializableProperty.class);
        
        // Each property id must have a line here, or isValidProperty rejects it. The class check
        // uses isInstance, so a subclass of the listed type is also accepted.
        elementClasses.put(zOrder, IntProperty.class);
        elementClasses.put(relativeHeight, IntProperty.class);
        elementClasses.put(insetTop, IntProperty.class);
        elementClasses.put(insetLeft, IntProperty.class);
        elementClasses.put(insetRight, IntProperty.class);
        elementClasses.put(insetBottom, IntProperty.class);
        elementClasses.put(lockAspectRatio, BooleanProperty.class);
        elementClasses.put(rotation, IntProperty.class);
        elementClasses.put(flipMode, IntProperty.class);
        elementClasses.put(wrapType, IntProperty.class);
        elementClasses.put(wrapSide, IntProperty.class);
        elementClasses.put(allowOverlap, BooleanProperty.class);
        elementClasses.put(hidden, BooleanProperty.class);
        elementClasses.put(wrapDistance, IntProperty.class);
        
        elementClasses.put(scaleX, DoubleProperty.class);
        elementClasses.put(scaleY, DoubleProperty.class);
        elementClasses.put(skewX, DoubleProperty.class);
        elementClasses.put(skewY, DoubleProperty.class);
        
        elementClasses.put(extent, SizeProperty.class);
        elementClasses.put(pathList, ArrayProperty.class);
        elementClasses.put(adjustments, AdjustmentProperty.class);
        
        elementClasses.put(borderTop, WMLBorderProperty.class);
        elementClasses.put(borderLeft, WMLBorderProperty.class);
        elementClasses.put(borderBottom, WMLBorderProperty.class);
        elementClasses.put(borderRight, WMLBorderProperty.class);
        elementClasses.put(alternateText, StringProperty.class);
        
        elementClasses.put(position, PointProperty.class);
        elementClasses.put(size, SizeProperty.class);
        
        elementClasses.put(fillProps, ContainerProperty.class);
        elementClasses.put(strokeProps, ContainerProperty.class);
        
        elementClasses.put(strokeColor, VMLColorProperty.class);
        elementClasses.put(stroked, BooleanProperty.class);
        elementClasses.put(lineWidth, IntProperty.class);
        elementClasses.put(fillColor, VMLColorProperty.class);
        elementClasses.put(filled, BooleanProperty.class);
        elementClasses.put(shadowed, BooleanProperty.class);
        
        elementClasses.put(opacity, DoubleProperty.class);
        
        elementClasses.put(shadowProps, ContainerProperty.class);
        
        elementClasses.put(textPathList, ArrayProperty.class);
        elementClasses.put(textboxProps, ContainerProperty.class);
        
        elementClasses.put(handles, ArrayProperty.class);
        elementClasses.put(miterLimit, DoubleProperty.class);
        elementClasses.put(offsetX, IntProperty.class);
        elementClasses.put(offsetY, IntProperty.class);
        elementClasses.put(shadowOffsetX, IntProperty.class);
        elementClasses.put(shadowOffsetY, IntProperty.class);
        elementClasses.put(wrapProps, ContainerProperty.class);
        elementClasses.put(extraProps, ContainerProperty.class);
        
        elementClasses.put(layoutX, IntProperty.class);
        elementClasses.put(layoutY, IntProperty.class);
        elementClasses.put(lineStyle, IntProperty.class);
        elementClasses.put(zIndex, IntProperty.class);
        elementClasses.put(guides, ArrayProperty.class);
    }
    
    /**
     * These are the default values that the block below places into DEFAULT. Several of them are
     * public, so other code can read the same instances.
     */
    public static final PointProperty defaultPosition = new PointProperty(0, 0);
    public static final SizeProperty defaultSize = new SizeProperty(1000, 1000);
    public static final IntProperty defaultLineWidth = IntProperty.create(12700);
    public static final VMLColorProperty defaultStrokeColor = VMLColorProperty.eid;
    public static final BooleanProperty defaultStroked = BooleanProperty.TRUE;
    public static final VMLColorProperty defaultFillColor = VMLColorProperty.eie;
    public static final BooleanProperty defaultFilled = BooleanProperty.TRUE;
    public static final IntProperty defaultWrapType = IntProperty.create(3);
    public static final IntProperty defaultWrapSide = IntProperty.create(0);
    
    public static final IntProperty defaultInsetLeft = IntProperty.create(91440);
    public static final IntProperty defaultInsetTop = IntProperty.create(45720);
    public static final IntProperty defaultInsetRight = IntProperty.create(91440);
    public static final IntProperty defaultInsetBottom = IntProperty.create(45720);
    
    public static final DoubleProperty defaultMiterLimit = DoubleProperty.valueOf(0.2);
    
    /**
     * This is a shared instance, and it is empty until the static block below fills it. It is not
     * a copy, so anything put into it later changes the defaults for everyone who reads it.
     */
    public static final GraphicsProperties DEFAULT = new GraphicsProperties();
    
    static
    {
        // Only some ids get a default here. For example, hidden, opacity and extent have no entry
        // in DEFAULT.
        DEFAULT.putProperty(allowOverlap, BooleanProperty.FALSE);
        DEFAULT.putProperty(rotation, IntProperty.create(1));
        DEFAULT.putProperty(flipMode, IntProperty.create(1));
        
        DEFAULT.putProperty(position, defaultPosition);
        DEFAULT.putProperty(size, defaultSize);
        
        DEFAULT.putProperty(lineWidth, defaultLineWidth);
        DEFAULT.putProperty(fillColor, defaultStrokeColor);
        DEFAULT.putProperty(stroked, defaultStroked);
        DEFAULT.putProperty(strokeColor, defaultFillColor);
        DEFAULT.putProperty(filled, defaultFilled);
        
        DEFAULT.putProperty(wrapType, defaultWrapType);
        DEFAULT.putProperty(wrapSide, defaultWrapSide);

        DEFAULT.putProperty(insetLeft, defaultInsetLeft);
        DEFAULT.putProperty(insetTop, defaultInsetTop);
        DEFAULT.putProperty(insetRight, defaultInsetRight);
        DEFAULT.putProperty(insetBottom, defaultInsetBottom);
        
        DEFAULT.putProperty(lockAspectRatio, BooleanProperty.FALSE);
        
        DEFAULT.putProperty(miterLimit, defaultMiterLimit);
        
        DEFAULT.putProperty(offsetX, IntProperty.create(0));
        DEFAULT.putProperty(offsetY, IntProperty.create(0));
        
        // Both shadow offsets default to the same value, while offsetX and offsetY default to
        // zero.
        DEFAULT.putProperty(shadowOffsetX, IntProperty.create(127000));
        DEFAULT.putProperty(shadowOffsetY, IntProperty.create(127000));
        
        DEFAULT.putProperty(lineStyle, IntProperty.zero);
    }
    
    @Override
    public boolean isValidProperty(int id, Property prop)
    {
        // Looks up the registered class for the id and accepts prop only if it is an instance of
        // that class. For example, rotation with an IntProperty gives true, rotation with a
        // BooleanProperty gives false, and an unregistered id such as reservedId gives false. A
        // null prop also gives false, because isInstance(null) is false.
        Class c = elementClasses.get(id);
        return c != null && c.isInstance(prop);
    }
}
