/*
 * Wraps an arbitrary Serializable payload as a Property, storing the reference it is given.
 */
package com.fenlerel.office.word.documentModel.properties;

import java.io.Serializable;

public class SimpleUnknownSerializableProperty extends Property
{
	private static final long serialVersionUID = -6952839416810768968L;
	Serializable _data;
	
	public SimpleUnknownSerializableProperty(Serializable data)
	{
		_data = data;
	}
	
	@Override
	public boolean isEqualTo(Property property)
	{
		// Always false, even against itself or an identical payload, so two such properties never
		// count as equal.
		return false;
	}
	
	public Serializable getData()
	{
		return _data;
	}

	/** Same as getData. */
	public Serializable getValueObject()
	{
		return getData();
	}
}
