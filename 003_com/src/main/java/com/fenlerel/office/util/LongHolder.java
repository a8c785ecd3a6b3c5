package com.fenlerel.office.util;

/**
 * A long that a method can read and set for its caller.
 */
public class LongHolder {
	public long value;
}
