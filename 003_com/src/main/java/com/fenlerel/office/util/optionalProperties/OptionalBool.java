package com.fenlerel.office.util.optionalProperties;

/**
 * A flag that a style may leave unset, so that the inherited value applies.
 */
public enum OptionalBool {
	UNSET, FALSE, TRUE;

	public static OptionalBool valueOf(boolean value) {
		return value ? TRUE : FALSE;
	}
}
