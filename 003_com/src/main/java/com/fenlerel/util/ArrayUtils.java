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

	/**
	 * Looks for value in the sorted range [from, to) of array. Returns its index, or
	 * -(insertion point) - 1 when it is not there.
	 */
	public static int binarySearch(int[] array, int value, int from, int to) {
		int lo = from, hi = to - 1;
		while (lo <= hi) {
			int mid = (lo + hi) >>> 1;
			int v = array[mid];
			if (v < value) {
				lo = mid + 1;
			} else if (v > value) {
				hi = mid - 1;
			} else {
				return mid;
			}
		}
		return -(lo + 1);
	}
}
