package com.fenlerel.office.util;

/**
 * A mutable int, for counters shared between objects and for a method's second result.
 */
public class IntRef {
	public int _value;

	public IntRef() {
	}

	public IntRef(int value) {
		_value = value;
	}
}
