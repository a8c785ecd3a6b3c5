package com.fenlerel.office.word.documentModel.properties;

import android.util.SparseArray;

public class TableRowProperties extends HashMapElementProperties
{
	private static final long serialVersionUID = 1;
	private final static SparseArray<Class> propertyClasses = new SparseArray<Class>();

	/**
	 * These ids are public and non-final. propertyClasses and defaultRowProperties capture their
	 * values at class initialization, so reassigning one later leaves both keyed by the old
	 * number.
	 */
	public static int headerRowFlagId = 1104;
	public static int cantSplitId = 1105;
	public static int rowWidthId = 1107;
	public static int rowHeightId = 1108;
	public static int rowHiddenId = 1109;

	static
	{
		PropertyNames.registerFields(TableRowProperties.class, 1100);

		// 1100–1103 have no named field, and 1106 is unused. 1101 is registered but gets no
		// default below.
		propertyClasses.put(1100, BooleanProperty.class);
		propertyClasses.put(1101, IntProperty.class);
		propertyClasses.put(1102, IntProperty.class);
		propertyClasses.put(1103, IntProperty.class);

		propertyClasses.put(headerRowFlagId, BooleanProperty.class);
		propertyClasses.put(cantSplitId, BooleanProperty.class);
		propertyClasses.put(rowWidthId, WidthProperty.class);
		propertyClasses.put(rowHeightId, IntProperty.class);
		propertyClasses.put(rowHiddenId, BooleanProperty.class);
	}

	/* (non-Javadoc)
	 * @see com.fenlerel.office.word.documentModel.properties.HashMapElementProperties#isValidProperty(int, com.fenlerel.office.word.documentModel.properties.Property)
	 */
	@Override
	public boolean isValidProperty(int key, Property value)
	{
		Class spCls = propertyClasses.get(key);
		return spCls != null && spCls.isInstance(value);
	}

	public static final TableRowProperties defaultRowProperties;
	
	static
	{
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
