/*
 * Defines the id constants for shape properties, a table giving the Property class each id
 * accepts, and a shared defaults instance. Ids are handed out in declaration order from a static
 * counter. The class table is filled in one static block and the defaults in a later one, so all
 * three steps rely on Java running static initializers from top to bottom. matchesType reads the
 * table to report whether a property object is of the class registered for an id; an id with no
 * entry never matches.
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
import com.fenlerel.office.word.documentModel.properties.PropertyNameRegistry;
import com.fenlerel.office.word.documentModel.properties.SimpleUnknownDataProperty;
import com.fenlerel.office.word.documentModel.properties.SimpleUnknownSerializableProperty;
import com.fenlerel.office.word.documentModel.properties.SizeProperty;
import com.fenlerel.office.word.documentModel.properties.StringProperty;
import com.fenlerel.office.word.documentModel.properties.UnknownDataArrayProperty;

/**
 * Graphics (shape) properties, keyed by ids allocated from 1900 upward.
 */
public class GraphicsProperties extends HashMapElementProperties
{
	private static final long serialVersionUID = 1L;
	/**
	 * Maps each property id to the Property class it accepts. It is shared by every instance and
	 * filled once in the first static block below.
	 */
	private static final SparseArray<Class> propertyClasses = new SparseArray<Class>();

	/**
	 * Each id constant below reads this counter and then increments it, so the first gets 1900 and
	 * each later one the next integer. It must stay declared above them, because static
	 * initializers run in source order.
	 */
	private static int nextId = 1900;
	
    /**
     * Ids follow declaration order: shapeType is 1900, bottomInset 1905, filled 1906 and extShape
     * 1947. Inserting or reordering a field therefore renumbers every id after it.
     */
    public static final int shapeType = nextId++;
    public static final int shapeId = nextId++;
    public static final int leftInset = nextId++;
    public static final int topInset = nextId++;
    public static final int rightInset = nextId++;
    public static final int bottomInset = nextId++;

    public static final int filled = nextId++;
    public static final int wrapMode = nextId++;
    public static final int wrapDistance = nextId++;
    public static final int lineJoin = nextId++;
    public static final int rotation = nextId++;

    public static final int visible = nextId++;
    public static final int stroked   = nextId++;
    public static final int zOrder  = nextId++;
    public static final int scaleX   = nextId++;
    public static final int scaleY   = nextId++;
    public static final int percentWidth  = nextId++;

    public static final int percentHeight  = nextId++;
    public static final int childSize  = nextId++;
    public static final int formulas  = nextId++;
    public static final int adjustments  = nextId++;
    public static final int leftBorder = nextId++;
    public static final int topBorder = nextId++;
    public static final int rightBorder = nextId++;
    public static final int bottomBorder = nextId++;
    public static final int text  = nextId++;
    public static final int origin  = nextId++;

    public static final int extent  = nextId++;
    public static final int textBox = nextId++;
    public static final int textPath  = nextId++;
    public static final int strokeColor  = nextId++;
    public static final int strokeEnabled  = nextId++;
    public static final int strokeWeight  = nextId++;

    public static final int fillColor = nextId++;
    public static final int fillEnabled = nextId++;
    public static final int shadowEnabled = nextId++;
    public static final int shadowOpacity = nextId++;
    public static final int shadowProps   = nextId++;
    public static final int pathList   = nextId++;
    public static final int path3d   = nextId++;
    public static final int opacity   = nextId++;
    public static final int offsetX   = nextId++;
    public static final int offsetY   = nextId++;
    public static final int widthEmu   = nextId++;
    public static final int heightEmu   = nextId++;
    public static final int guides   = nextId++;
    public static final int extText   = nextId++;
    public static final int extShape   = nextId++;

    /**
     * The five unknownProperty ids take 1948 to 1952.
     */
    public static final int unknownPropertyOne = nextId++;
    public static final int unknownPropertyTwo = nextId++;
    public static final int unknownPropertyThree = nextId++;
    public static final int unknownPropertyFour = nextId++;
    public static final int unknownPropertyFive = nextId++;

    /**
     * Appended after the unknown ids (1953 upward), so no earlier id moves. Connector kind of a
     * predefined shape: 3 straight (type 32), 1 bent (34), 0 curved (38); 0 also marks WordArt
     * for shape type 9.
     */
    public static final int SHAPE_SUBTYPE = nextId++;
    /** Whether a text box grows or shrinks with its text (BooleanProperty). */
    public static final int fitShapeToText = nextId++;
    /**
     * Set (BooleanProperty true) when a floating shape without a position was made inline, so
     * the change is kept with the shape.
     */
    public static final int wrapReset = nextId++;
    /** Whether the shape's outline is drawn inside its bounds (VML insetpen, BooleanProperty). */
    public static final int insetPen = nextId++;

	/**
	 * Fills the id-to-class table. Keys 1 and 2 lie outside the 1900 range and map to the
	 * unknown-data classes, as do unknownPropertyOne to Three, while unknownPropertyFour takes the
	 * serializable variant.
	 */
	static
	{
		PropertyNameRegistry.registerAllIntFields(GraphicsProperties.class);
		
		propertyClasses.put(1, SimpleUnknownDataProperty.class);
		propertyClasses.put(2, UnknownDataArrayProperty.class);
		propertyClasses.put(unknownPropertyOne, SimpleUnknownDataProperty.class);
		propertyClasses.put(unknownPropertyTwo, SimpleUnknownDataProperty.class);
        propertyClasses.put(unknownPropertyThree, SimpleUnknownDataProperty.class);
		propertyClasses.put(unknownPropertyFour, SimpleUnknownSerializableProperty.class);
		propertyClasses.put(shapeType, IntProperty.class);
		propertyClasses.put(shapeId, IntProperty.class);
		propertyClasses.put(topInset, IntProperty.class);
		propertyClasses.put(leftInset, IntProperty.class);
		propertyClasses.put(rightInset, IntProperty.class);
		propertyClasses.put(bottomInset, IntProperty.class);
		propertyClasses.put(filled, BooleanProperty.class);
		propertyClasses.put(wrapMode, IntProperty.class);
        propertyClasses.put(wrapDistance, IntProperty.class);
        propertyClasses.put(lineJoin, IntProperty.class);
        propertyClasses.put(rotation, IntProperty.class);
        propertyClasses.put(visible, BooleanProperty.class);
        propertyClasses.put(stroked, BooleanProperty.class);
        propertyClasses.put(zOrder, IntProperty.class);
        propertyClasses.put(scaleX, DoubleProperty.class);
        propertyClasses.put(scaleY, DoubleProperty.class);
        propertyClasses.put(percentWidth, DoubleProperty.class);
        propertyClasses.put(percentHeight, DoubleProperty.class);
        // Compound values use dedicated classes: childSize and extent take a SizeProperty, origin
        // a PointProperty, the four borders a WMLBorderProperty, and the stroke and fill colors a
        // VMLColorProperty.
        propertyClasses.put(childSize, SizeProperty.class);
        propertyClasses.put(formulas, ArrayProperty.class);
        propertyClasses.put(adjustments, AdjustmentProperty.class);
        propertyClasses.put(leftBorder, WMLBorderProperty.class);
        propertyClasses.put(topBorder, WMLBorderProperty.class);
        propertyClasses.put(rightBorder, WMLBorderProperty.class);
        propertyClasses.put(bottomBorder, WMLBorderProperty.class);
        propertyClasses.put(text, StringProperty.class);
        propertyClasses.put(origin, PointProperty.class);
        propertyClasses.put(extent, SizeProperty.class);
        // textBox, textPath, shadowProps, path3d, extText and extShape all take a
        // ContainerProperty, while formulas, pathList and guides take an ArrayProperty.
        propertyClasses.put(textBox, ContainerProperty.class);
        propertyClasses.put(textPath, ContainerProperty.class);
        propertyClasses.put(strokeColor, VMLColorProperty.class);
        propertyClasses.put(strokeEnabled, BooleanProperty.class);
        propertyClasses.put(strokeWeight, IntProperty.class);
        propertyClasses.put(fillColor, VMLColorProperty.class);
        propertyClasses.put(fillEnabled, BooleanProperty.class);
        propertyClasses.put(shadowEnabled, BooleanProperty.class);
        propertyClasses.put(shadowOpacity, DoubleProperty.class);
        propertyClasses.put(shadowProps, ContainerProperty.class);
        propertyClasses.put(pathList, ArrayProperty.class);
        propertyClasses.put(path3d, ContainerProperty.class);
        propertyClasses.put(guides, ArrayProperty.class);
        propertyClasses.put(opacity, DoubleProperty.class);
        propertyClasses.put(offsetX, IntProperty.class);
        propertyClasses.put(offsetY, IntProperty.class);
        propertyClasses.put(widthEmu, IntProperty.class);
        propertyClasses.put(heightEmu, IntProperty.class);
        propertyClasses.put(extText, ContainerProperty.class);
        propertyClasses.put(extShape, ContainerProperty.class);
        propertyClasses.put(SHAPE_SUBTYPE, IntProperty.class);
        propertyClasses.put(fitShapeToText, BooleanProperty.class);
        propertyClasses.put(wrapReset, BooleanProperty.class);
        propertyClasses.put(insetPen, BooleanProperty.class);
    }



    /**
     * These default values are assigned before the defaults block below runs, since static fields
     * initialize in source order. Moving one below that block would store null in its slot of
     * defaults.
     */
    public static final PointProperty defaultOrigin = new PointProperty(0, 0);
    public static final SizeProperty defaultExtent = new SizeProperty(1000, 1000);
    public static final IntProperty defaultStrokeWeight = IntProperty.create(12700);
    public static final VMLColorProperty defaultStrokeColor = VMLColorProperty.defaultStrokeColor;
    public static final BooleanProperty defaultStrokeEnabled = BooleanProperty.trueValue;
    public static final VMLColorProperty defaultFillColor = VMLColorProperty.defaultFillColor;
    public static final BooleanProperty defaultFillEnabled = BooleanProperty.trueValue;
    public static final IntProperty defaultLineWidth = IntProperty.create(3);
    public static final IntProperty defaultRotation = IntProperty.create(0);
    public static final IntProperty defaultLeftInset = IntProperty.create(91440);
    public static final IntProperty defaultTopInset = IntProperty.create(45720);
    public static final IntProperty defaultRightInset = IntProperty.create(91440);
    public static final IntProperty defaultBottomInset = IntProperty.create(45720);
    public static final DoubleProperty defaultOpacity = DoubleProperty.fromDouble(0.2);

    /**
     * Shared fallback set for shape properties. Only the ids given a value in the next block have
     * one; others such as shapeType, shapeId, zOrder, scaleX or the borders stay unset.
     */
    public static final GraphicsProperties defaults = new GraphicsProperties();
	/**
	 * Runs after propertyClasses is filled, because the earlier static block comes first in the
	 * source.
	 */
	static
	{
		defaults.setProperty(visible, BooleanProperty.falseValue);
        // wrapMode and wrapDistance both default to 1, each as its own IntProperty instance.
        defaults.setProperty(wrapMode, IntProperty.create(1));
        defaults.setProperty(wrapDistance, IntProperty.create(1));
        defaults.setProperty(origin, defaultOrigin);
        defaults.setProperty(extent, defaultExtent);
        defaults.setProperty(strokeEnabled, defaultStrokeEnabled);
        defaults.setProperty(strokeColor, defaultFillColor);
        defaults.setProperty(strokeWeight, defaultStrokeWeight);
        defaults.setProperty(fillEnabled, defaultFillEnabled);
        defaults.setProperty(fillColor, defaultStrokeColor);
        defaults.setProperty(lineJoin, defaultLineWidth);
        defaults.setProperty(rotation, defaultRotation);
        defaults.setProperty(leftInset, defaultLeftInset);
        defaults.setProperty(topInset, defaultTopInset);
        defaults.setProperty(rightInset, defaultRightInset);
        defaults.setProperty(bottomInset, defaultBottomInset);
        defaults.setProperty(filled, BooleanProperty.falseValue);
        defaults.setProperty(opacity, defaultOpacity);
        // The offsets default to 0, and widthEmu and heightEmu both default to 127000, so an unset
        // size is square.
        defaults.setProperty(offsetX, IntProperty.create(0));
        defaults.setProperty(offsetY, IntProperty.create(0));
        defaults.setProperty(widthEmu, IntProperty.create(127000));
        defaults.setProperty(heightEmu, IntProperty.create(127000));
	}

    /**
     * Looks up the class registered for typeId and tests the property with Class.isInstance.
     * Subclasses therefore also match, while a null property or an unregistered id gives false.
     * For example, shapeType (1900) with an IntProperty is true, but the same id with a
     * BooleanProperty is false.
     */
    @Override
	public boolean matchesType(int typeId, Property property)
	{
		Class clazz = propertyClasses.get(typeId);

		return (clazz != null) && clazz.isInstance(property);
	}
}
