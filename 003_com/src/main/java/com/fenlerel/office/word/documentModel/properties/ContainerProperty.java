/*
 * Wraps a whole property container as one property value, so one set of properties can be nested
 * inside another. Equality delegates to the wrapped container's equals.
 */
package com.fenlerel.office.word.documentModel.properties;

public class ContainerProperty extends Property 
{
	private static final long serialVersionUID = 322968024329798358L;
	
	protected ElementProperties _properties;
	
	public ContainerProperty(ElementProperties props) {
		_properties = props;
	}
	
	@Override
	public boolean isEqualTo(Property prop)
	{
		if (!(prop instanceof ContainerProperty))
			return false;
		
		// For example, two wrappers around EmptyProperties are equal, because
		// EmptyProperties.equals accepts any EmptyProperties.
		return _properties.equals(((ContainerProperty)prop)._properties);
	}
	
	public ElementProperties getProperties() {
		return _properties;
	}
	
	@Override
	public String toString() {
		return "[" + _properties.toString() + "]";
	}

}
