package com.fenlerel.util;

/**
 * Searches in character sequences.
 */
public class TextSearch {
	/**
	 * The index of the first occurrence of pattern in text at or after fromIndex, or -1.
	 */
	public static int indexOf(CharSequence text, String pattern, int fromIndex) {
		int last = text.length() - pattern.length();
		for (int i = Math.max(fromIndex, 0); i <= last; i++) {
			int j = 0;
			while (j < pattern.length() && text.charAt(i + j) == pattern.charAt(j))
				j++;
			if (j == pattern.length())
				return i;
		}
		return -1;
	}
}
