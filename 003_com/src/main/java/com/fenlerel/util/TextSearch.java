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

	/**
	 * True for ideographs, kana and hangul syllables: each stands as a word by itself, and a line
	 * may break before it although no space precedes it.
	 */
	public static boolean isCjkCharacter(char c) {
		Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
		return block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
				|| block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
				|| block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
				|| block == Character.UnicodeBlock.HIRAGANA
				|| block == Character.UnicodeBlock.KATAKANA
				|| block == Character.UnicodeBlock.HANGUL_SYLLABLES;
	}

	/**
	 * True for CJK punctuation and symbols and for full-width forms.
	 */
	public static boolean isCjkSymbol(char c) {
		Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
		return block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
				|| block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS;
	}

	/**
	 * The end of the word that starts at offset, for line breaking: the index of the first space,
	 * tab or line break at or after offset, or of the first ideograph after it, else the
	 * text length. A word of one ideograph ends one past it.
	 */
	public static int findWordEnd(CharSequence text, int offset) {
		int end = offset;
		while (end < text.length()) {
			char c = text.charAt(end);
			if (c == ' ' || c == '\t' || c == '\n')
				break;
			if (isCjkCharacter(c)) {
				if (end == offset)
					end++;
				break;
			}
			end++;
		}
		return end;
	}

	/**
	 * Start of the word holding offset: the offset itself when its character separates words,
	 * otherwise the first character after the nearest separator before it. The flag is not read.
	 */
	public static int findWordStart(CharSequence text, int offset, boolean unused) {
		if (offset >= text.length() || isWordSeparator(text.charAt(offset)))
			return offset;
		int start = offset;
		while (start > 0 && !isWordSeparator(text.charAt(start - 1)))
			start--;
		return start;
	}

	/**
	 * End of the word holding offset: the index of the first separator at or after offset (the
	 * offset itself when it is one), or the text length. The flag is not read.
	 */
	public static int findWordEnd(CharSequence text, int offset, boolean unused) {
		int end = offset;
		while (end < text.length() && !isWordSeparator(text.charAt(end)))
			end++;
		return end;
	}

	/**
	 * White space and punctuation end a word; an apostrophe does not.
	 */
	private static boolean isWordSeparator(char c) {
		if (Character.isWhitespace(c) || Character.isSpaceChar(c))
			return true;
		switch (Character.getType(c)) {
			case Character.CONNECTOR_PUNCTUATION:
			case Character.DASH_PUNCTUATION:
			case Character.START_PUNCTUATION:
			case Character.END_PUNCTUATION:
			case Character.INITIAL_QUOTE_PUNCTUATION:
			case Character.FINAL_QUOTE_PUNCTUATION:
			case Character.OTHER_PUNCTUATION:
			case Character.MATH_SYMBOL:
				return c != '\'' && c != '\u2019';
		}
		return false;
	}
}
