/*
 * Validates and defaults table-row properties keyed 1100 to 1111. Each named id exists twice: once
 * as a mutable public static int and once as a final constant with the same number. The static
 * blocks first register the value classes and then fill defaultRowProperties.
 */
package com.fenlerel.office.word.documentModel.properties;

import android.util.SparseArray;

public class TableRowProperties extends HashMapElementProperties
{
	private static final long serialVersionUID = 1;
	private final static SparseArray<Class> propertyClasses = new SparseArray<Class>();

	/**
	 * These ids are read into propertyClasses and the defaults during class initialization, so
	 * assigning them later changes neither the registry nor the defaults.
	 */
	public static int headerRowFlagId = 1104;
	public static int cantSplitId = 1105;
	public static int rowWidthId = 1107;
	public static int rowHeightId = 1108;
	public static int rowHiddenId = 1109;

	/**
	 * Names the converters use. 1107 holds the cell spacing (w:tblCellSpacing, a width) and 1108
	 * the row justification (w:jc), as the DOCX reader stores them; 1106 holds the left offset
	 * (RTF trleft, a width), 1110 the half gap between cells (RTF trgaph, twips) and 1111 the
	 * deleted-row mark.
	 */
	public static final int CANT_SPLIT = 1105;
	public static final int TABLE_HEADER = 1104;
	public static final int HEADER_ROW = 1104;
	public static final int IS_HEADER = 1104;
	public static final int HIDDEN = 1109;
	public static final int CELL_SPACING = 1107;
	public static final int JUSTIFICATION = 1108;
	public static final int alignmentId = 1108;
	public static final int LEFT_OFFSET = 1106;
	public static final int dyT = 1110;
	public static final int del = 1111;
	public static final int rowDeletedId = 1111;
	public static final int DELETED = 1111;
	public static final int ALIGNMENT = 1108;

	static
	{
		// Given the class and 1100, the lowest key registered below; what it records is kept in
		// PropertyNames.
		PropertyNames.registerFields(TableRowProperties.class, 1100);

		// 1100 to 1103 have no named id in this class and are registered by number.
		propertyClasses.put(1100, BooleanProperty.class);
		propertyClasses.put(1101, IntProperty.class);
		propertyClasses.put(1102, IntProperty.class);
		propertyClasses.put(1103, IntProperty.class);

		propertyClasses.put(headerRowFlagId, BooleanProperty.class);
		propertyClasses.put(cantSplitId, BooleanProperty.class);
		propertyClasses.put(rowWidthId, WidthProperty.class);
		propertyClasses.put(rowHeightId, IntProperty.class);
		propertyClasses.put(rowHiddenId, BooleanProperty.class);
		propertyClasses.put(LEFT_OFFSET, WidthProperty.class);
		propertyClasses.put(dyT, IntProperty.class);
		propertyClasses.put(del, BooleanProperty.class);
	}

	/* (non-Javadoc)
	 * @see com.fenlerel.office.word.documentModel.properties.HashMapElementProperties#isValidProperty(int, com.fenlerel.office.word.documentModel.properties.Property)
	 */
	@Override
	public boolean isValidProperty(int key, Property value)
	{
		Class spCls = propertyClasses.get(key);
		// A null value fails isInstance and is rejected; the key must lie in 1100 to 1111, every
		// one of which is registered above.
		return spCls != null && spCls.isInstance(value);
	}

	public static final TableRowProperties defaultRowProperties;
	
	static
	{
		// Of 1100 to 1111, only 1101, 1106, 1110 and 1111 get no default here; 1102 and 1103 both
		// start at zero, one through the shared IntProperty.zero and one through
		// IntProperty.create(0).
		defaultRowProperties = new TableRowProperties();
		defaultRowProperties.putProperty(1100, BooleanProperty.TRUE);
		defaultRowProperties.putProperty(1102, IntProperty.zero);
		defaultRowProperties.putProperty(1103, IntProperty.create(0));
		defaultRowProperties.putProperty(headerRowFlagId, BooleanProperty.FALSE);
		defaultRowProperties.putProperty(cantSplitId, BooleanProperty.FALSE);
		defaultRowProperties.putProperty(rowWidthId, WidthProperty.TWIPS_WIDTH);
		defaultRowProperties.putProperty(rowHeightId, IntProperty.create(0));
		defaultRowProperties.putProperty(rowHiddenId, BooleanProperty.FALSE);
	}
}
