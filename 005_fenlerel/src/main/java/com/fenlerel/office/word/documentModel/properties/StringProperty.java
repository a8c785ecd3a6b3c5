/*
 * Property holding one String, possibly null, with null-aware value equality.
 */
package com.fenlerel.office.word.documentModel.properties;

public class StringProperty extends Property
{
	private static final long serialVersionUID = 605038096190227392L;
	private String _value;

	public StringProperty(String value)
	{
		_value = value;
	}

	public String getValue()
	{
		return _value;
	}

	@Override
	public boolean isEqualTo(Property property)
	{
		// Two null values are equal, and one null against a non-null value is not; otherwise the
		// result is compareTo == 0, e.g. "a" against "a" is true and "a" against "A" is false.
		if (property == null || !(property instanceof StringProperty))
			return false;
		boolean retVal = false;
		if (_value == null)
			retVal = (((StringProperty)property)._value == null);
		else if (((StringProperty)property)._value != null)
		{
			int cmp = _value.compareTo(((StringProperty)property)._value);
			retVal = cmp == 0;
		}
		return retVal;
	}
	
	@Override
	public String toString()
	{
		return "S(" + _value + ")";
	}
}
