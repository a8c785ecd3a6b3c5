/*
 * A table of style-level flags and priority under ids 1200–1207, with a shared DEFAULTS instance
 * that supplies a value for each of them. The typed getters look in the instance first and then in
 * DEFAULTS.
 */
package com.fenlerel.office.word.documentModel.styles;

import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.Property;

public class StyleProperties extends HashMapElementProperties
{
	private static final long serialVersionUID = 1L;
	/**
	 * Shared fallback table, filled once by the static block below; the getters of every instance
	 * read from it when their own table lacks an id.
	 */
	public static final StyleProperties DEFAULTS = new StyleProperties();

	// Symbolic identifiers for the styles
	public static final int SEMI_HIDDEN_FLAG = 1200;
	public static final int PRIORITY = 1201;
	public static final int QUICK_STYLE = 1202;
	public static final int UNHIDE_WHEN_USED = 1203;
	public static final int IS_HIDDEN_FLAG = 1204;
	public static final int IS_LOCKED_FLAG = 1205;
	public static final int LOCKED = 1206;
	public static final int PERSONAL = 1207;

	// Default values for the styles
	static
	{
		DEFAULTS.setProperty(SEMI_HIDDEN_FLAG, BooleanProperty.falseValue);
		DEFAULTS.setProperty(PRIORITY, IntProperty.create(99));
		DEFAULTS.setProperty(QUICK_STYLE, BooleanProperty.falseValue);
		DEFAULTS.setProperty(UNHIDE_WHEN_USED, BooleanProperty.falseValue);
		DEFAULTS.setProperty(IS_HIDDEN_FLAG, BooleanProperty.falseValue);
		DEFAULTS.setProperty(IS_LOCKED_FLAG, BooleanProperty.falseValue);
		DEFAULTS.setProperty(LOCKED, BooleanProperty.falseValue);
		DEFAULTS.setProperty(PERSONAL, BooleanProperty.falseValue);
	}

	protected boolean getBooleanProperty(int id)
	{
		Property value = getRawProperty(id);

		if (value == null)
			value = DEFAULTS.getRawProperty(id);

		// Only an id with no entry in either table gets here, such as any id outside 1200–1207
		// that was never set.
		if (value == null)
			throw new IllegalArgumentException("Wrong property."); //$NON-NLS-1$

		assert (value instanceof BooleanProperty);

		return ((BooleanProperty) value).getValue();
	}

	protected int getIntProperty(int id)
	{
		Property value = getRawProperty(id);

		// For example, a style with no PRIORITY entry gets 99 from DEFAULTS.
		if (value == null)
			value = DEFAULTS.getRawProperty(id);

		if (value == null)
			throw new IllegalArgumentException("Wrong property."); //$NON-NLS-1$

		assert (value instanceof IntProperty);

		return ((IntProperty) value).getValue();
	}

}
