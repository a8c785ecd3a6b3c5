/*
 * Assigns consecutive integer IDs from 2700 upward to the math properties and records, in a
 * SparseArray keyed by ID, which property class holds the value stored under each one: integer,
 * boolean, container or array. As a HashMapElementProperties subclass its instances hold the
 * values, while the static table describes their types. All setup runs once, at class load: the
 * field initializers number the constants in declaration order, then the static block fills the
 * table. Keys 1 and 2 sit outside the 2700 range and map to the two unknown-data property classes.
 */
package com.fenlerel.office.word.documentModel.properties.math;

import android.util.SparseArray;

import com.fenlerel.office.word.documentModel.properties.ArrayProperty;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SimpleUnknownDataProperty;
import com.fenlerel.office.word.documentModel.properties.UnknownDataArrayProperty;
import com.fenlerel.office.word.documentModel.properties.PropertyNames;

public class MathProperties extends HashMapElementProperties
{
	private static final long serialVersionUID = -6757388877853921082L;

	/* property IDs used for properties in this class */
	private static int nextPropertyId = 2700;
	
	/**
	 * Static initializers run in textual order, so mathPropertyId0 is 2700, mathPropertyId1 is
	 * 2701 and mathPropertyId36 is 2736. Inserting or reordering a constant here shifts the ID of
	 * every constant after it, so IDs stored elsewhere under the old numbers would then resolve to
	 * different properties.
	 */
	public static final int mathPropertyId0 = nextPropertyId++;
	public static final int mathPropertyId1 = nextPropertyId++;
	public static final int mathPropertyId2 = nextPropertyId++;
	public static final int mathPropertyId3 = nextPropertyId++;
	public static final int mathPropertyId4 = nextPropertyId++;
	public static final int mathPropertyId5 = nextPropertyId++;
	public static final int mathPropertyId6 = nextPropertyId++;
	public static final int mathPropertyId7 = nextPropertyId++;
	public static final int mathPropertyId8 = nextPropertyId++;
	public static final int mathPropertyId9 = nextPropertyId++;
	public static final int mathPropertyId10 = nextPropertyId++;
	public static final int mathPropertyId11 = nextPropertyId++;
	public static final int mathPropertyId12 = nextPropertyId++;
	public static final int mathPropertyId13 = nextPropertyId++;
	public static final int mathPropertyId14 = nextPropertyId++;
	public static final int mathPropertyId15 = nextPropertyId++;
	public static final int mathPropertyId16 = nextPropertyId++;
	public static final int mathPropertyId17 = nextPropertyId++;
	public static final int mathPropertyId18 = nextPropertyId++;
	public static final int mathPropertyId19 = nextPropertyId++;
	public static final int mathPropertyId20 = nextPropertyId++;
	public static final int mathPropertyId21 = nextPropertyId++;
	public static final int mathPropertyId22 = nextPropertyId++;
	public static final int mathPropertyId23 = nextPropertyId++;
	public static final int mathPropertyId24 = nextPropertyId++;
	public static final int mathPropertyId25 = nextPropertyId++;
	public static final int mathPropertyId26 = nextPropertyId++;
	public static final int mathPropertyId27 = nextPropertyId++;
	public static final int mathPropertyId28 = nextPropertyId++;
	public static final int mathPropertyId29 = nextPropertyId++;
	public static final int mathPropertyId30 = nextPropertyId++;
	public static final int mathPropertyId31 = nextPropertyId++;
	public static final int mathPropertyId32 = nextPropertyId++;
	public static final int mathPropertyId33 = nextPropertyId++;
	public static final int mathPropertyId34 = nextPropertyId++;
	public static final int mathPropertyId35 = nextPropertyId++;
	public static final int mathPropertyId36 = nextPropertyId++;

	/* the property class used for each property ID */
	private static final SparseArray<Class> propertyClasses = new SparseArray<Class>();

	/* static initializer running when class is loaded; registers the
	 * constants and maps property IDs to their property classes */
	static
	{
        PropertyNames.registerConstants(MathProperties.class);
		// These two keys are literal small IDs, not members of the 2700 range. mathPropertyId0 and
		// mathPropertyId1 get no entry anywhere in this block, so SparseArray.get returns null for
		// them.
		propertyClasses.put(1, SimpleUnknownDataProperty.class);
		propertyClasses.put(2, UnknownDataArrayProperty.class);

	    // Each line pairs one constant with its value class. Puts need not follow constant order,
	    // and a later put for a key already present replaces the earlier class.
	    propertyClasses.put(mathPropertyId2, IntProperty.class);
	    propertyClasses.put(mathPropertyId3, IntProperty.class);
	    propertyClasses.put(mathPropertyId4, ContainerProperty.class);
	    propertyClasses.put(mathPropertyId5, IntProperty.class);
	    propertyClasses.put(mathPropertyId6, IntProperty.class);
	    propertyClasses.put(mathPropertyId7, BooleanProperty.class);
	    propertyClasses.put(mathPropertyId8, BooleanProperty.class);
	    propertyClasses.put(mathPropertyId9, IntProperty.class);
	    propertyClasses.put(mathPropertyId10, IntProperty.class);
	    propertyClasses.put(mathPropertyId11, BooleanProperty.class);
	    propertyClasses.put(mathPropertyId12, BooleanProperty.class);
	    propertyClasses.put(mathPropertyId13, BooleanProperty.class);
	    propertyClasses.put(mathPropertyId14, IntProperty.class);
	    propertyClasses.put(mathPropertyId15, BooleanProperty.class);
	    propertyClasses.put(mathPropertyId16, BooleanProperty.class);
	    propertyClasses.put(mathPropertyId33, IntProperty.class);
	    propertyClasses.put(mathPropertyId17, BooleanProperty.class);
	    propertyClasses.put(mathPropertyId18, BooleanProperty.class);
	    propertyClasses.put(mathPropertyId19, BooleanProperty.class);
	    propertyClasses.put(mathPropertyId20, BooleanProperty.class);
	    propertyClasses.put(mathPropertyId21, BooleanProperty.class);
	    propertyClasses.put(mathPropertyId22, BooleanProperty.class);
	    propertyClasses.put(mathPropertyId23, BooleanProperty.class);
	    propertyClasses.put(mathPropertyId24, BooleanProperty.class);
	    propertyClasses.put(mathPropertyId25, BooleanProperty.class);
	    propertyClasses.put(mathPropertyId26, BooleanProperty.class);
	    propertyClasses.put(mathPropertyId27, IntProperty.class);
	    propertyClasses.put(mathPropertyId28, IntProperty.class);
	    propertyClasses.put(mathPropertyId29, IntProperty.class);
	    propertyClasses.put(mathPropertyId30, BooleanProperty.class);
	    propertyClasses.put(mathPropertyId31, IntProperty.class);
	    propertyClasses.put(mathPropertyId32, IntProperty.class);
	    propertyClasses.put(mathPropertyId33, IntProperty.class);
	    propertyClasses.put(mathPropertyId34, IntProperty.class);
	    propertyClasses.put(mathPropertyId35, IntProperty.class);
	    propertyClasses.put(mathPropertyId36, ArrayProperty.class);
	}

}
