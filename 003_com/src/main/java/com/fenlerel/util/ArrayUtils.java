package com.fenlerel.util;

/**
 * Array helpers.
 */
public class ArrayUtils {
	/**
	 * Reverses the order of the elements in place.
	 */
	public static void reverse(Object[] array) {
		for (int i = 0, j = array.length - 1; i < j; i++, j--) {
			Object tmp = array[i];
			array[i] = array[j];
			array[j] = tmp;
		}
	}
}
