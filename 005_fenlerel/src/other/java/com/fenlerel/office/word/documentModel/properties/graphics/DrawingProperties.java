/*
 * Defines a typed property set for drawings: a block of integer keys numbered from 2600, a table
 * naming the property class each key accepts, a check that rejects mismatched values, and a shared
 * defaults instance. Static initialisers run in textual order, so the keys are numbered first,
 * then registered with their types, and only after that is the defaults instance filled.
 */
package com.fenlerel.office.word.documentModel.properties.graphics;

import android.util.SparseArray;

import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.DoubleProperty;
import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.PropertyNames;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.SimpleUnknownDataProperty;
import com.fenlerel.office.word.documentModel.properties.StringProperty;

public class DrawingProperties extends HashMapElementProperties
{

	private static final long serialVersionUID = 1L;
	
	/**
	 * Maps each allowed key to the class its value must have; a key missing from this table is
	 * rejected by isValidProperty.
	 */
	private static final SparseArray<Class> propertyTypes = new SparseArray<Class>();
	/**
	 * Counter used while the class initialises: each key constant takes its current value and
	 * bumps it, so drawingKeyB is 2600 and drawingKeyY is 2623. It must stay declared above the
	 * constants that read it.
	 */
	private static int nextKey = 2600;

	/**
	 * Twenty-four consecutive keys; inserting a new constant in the middle shifts every key after
	 * it by one.
	 */
	public static final int drawingKeyB = nextKey++;
	public static final int drawingKeyC = nextKey++;
	public static final int drawingKeyD = nextKey++;
	public static final int drawingKeyE = nextKey++;
	public static final int drawingKeyF = nextKey++;
	public static final int drawingKeyG = nextKey++;
	public static final int drawingKeyH = nextKey++;
	public static final int drawingKeyI = nextKey++;
	public static final int drawingKeyJ = nextKey++;
	public static final int drawingKeyK = nextKey++;
	public static final int drawingKeyL = nextKey++;
	public static final int drawingKeyM = nextKey++;
	public static final int drawingKeyN = nextKey++;
	public static final int drawingKeyO = nextKey++;
	public static final int drawingKeyP = nextKey++;
	public static final int drawingKeyQ = nextKey++;
	public static final int drawingKeyR = nextKey++;
	public static final int drawingKeyS = nextKey++;
	public static final int drawingKeyT = nextKey++;
	public static final int drawingKeyU = nextKey++;
	public static final int drawingKeyV = nextKey++;
	public static final int drawingKeyW = nextKey++;
	public static final int drawingKeyX = nextKey++;
	public static final int drawingKeyY = nextKey++;
	
	static
    {
        // Runs after every key constant is assigned, since all of them are declared above this
        // block.
        PropertyNames.registerConstants(DrawingProperties.class);

        // Key 1 lies outside the 2600 block and takes SimpleUnknownDataProperty values.
        propertyTypes.put(1, SimpleUnknownDataProperty.class);
        propertyTypes.put(drawingKeyB, IntProperty.class);
        propertyTypes.put(drawingKeyC, IntProperty.class);
        propertyTypes.put(drawingKeyD, IntProperty.class);
        propertyTypes.put(drawingKeyE, IntProperty.class);
        propertyTypes.put(drawingKeyF, IntProperty.class);
        propertyTypes.put(drawingKeyG, IntProperty.class);
        propertyTypes.put(drawingKeyH, IntProperty.class);
        propertyTypes.put(drawingKeyI, IntProperty.class);
        propertyTypes.put(drawingKeyJ, IntProperty.class);
        propertyTypes.put(drawingKeyK, IntProperty.class);
        propertyTypes.put(drawingKeyL, IntProperty.class);
        propertyTypes.put(drawingKeyM, IntProperty.class);
        // Lookups go by key, so registering O before N has no effect.
        propertyTypes.put(drawingKeyO, IntProperty.class);
        propertyTypes.put(drawingKeyN, IntProperty.class);
        propertyTypes.put(drawingKeyP, IntProperty.class);
        propertyTypes.put(drawingKeyQ, IntProperty.class);
        // From drawingKeyR onward the types change: R is boolean, S to W are doubles, and X and Y
        // are strings.
        propertyTypes.put(drawingKeyR, BooleanProperty.class);
        propertyTypes.put(drawingKeyS, DoubleProperty.class);
        propertyTypes.put(drawingKeyT, DoubleProperty.class);
        propertyTypes.put(drawingKeyU, DoubleProperty.class);
        propertyTypes.put(drawingKeyV, DoubleProperty.class);
        propertyTypes.put(drawingKeyW, DoubleProperty.class);
        propertyTypes.put(drawingKeyX, StringProperty.class);
        propertyTypes.put(drawingKeyY, StringProperty.class);

	}	
	
    @Override
    public boolean isValidProperty(int key, Property value)
    {
    	// isInstance also accepts subclasses of the registered class and returns false for a null
    	// value, e.g. key 2617 (drawingKeyS) accepts a DoubleProperty but not an IntProperty, and
    	// an unregistered key such as 2624 accepts nothing.
    	Class cl = propertyTypes.get(key);
    	return (cl == null) ? false : cl.isInstance(value);
    }
	
    /**
     * Holds values for drawingKeyE through drawingKeyS only; B, C, D, T to Y and key 1 get none
     * here.
     */
    public static final DrawingProperties defaults = new DrawingProperties();
	static {
		// This block comes after the one that fills propertyTypes, so the type table is complete
		// before any default is stored.
		defaults.putProperty(DrawingProperties.drawingKeyE, IntProperty.create(3));
		defaults.putProperty(DrawingProperties.drawingKeyF, IntProperty.create(0));
		defaults.putProperty(DrawingProperties.drawingKeyG, IntProperty.zero);
		defaults.putProperty(DrawingProperties.drawingKeyH, IntProperty.zero);
		defaults.putProperty(DrawingProperties.drawingKeyI, IntProperty.zero);
		defaults.putProperty(DrawingProperties.drawingKeyJ, IntProperty.zero);
		defaults.putProperty(DrawingProperties.drawingKeyK, IntProperty.zero);
		defaults.putProperty(DrawingProperties.drawingKeyL, IntProperty.zero);
		defaults.putProperty(DrawingProperties.drawingKeyM, IntProperty.create(118872));
		defaults.putProperty(DrawingProperties.drawingKeyN, IntProperty.zero);
		defaults.putProperty(DrawingProperties.drawingKeyO, IntProperty.create(118872));
		defaults.putProperty(DrawingProperties.drawingKeyP, IntProperty.zero);
		defaults.putProperty(DrawingProperties.drawingKeyQ, IntProperty.zero);
		defaults.putProperty(DrawingProperties.drawingKeyR, BooleanProperty.FALSE);
		defaults.putProperty(DrawingProperties.drawingKeyS, DoubleProperty.ZERO);
		
	}

}
