/*
 * Double-valued property; valueOf reuses the shared ZERO instance for zero.
 */
package com.fenlerel.office.word.documentModel.properties;

public class DoubleProperty extends Property {
	public final double getValue() {
		return _value;
	}

	@Override
	public boolean isEqualTo(Property other) {
		// Values are compared with ==, so NaN never equals NaN and 0.0 equals -0.0.
		return other instanceof DoubleProperty && _value == ((DoubleProperty)other)._value;
	}

	public DoubleProperty(double value) {
		_value = value;
	}

	private double _value;
	
	public static final DoubleProperty ZERO = new DoubleProperty(0);
	
	public static DoubleProperty valueOf(double value)
	{
		// -0.0 == 0 is true, so valueOf(-0.0) returns ZERO, which holds positive zero.
		return value == 0 ? ZERO : new DoubleProperty(value);
	}
	
	private static final long serialVersionUID = 7939647133979527958L;

	@Override
	public String toString()
	{
		return "D(" + _value + ")";
	}
}
