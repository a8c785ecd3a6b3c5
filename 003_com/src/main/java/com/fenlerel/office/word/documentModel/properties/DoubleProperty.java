/*
 * Double value. fromDouble returns the shared zero for 0 and a new instance otherwise. Equality
 * uses ==, so NaN never equals itself and 0.0 equals -0.0.
 */
package com.fenlerel.office.word.documentModel.properties;

public class DoubleProperty extends Property
{
	private static final long serialVersionUID = 7939647133979527958L;
	
	public static final DoubleProperty zero = new DoubleProperty(0); 

	private double _value;
	
	public DoubleProperty(double value)
	{
		_value = value;
	}
	
	public static DoubleProperty fromDouble(double val) {
		// -0.0 == 0 is true, so -0.0 also maps to the shared zero.
		return val == 0 ? zero : new DoubleProperty(val);
	}
	
	@Override
	public boolean isEqualTo(Property prop)
	{
		if (!(prop instanceof DoubleProperty))
			return false;
		
		return _value == ((DoubleProperty)prop)._value;
	}

	public final double getValue() {
		return _value;
	}
	
	@Override
	public String toString() {
		// For example, "D(1.5)".
		return "D(" + _value + ")";
	}
}
