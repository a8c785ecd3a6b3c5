/*
 * Reads typed property values from a subclass's raw lookup. getRawProperty supplies whatever is
 * stored, and getPropertyIfSet turns a NullProperty marker into null. The typed getters cast the
 * result, or return the caller's default when nothing is set. The remaining methods are aliases
 * that delegate to these.
 */
package com.fenlerel.office.word.documentModel.properties;

public abstract class PropertySource
{
	public final Property getPropertyIfSet(int propertyId)
	{
		Property value = getRawProperty(propertyId);
		// A NullProperty counts as unset, so it reaches callers as null and never as a value.
		return value instanceof NullProperty ? null : value;
	}

	public abstract Property getRawProperty(int propertyId);

	public final int getIntProperty(int propertyId, int defaultValue)
	{
		Property p = getPropertyIfSet(propertyId);
		// The stored property must be an IntProperty; any other type throws ClassCastException
		// here.
		return p != null ? ((IntProperty)p).getValue() : defaultValue;
	}

	public final boolean getBooleanProperty(int propertyId, boolean defaultValue)
	{
		Property p = getPropertyIfSet(propertyId);
		return p != null ? ((BooleanProperty)p).getValue() : defaultValue;
	}

	public final String getStringProperty(int propertyId, String defaultValue)
	{
		Property p = getPropertyIfSet(propertyId);
		if(p != null)
		{
			String value = ((StringProperty)p).getValue();
			assert value != null;
			// With assertions disabled, a StringProperty holding null falls back to the default
			// instead of returning null.
			if(value != null)
				return value;
		}
		return defaultValue;
	}

	public Property getProperty(int propertyId)
	{
		return getPropertyIfSet(propertyId);
	}

	// The lookups under the other names the callers use for them.
	public Property findProperty(int propertyId)
	{
		return getProperty(propertyId);
	}

	public Property get(int propertyId)
	{
		return getProperty(propertyId);
	}

	public final int getIntValue(int propertyId, int defaultValue)
	{
		return getIntProperty(propertyId, defaultValue);
	}

	public final int getInt(int propertyId, int defaultValue)
	{
		return getIntProperty(propertyId, defaultValue);
	}

	public final boolean getBooleanValue(int propertyId, boolean defaultValue)
	{
		return getBooleanProperty(propertyId, defaultValue);
	}

	public final boolean getBoolean(int propertyId, boolean defaultValue)
	{
		return getBooleanProperty(propertyId, defaultValue);
	}

	public final String getStringValue(int propertyId, String defaultValue)
	{
		return getStringProperty(propertyId, defaultValue);
	}

	public final String getString(int propertyId, String defaultValue)
	{
		return getStringProperty(propertyId, defaultValue);
	}
}
