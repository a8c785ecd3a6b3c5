/*
 * Boolean property value; valueOf hands out the two shared TRUE and FALSE instances instead of
 * building new objects.
 */
package com.fenlerel.office.word.documentModel.properties;

public class BooleanProperty extends Property
{
	private static final long serialVersionUID = 7179831456054071119L;
	
	protected BooleanProperty(boolean value)
	{
		this._value = value;
	}

	public static final BooleanProperty TRUE = new BooleanProperty(true);
	
	public static final BooleanProperty FALSE = new BooleanProperty(false);
	
	boolean _value;
	
	public static BooleanProperty valueOf(boolean value)
	{
		return value ? TRUE : FALSE;
	}
	
	public boolean getValue()
	{
		return _value;
	}
	
    @Override
    public boolean isEqualTo(Property property)
    {
    	// Equality is by value, so an instance built through a subclass still matches TRUE or
    	// FALSE when its value is the same.
    	return property instanceof BooleanProperty && this._value == ((BooleanProperty) property)._value;
    }
    
	@Override
	public String toString()
	{
		return getValue() ? "TRUE" : "FALSE";
	}
}
