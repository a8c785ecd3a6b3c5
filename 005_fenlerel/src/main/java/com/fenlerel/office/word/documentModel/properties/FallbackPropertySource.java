/*
 * Answers each lookup from the primary source and asks the secondary only when the primary has no
 * value set.
 */
package com.fenlerel.office.word.documentModel.properties;

public class FallbackPropertySource extends PropertySource
{
	PropertySource primary;
	PropertySource secondary;

	public FallbackPropertySource(PropertySource primary, PropertySource secondary)
	{
		this.primary = primary;
		this.secondary = secondary;
		// With a null primary, the secondary serves as both sources.
		if(this.primary == null)
			this.primary = secondary;
	}

	@Override
	public Property getRawProperty(int propertyId)
	{
		Property p = primary.getPropertyIfSet(propertyId);
		return p == null && secondary != null ? secondary.getPropertyIfSet(propertyId) : p;
	}
}
