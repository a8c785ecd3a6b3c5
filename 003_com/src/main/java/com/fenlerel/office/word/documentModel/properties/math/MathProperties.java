/*
 * Defines the integer ids for math-element properties and the Property class that each id's value
 * is stored as. A counter seeded at 2700 gives consecutive values to the MATH_PROP_ID_ constants
 * in the order they are declared. The descriptive names after them are aliases of those numbered
 * ids. A second static block runs once every constant is assigned. It passes the class to
 * PropertyNameRegistry and fills the id-to-class table, which also maps ids 1 and 2 to the
 * unknown-data property classes.
 */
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
 * Besides the ids, the class adds only static members to the hash-map property container it
 * extends.
 */
public class MathProperties extends HashMapElementProperties
{
	private static final long serialVersionUID = -6757388877853921082L;
	
	/**
	 * Maps a property id to the Property subclass its value is held in, using Android's int-keyed
	 * SparseArray; a second put for the same id replaces the earlier entry.
	 */
	private static final SparseArray<Class> propertyClasses = new SparseArray<Class>();
	
	/**
	 * Counter read and then incremented by each MATH_PROP_ID_ initializer; it ends at 2737 once
	 * all 37 numbered constants are assigned.
	 */
	private static int nextPropertyId;

	/**
	 * This block must stay above the constant declarations, because static initializers run in
	 * textual order; placed below them, the counter would still be 0 and the ids would start at 0
	 * instead of 2700.
	 */
	static
    {
		// Property ids are assigned consecutively from this value on.
		nextPropertyId = 2700;		
	}
	
	/**
	 * Each constant takes the counter's current value, so its id follows its position, not its
	 * suffix: _0 to _15 are 2700 to 2715, _33 comes next as 2716, _16 to _32 are 2717 to 2733, and
	 * _34 to _36 are 2734 to 2736. Inserting or reordering a line shifts every id after it.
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

	// The ids under the names the handlers and elements use for them. Each element kind reads
	// only its own properties, so kinds may share an id.
	public static final int OMATH_START = MATH_PROP_ID_0, START_POSITION = MATH_PROP_ID_0;
	public static final int OMATH_END = MATH_PROP_ID_1, END_POSITION = MATH_PROP_ID_1;
	public static final int STYLE = MATH_PROP_ID_2, RUN_STYLE = MATH_PROP_ID_2;
	public static final int PARA_JC = MATH_PROP_ID_3, JUSTIFICATION = MATH_PROP_ID_3;
	/**
	 * All five names resolve to MATH_PROP_ID_4 (2704), the only id the table below maps to
	 * ContainerProperty.
	 */
	public static final int SPAN_PROPERTIES = MATH_PROP_ID_4, CONTROL_PROPERTIES = MATH_PROP_ID_4,
			CONTROL_SPAN_PROPERTIES = MATH_PROP_ID_4, CTRL_PROPERTIES = MATH_PROP_ID_4,
			DELIMITER_SPAN_PROPERTIES = MATH_PROP_ID_4;
	public static final int ARG_SIZE = MATH_PROP_ID_5, ARGUMENT_SIZE = MATH_PROP_ID_5;
	public static final int NARY_LIMIT_LOCATION = MATH_PROP_ID_5, LIM_LOC = MATH_PROP_ID_5, LIMIT_LOCATION = MATH_PROP_ID_5;
	public static final int FRACTION_TYPE = MATH_PROP_ID_6;
	public static final int NARY_LOWER_HIDDEN = MATH_PROP_ID_7, SUB_HIDE = MATH_PROP_ID_7, HIDE_SUBSCRIPT = MATH_PROP_ID_7;
	public static final int NARY_UPPER_HIDDEN = MATH_PROP_ID_8, SUP_HIDE = MATH_PROP_ID_8, HIDE_SUPERSCRIPT = MATH_PROP_ID_8;
	public static final int GROUP_CHARACTER = MATH_PROP_ID_9, CHARACTER = MATH_PROP_ID_9;
	public static final int NARY_CHARACTER = MATH_PROP_ID_10, NARY_CHAR = MATH_PROP_ID_10;
	public static final int HIDE_DEGREE = MATH_PROP_ID_12, DEGREE_HIDDEN = MATH_PROP_ID_12;
	public static final int HIDE_PLACEHOLDERS = MATH_PROP_ID_13, PLACEHOLDER_HIDDEN = MATH_PROP_ID_13;
	public static final int BASE_JUSTIFICATION = MATH_PROP_ID_14;
	public static final int ALIGN_SCRIPTS = MATH_PROP_ID_15, SCRIPT_ALIGNED = MATH_PROP_ID_15;
	public static final int POSITION_TOP = MATH_PROP_ID_17, BAR_TOP = MATH_PROP_ID_17, BAR_POSITION_TOP = MATH_PROP_ID_17;
	public static final int VERTICAL_JUSTIFICATION_TOP = MATH_PROP_ID_18, VERT_JC_TOP = MATH_PROP_ID_18;
	/**
	 * The four hide flags and the four strike flags each have their own id, 2720 to 2727, and all
	 * eight are registered as BooleanProperty below.
	 */
	public static final int HIDE_TOP = MATH_PROP_ID_19, HIDE_BOTTOM = MATH_PROP_ID_20, HIDE_LEFT = MATH_PROP_ID_21,
			HIDE_RIGHT = MATH_PROP_ID_22;
	public static final int STRIKE_HORIZONTAL = MATH_PROP_ID_23, STRIKE_VERTICAL = MATH_PROP_ID_24,
			STRIKE_BOTTOM_LEFT_TO_TOP_RIGHT = MATH_PROP_ID_25, STRIKE_TOP_LEFT_TO_BOTTOM_RIGHT = MATH_PROP_ID_26;
	/**
	 * The table below stores BEGIN_CHAR and END_CHAR as IntProperty and GROW as BooleanProperty.
	 */
	public static final int BEGIN_CHAR = MATH_PROP_ID_27, END_CHAR = MATH_PROP_ID_28, GROW = MATH_PROP_ID_29;
	public static final int ROW_SPACING = MATH_PROP_ID_30, ROW_SPACING_RULE = MATH_PROP_ID_31, COLUMN_GAP_RULE = MATH_PROP_ID_32;
	/**
	 * MATRIX_COLUMNS is the only id in the table mapped to ArrayProperty; COLUMN_SPACING and
	 * COLUMN_GAP hold ints.
	 */
	public static final int COLUMN_SPACING = MATH_PROP_ID_34, COLUMN_GAP = MATH_PROP_ID_35, MATRIX_COLUMNS = MATH_PROP_ID_36;
	/**
	 * SPACING_BEFORE and SPACING_AFTER reuse the ids of COLUMN_SPACING and COLUMN_GAP, 2734 and
	 * 2735.
	 */
	public static final int SPACING_BEFORE = MATH_PROP_ID_34, SPACING_AFTER = MATH_PROP_ID_35;
	
	static
    {
		// This block comes after every constant in the file, so it runs only once all of them hold
		// their final values; the registry receives the whole class rather than a list of ids.
		PropertyNameRegistry.registerAllIntFields(MathProperties.class);
		
		// Ids 1 and 2 lie outside the 2700 range and map to SimpleUnknownDataProperty and
		// UnknownDataArrayProperty.
		propertyClasses.put(1, SimpleUnknownDataProperty.class);
		propertyClasses.put(2, UnknownDataArrayProperty.class);
				
		// Most ids whose aliases name a style, justification, size, character or spacing hold
		// IntProperty. Those whose aliases name a hide, align, position or strike flag hold
		// BooleanProperty. VERT_JC_TOP (2719) and GROW (2730) are boolean as well.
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
		// MATH_PROP_ID_33 (2716) sits beside _15, matching its declaration position; as a
		// SparseArray key, its place in this list has no effect on the mapping.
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
		propertyClasses.put(MATH_PROP_ID_26, BooleanProperty.class);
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
