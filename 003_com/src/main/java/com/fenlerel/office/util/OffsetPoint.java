package com.fenlerel.office.util;

/**
 * A mutable x, y pair, for a method's position result (a page origin, a graphic's place).
 */
public class OffsetPoint {
	public int _x;
	public int _y;

	public OffsetPoint() {
	}
}
