/*
 * Defines property IDs 1200 to 1207 for style flags, one shared DEFAULT map giving a fallback
 * value for each, and typed getters that read the local map first and DEFAULT second. Style keeps
 * one instance per style and reads its flags through these getters.
 */
package com.fenlerel.office.word.documentModel.styles;

import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.Property;

public class StyleProperties extends HashMapElementProperties {
	private static final long serialVersionUID = 1L;

	public final static int qformat = 1200;
	public final static int uipriority = 1201;
	public final static int semihidden = 1202;
	public final static int unhideWhenUsed = 1203;
	public final static int hidden = 1204;
	public final static int locked = 1205;
	public final static int personal = 1206;

	public final static int currentProperty = 1207;

	// values used when a style does not set a property itself
	public static final StyleProperties DEFAULT = new StyleProperties();

	static
	{
		DEFAULT.putProperty(qformat, BooleanProperty.FALSE);
		// The only non-boolean default: a style without its own uipriority reports 99.
		DEFAULT.putProperty(uipriority, IntProperty.create(99));
		DEFAULT.putProperty(semihidden, BooleanProperty.FALSE);
		DEFAULT.putProperty(unhideWhenUsed, BooleanProperty.FALSE);
		DEFAULT.putProperty(hidden, BooleanProperty.FALSE);
		DEFAULT.putProperty(locked, BooleanProperty.FALSE);
		DEFAULT.putProperty(personal, BooleanProperty.FALSE);
		DEFAULT.putProperty(currentProperty, BooleanProperty.FALSE);
	}


	protected boolean getBooleanProperty(int propertyId)
	{
		// Lookup order is this map, then DEFAULT. An ID found in neither, meaning any ID outside
		// 1200 to 1207 that was never set locally, throws IllegalArgumentException.
		Property property = findProperty(propertyId);
		if (property == null)
			property = DEFAULT.findProperty(propertyId);
		if (property == null)
			throw new IllegalArgumentException("Wrong property.");
		// The assert runs only with assertions enabled; without them, a property of the wrong type
		// fails at the cast with ClassCastException.
		assert(property instanceof BooleanProperty);
		return ((BooleanProperty)property).getValue();
	}

	protected int getIntProperty(int propertyId)
	{
		Property property = findProperty(propertyId);
		if (property == null)
			property = DEFAULT.findProperty(propertyId);
		if (property == null)
			throw new IllegalArgumentException("Wrong property.");
		assert(property instanceof IntProperty);
		return ((IntProperty)property).getValue();
	}

}
