package com.fenlerel.office.util;

/**
 * A boolean that a method can set for its caller.
 */
public class MutableBoolean {
	public boolean _value;

	public MutableBoolean() {
	}

	public MutableBoolean(boolean value) {
		_value = value;
	}
}
