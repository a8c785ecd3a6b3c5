package com.fenlerel.office.word.documentModel.properties;

/**
 * The ElementProperties implementation with exactly one property.
 */
public class SingleElementProperties extends ElementProperties
{
	private static final long serialVersionUID = 8513339656266782441L;
	/**
	 * Holds exactly one name/value pair. The value is not checked for null.
	 */
	int _propertyName;
	Property _value;
	public SingleElementProperties(int propertyName, Property value)
	{
		_propertyName = propertyName;
		_value = value;
	}
	/**
	 * If current object contains some property with such name, then it will be
	 * returned, else - null.
	 * @param propertyName
	 * @return      Raw Property value
	 */
	@Override
	public Property getRawProperty(int propertyName)
	{
		// Any other name returns null, the same result as an absent property.
		return propertyName == _propertyName ? _value : null;
	}
	/* (non-Javadoc)
	 * @see com.fenlerel.office.word.documentModel.properties.ElementProperties#copyTo(com.fenlerel.office.word.documentModel.properties.HashMapElementProperties)
	 */
	@Override
	public void copyTo(HashMapElementProperties p)
	{
		p.putProperty(_propertyName, _value);
	}

	/* (non-Javadoc)
	 * @see com.fenlerel.office.word.documentModel.properties.ElementProperties#isEmpty()
	 */
	@Override
	public boolean isEmpty()
	{
		// Always non-empty, even when the stored value is null.
		return false;
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		int key = _propertyName;
		Property val = _value;
		String name = PropertyNames.nameOf(key); 
		if (name != null)
			sb.append(name);
		else
			sb.append(key);
		sb.append("=");
		// A null value throws NullPointerException here. Names that PropertyNames does not know
		// print as the numeric key.
		sb.append(val.toString());
		sb.append("\n");
		return sb.toString();
	}
};
