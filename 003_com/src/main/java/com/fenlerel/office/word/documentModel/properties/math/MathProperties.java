package com.fenlerel.office.word.documentModel.properties.math;

import android.util.SparseArray;

import com.fenlerel.office.word.documentModel.properties.ArrayProperty;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.PropertyNameRegistry;
import com.fenlerel.office.word.documentModel.properties.SimpleUnknownDataProperty;
import com.fenlerel.office.word.documentModel.properties.UnknownDataArrayProperty;

/**
 * Property set for math elements. Ids start at 2700 and follow declaration order, and
 * propertyClasses maps each id to the Property class used for its value.
 */
public class MathProperties extends HashMapElementProperties
{
	private static final long serialVersionUID = -6757388877853921082L;
	
	/**
	 * Keyed by property id, so the int keys stay unboxed.
	 */
	private static final SparseArray<Class> propertyClasses = new SparseArray<Class>();
	
	private static int nextPropertyId;

	/**
	 * Must stay above the constant declarations: static initializers run in textual order, and if
	 * this block came later, the ids would count up from 0.
	 */
	static
    {
		// Property ids are assigned consecutively from this value on.
		nextPropertyId = 2700;		
	}
	
	/**
	 * Each value comes from its position, not its name. MATH_PROP_ID_15 is 2715, MATH_PROP_ID_33
	 * is 2716, MATH_PROP_ID_16 is 2717, MATH_PROP_ID_32 is 2733 and MATH_PROP_ID_36 is 2736.
	 * Inserting or moving a line shifts every id after it.
	 */
	public static final int MATH_PROP_ID_0 = nextPropertyId++;
	public static final int MATH_PROP_ID_1 = nextPropertyId++;
	public static final int MATH_PROP_ID_2 = nextPropertyId++;
	public static final int MATH_PROP_ID_3 = nextPropertyId++;
	public static final int MATH_PROP_ID_4 = nextPropertyId++;
	public static final int MATH_PROP_ID_5 = nextPropertyId++;
	public static final int MATH_PROP_ID_6 = nextPropertyId++;
	public static final int MATH_PROP_ID_7 = nextPropertyId++;
	public static final int MATH_PROP_ID_8 = nextPropertyId++;
	public static final int MATH_PROP_ID_9 = nextPropertyId++;
	public static final int MATH_PROP_ID_10 = nextPropertyId++;
	public static final int MATH_PROP_ID_11 = nextPropertyId++;
	public static final int MATH_PROP_ID_12 = nextPropertyId++;
	public static final int MATH_PROP_ID_13 = nextPropertyId++;
	public static final int MATH_PROP_ID_14 = nextPropertyId++;
	public static final int MATH_PROP_ID_15 = nextPropertyId++;
	/**
	 * Declared out of name order, so it takes 2716 and pushes MATH_PROP_ID_16 to MATH_PROP_ID_32
	 * up by one.
	 */
	public static final int MATH_PROP_ID_33 = nextPropertyId++;
	public static final int MATH_PROP_ID_16 = nextPropertyId++;
	public static final int MATH_PROP_ID_17 = nextPropertyId++;
	public static final int MATH_PROP_ID_18 = nextPropertyId++;
	public static final int MATH_PROP_ID_19 = nextPropertyId++;
	public static final int MATH_PROP_ID_20 = nextPropertyId++;
	public static final int MATH_PROP_ID_21 = nextPropertyId++;
	public static final int MATH_PROP_ID_22 = nextPropertyId++;
	public static final int MATH_PROP_ID_23 = nextPropertyId++;
	public static final int MATH_PROP_ID_24 = nextPropertyId++;
	public static final int MATH_PROP_ID_25 = nextPropertyId++;
	public static final int MATH_PROP_ID_26 = nextPropertyId++;
	public static final int MATH_PROP_ID_27 = nextPropertyId++;
	public static final int MATH_PROP_ID_28 = nextPropertyId++;
	public static final int MATH_PROP_ID_29 = nextPropertyId++;
	public static final int MATH_PROP_ID_30 = nextPropertyId++;
	public static final int MATH_PROP_ID_31 = nextPropertyId++;
	public static final int MATH_PROP_ID_32 = nextPropertyId++;
	public static final int MATH_PROP_ID_34 = nextPropertyId++;
	public static final int MATH_PROP_ID_35 = nextPropertyId++;
	public static final int MATH_PROP_ID_36 = nextPropertyId++;
	
	/**
	 * Runs after all constants above are assigned, so the registry and the map see the final id
	 * values.
	 */
	static
    {
		PropertyNameRegistry.registerAllIntFields(MathProperties.class);
		
		propertyClasses.put(1, SimpleUnknownDataProperty.class);
		propertyClasses.put(2, UnknownDataArrayProperty.class);
				
		// MATH_PROP_ID_0 and MATH_PROP_ID_1 get no entry in this map.
		propertyClasses.put(MATH_PROP_ID_2, IntProperty.class);
		propertyClasses.put(MATH_PROP_ID_3, IntProperty.class);
		propertyClasses.put(MATH_PROP_ID_4, ContainerProperty.class);
		propertyClasses.put(MATH_PROP_ID_5, IntProperty.class);
		propertyClasses.put(MATH_PROP_ID_6, IntProperty.class);
		propertyClasses.put(MATH_PROP_ID_7, BooleanProperty.class);
		propertyClasses.put(MATH_PROP_ID_8, BooleanProperty.class);
		propertyClasses.put(MATH_PROP_ID_9, IntProperty.class);
		propertyClasses.put(MATH_PROP_ID_10, IntProperty.class);
		propertyClasses.put(MATH_PROP_ID_11, BooleanProperty.class);
		propertyClasses.put(MATH_PROP_ID_12, BooleanProperty.class);
		propertyClasses.put(MATH_PROP_ID_13, BooleanProperty.class);
		propertyClasses.put(MATH_PROP_ID_14, IntProperty.class);
		propertyClasses.put(MATH_PROP_ID_15, BooleanProperty.class);
		propertyClasses.put(MATH_PROP_ID_33, BooleanProperty.class);
		propertyClasses.put(MATH_PROP_ID_32, IntProperty.class);
		propertyClasses.put(MATH_PROP_ID_16, BooleanProperty.class);
		propertyClasses.put(MATH_PROP_ID_17, BooleanProperty.class);
		propertyClasses.put(MATH_PROP_ID_18, BooleanProperty.class);
		propertyClasses.put(MATH_PROP_ID_19, BooleanProperty.class);
		propertyClasses.put(MATH_PROP_ID_20, BooleanProperty.class);
		propertyClasses.put(MATH_PROP_ID_21, BooleanProperty.class);
		propertyClasses.put(MATH_PROP_ID_22, BooleanProperty.class);
		propertyClasses.put(MATH_PROP_ID_23, BooleanProperty.class);
		propertyClasses.put(MATH_PROP_ID_24, BooleanProperty.class);
		propertyClasses.put(MATH_PROP_ID_25, BooleanProperty.class);
		propertyClasses.put(MATH_PROP_ID_26, IntProperty.class);
		propertyClasses.put(MATH_PROP_ID_27, IntProperty.class);
		propertyClasses.put(MATH_PROP_ID_28, IntProperty.class);
		propertyClasses.put(MATH_PROP_ID_29, BooleanProperty.class);
		propertyClasses.put(MATH_PROP_ID_30, IntProperty.class);
		propertyClasses.put(MATH_PROP_ID_31, IntProperty.class);
		propertyClasses.put(MATH_PROP_ID_32, IntProperty.class);
		propertyClasses.put(MATH_PROP_ID_34, IntProperty.class);
		propertyClasses.put(MATH_PROP_ID_35, IntProperty.class);
		propertyClasses.put(MATH_PROP_ID_36, ArrayProperty.class);
    }
}
