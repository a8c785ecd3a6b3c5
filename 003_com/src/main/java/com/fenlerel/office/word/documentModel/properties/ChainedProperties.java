/*
 * Looks up a property in a primary source and, when it returns null, in a secondary one; a null
 * primary is replaced by the secondary at construction, so a single non-null source is enough.
 */
package com.fenlerel.office.word.documentModel.properties;

public class ChainedProperties extends PropertySource
{
	PropertySource primary;
	PropertySource secondary;
	
	public ChainedProperties(PropertySource primary, PropertySource secondary)
	{
		this.primary = primary;
		this.secondary = secondary;
		if(this.primary == null)
			this.primary = secondary;
	}
	
	@Override
	public Property getRawProperty(int name)
	{
		Property property = primary.getProperty(name);
		if(property == null && secondary != null)
			property = secondary.getProperty(name);
		return property;
	}
}
