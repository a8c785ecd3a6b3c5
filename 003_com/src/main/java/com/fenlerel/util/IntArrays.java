package com.fenlerel.util;

/**
 * Operations on int arrays.
 */
public class IntArrays {
	/**
	 * Reverses the first count elements of values in place; the rest stay as they are. For
	 * example [1, 2, 3, 4] with count 3 becomes [3, 2, 1, 4].
	 */
	public static void reverse(int[] values, int count) {
		for (int i = 0, j = count - 1; i < j; i++, j--) {
			int t = values[i];
			values[i] = values[j];
			values[j] = t;
		}
	}
}
