package com.fenlerel.office.util;

/**
 * String helpers.
 */
public class StringUtils {
	/**
	 * Escapes the LIKE wildcards % and _ and the escape character itself, so that the text matches
	 * literally in "LIKE ... ESCAPE 'escape'".
	 */
	public static String escapeLikePattern(String text, char escape) {
		StringBuilder b = new StringBuilder(text.length() + 8);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '%' || c == '_' || c == escape) {
				b.append(escape);
			}
			// A quote is doubled, since the pattern is placed inside a quoted literal
			if (c == '\'') {
				b.append('\'');
			}
			b.append(c);
		}
		return b.toString();
	}
}
