package com.fenlerel.util;

/**
 * Searches in character sequences.
 */
public class TextSearch {
	/**
	 * The index of the first character of text, at or after fromIndex, that is one of chars; -1
	 * when there is none. For example "name*=" with "*=" gives 4.
	 */
	public static int indexOf(CharSequence text, String chars, int fromIndex) {
		for (int i = Math.max(fromIndex, 0); i < text.length(); i++) {
			if (chars.indexOf(text.charAt(i)) >= 0)
				return i;
		}
		return -1;
	}
}
