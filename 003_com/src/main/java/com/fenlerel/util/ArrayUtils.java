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
	 * Looks for value in the sorted range [from, to) of array. Returns the first index whose value
	 * is not less than value, or to if there is none.
	 */
	public static int binarySearch(int[] array, int value, int from, int to) {
		int lo = from, hi = to;
		while (lo < hi) {
			int mid = (lo + hi) >>> 1;
			if (array[mid] < value) {
				lo = mid + 1;
			} else {
				hi = mid;
			}
		}
		return lo;
	}

	/**
	 * Whether array holds value.
	 */
	public static boolean contains(int[] array, int value) {
		for (int v : array) {
			if (v == value) {
				return true;
			}
		}
		return false;
	}
}
