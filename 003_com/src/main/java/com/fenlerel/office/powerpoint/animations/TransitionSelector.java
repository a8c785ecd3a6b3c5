/*
 * Picks a pseudo-random transition type and variant from a fixed table, using the uptime clock as
 * its source.
 */
package com.fenlerel.office.powerpoint.animations;

import android.os.SystemClock;

public class TransitionSelector
{
	public static class Transition {
		public int _type;
		public byte variant;
	}

	// each row: transition type followed by its possible variants
	private static final int TRANSITIONS[][] = {
		{2, 1, 0},
		{3, 0, 1},
		{27, 0},
		{21, 0, 1},
		{4, 0, 1, 2, 3, 0, 4, 5, 6, 7},
		{0, 0, 1},
		{17, 0},
		{5, 0},
		{23, 0},
		{6, 0},
		{22, 0},
		{18, 0},
		{7, 0, 1, 2, 3, 4, 5, 6, 7},
		{20, 0, 1, 2, 3},
		{8, 0, 1},
		{13, 0, 1, 2, 3},
		{9, 6, 4, 7, 5},
		{19, 0},
		{26, 1, 2, 3, 4, 8},
		{10, 0, 1, 2, 3},
		{11, 0, 1}
	};

	private Transition current = new Transition();

	public Transition pickTransition()
	{
		// Column 0 holds the type, so the variant index runs from 1 to length-1. For example, row
		// {2, 1, 0} yields index 1 or 2.
		int index = (int)(SystemClock.uptimeMillis() % TRANSITIONS.length);
		int countExSubtype = TRANSITIONS[index].length;
		int subtypeIndex = (int)(SystemClock.uptimeMillis() % (countExSubtype-1)) + 1;

		current._type = TRANSITIONS[index][0];
		current.variant = (byte)TRANSITIONS[index][subtypeIndex];
		// The same Transition object is returned on every call, so a later pick overwrites an
		// earlier one.
		return current;
	}
}
