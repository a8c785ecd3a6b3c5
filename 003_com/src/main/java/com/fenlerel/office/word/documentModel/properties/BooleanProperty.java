/*
 * Boolean property with two shared instances. fromBoolean and valueOf return one of those two
 * instead of allocating a new object. Equality compares the wrapped value, so a separately
 * constructed instance still equals the matching shared one.
 */
package com.fenlerel.office.word.documentModel.properties;

public class BooleanProperty extends Property
{

	private static final long serialVersionUID = 7179831456054071119L;
	
	public final static BooleanProperty trueValue = new BooleanProperty(true);
	public final static BooleanProperty falseValue = new BooleanProperty(false);
	/**
	 * Aliases for the same two objects, not further instances.
	 */
	public final static BooleanProperty TRUE = trueValue, FALSE = falseValue;
	
	boolean _value;
	
	protected BooleanProperty(boolean value)
	{
		_value = value;
	}
	
	public static BooleanProperty fromBoolean(boolean value) {
		return value ? trueValue : falseValue;
	}
	
	@Override
	public boolean isEqualTo(Property prop)
	{
		if (!(prop instanceof BooleanProperty))
			return false;
		
		BooleanProperty boolProp = (BooleanProperty)prop;
		
		// Compares values, not identity.
		return _value == boolProp._value; 
	}
	
	public boolean getValue() {
		return _value;
	}
	
	@Override
	public String toString() 
	{
		// Prints "TRUE" or "FALSE".
		return getValue() ? "TRUE" : "FALSE";
	}

	public static BooleanProperty valueOf(boolean value) {
		return fromBoolean(value);
	}

	public boolean getBooleanValue() {
		return _value;
	}

	public boolean booleanValue() {
		return _value;
	}
}
