package com.fenlerel.office.util;

/**
 * A boolean that a method can set for its caller.
 */
public class BooleanHolder {
	public boolean _value;
}
