package com.fenlerel.office.word.documentModel.properties;

public abstract class PropertySource
{
	/**
	 * A NullProperty is reported as null, the same as an absent property, so callers take their
	 * default.
	 */
	public final Property getPropertyIfSet(int propertyId)
	{
		Property value = getRawProperty(propertyId);
		return value instanceof NullProperty ? null : value;
	}

	public abstract Property getRawProperty(int propertyId);

	public final int getIntProperty(int propertyId, int defaultValue)
	{
		Property p = getPropertyIfSet(propertyId);
		// A stored property of another class throws ClassCastException. No conversion is
		// attempted.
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
			// When assertions are disabled, a null string yields defaultValue.
			if(value != null)
				return value;
		}
		return defaultValue;
	}

	public Property getProperty(int propertyId)
	{
		return getPropertyIfSet(propertyId);
	}
}
