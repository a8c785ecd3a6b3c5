/*
 * Wraps a whole property set so it can be stored as one property value, for example under id 606
 * in DocumentProperties.
 */
package com.fenlerel.office.word.documentModel.properties;

public class ContainerProperty extends Property
{
	private static final long serialVersionUID = 322968024329798358L;

	protected ElementProperties _properties;

	public ContainerProperty(ElementProperties properties)
	{
		this._properties = properties;
	}

	public ElementProperties getProperties()
	{
		return _properties;
	}

	@Override
	public boolean isEqualTo(Property property)
	{
		if (!(property instanceof ContainerProperty)) 
			return false;
		// Equality follows the wrapped set's own equals method.
		return _properties.equals(((ContainerProperty) property)._properties);
	}

	@Override
	public String toString()
	{
		return "[" + _properties.toString() + "]";
	}
}
