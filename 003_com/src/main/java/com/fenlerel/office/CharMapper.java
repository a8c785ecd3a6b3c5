package com.fenlerel.office;

/**
 * Maps the characters of symbol fonts. Symbol fonts keep their glyphs at 0xF020..0xF0FF; text
 * written in them is stored either there or in the Latin-1 range.
 */
public class CharMapper {
	/** Unicode of the Symbol font's characters 0x20..0xFF (0 where there is no match). */
	private static final char[] SYMBOL = new char[256];
	/** Unicode of the Wingdings characters used as bullets. */
	private static final char[][] WINGDINGS = {
		{ 0x6C, 0x25CF }, { 0x6E, 0x25A0 }, { 0x71, 0x274F }, { 0x75, 0x25C6 }, { 0x76, 0x2756 },
		{ 0x77, 0x2B25 }, { 0xA7, 0x25AA }, { 0xA8, 0x25FB }, { 0xD8, 0x27A2 }, { 0xE0, 0x2192 },
		{ 0xE8, 0x2794 }, { 0xF0, 0x21E8 }, { 0xFC, 0x2713 }, { 0xFB, 0x2717 }, { 0x9F, 0x2022 },
	};

	static {
		String greekUpper = "\u0391\u0392\u03A7\u0394\u0395\u03A6\u0393\u0397\u0399\u03D1\u039A\u039B\u039C\u039D\u039F\u03A0\u0398\u03A1\u03A3\u03A4\u03A5\u03C2\u03A9\u039E\u03A8\u0396";
		String greekLower = "\u03B1\u03B2\u03C7\u03B4\u03B5\u03C6\u03B3\u03B7\u03B9\u03D5\u03BA\u03BB\u03BC\u03BD\u03BF\u03C0\u03B8\u03C1\u03C3\u03C4\u03C5\u03D6\u03C9\u03BE\u03C8\u03B6";
		for (int i = 0; i < 26; i++) {
			SYMBOL['A' + i] = greekUpper.charAt(i);
			SYMBOL['a' + i] = greekLower.charAt(i);
		}
		for (char c = ' '; c <= '@'; c++) {
			SYMBOL[c] = c;
		}
		SYMBOL[0x22] = 0x2200;
		SYMBOL[0x24] = 0x2203;
		SYMBOL[0x27] = 0x220D;
		SYMBOL[0x2A] = 0x2217;
		SYMBOL[0x2D] = 0x2212;
		SYMBOL[0x40] = 0x2245;
		SYMBOL[0xA5] = 0x221E;
		SYMBOL[0xA7] = 0x2663;
		SYMBOL[0xA8] = 0x2666;
		SYMBOL[0xA9] = 0x2665;
		SYMBOL[0xAA] = 0x2660;
		SYMBOL[0xAB] = 0x2194;
		SYMBOL[0xAC] = 0x2190;
		SYMBOL[0xAD] = 0x2191;
		SYMBOL[0xAE] = 0x2192;
		SYMBOL[0xAF] = 0x2193;
		SYMBOL[0xB0] = 0x00B0;
		SYMBOL[0xB1] = 0x00B1;
		SYMBOL[0xB4] = 0x00D7;
		SYMBOL[0xB7] = 0x2022;
		SYMBOL[0xB8] = 0x00F7;
		SYMBOL[0xB9] = 0x2260;
		SYMBOL[0xBA] = 0x2261;
		SYMBOL[0xBB] = 0x2248;
		SYMBOL[0xBC] = 0x2026;
		SYMBOL[0xD6] = 0x221A;
		SYMBOL[0xD7] = 0x22C5;
		SYMBOL[0xE0] = 0x25CA;
	}

	/**
	 * The character as a symbol font holds it: Latin-1 characters move to 0xF020..0xF0FF.
	 */
	public static char toFontChar(char c) {
		if (c >= 0x20 && c <= 0xFF) {
			return (char) (c + 0xF000);
		}
		return c;
	}

	/**
	 * A character of a symbol font range written in a normal font: it moves back to Latin-1.
	 */
	public static char toFallbackChar(char c) {
		if (c >= 0xF020 && c <= 0xF0FF) {
			return (char) (c - 0xF000);
		}
		return c;
	}

	/**
	 * The Unicode character that looks like the symbol font character c (0xF020..0xF0FF) of the
	 * named font, or c when the font or the character is not known.
	 */
	public static char mapForFont(char c, String font) {
		if (c < 0xF020 || c > 0xF0FF || font == null) {
			return c;
		}
		int code = c - 0xF000;
		String name = font.toLowerCase();
		if (name.startsWith("symbol")) {
			return SYMBOL[code] != 0 ? SYMBOL[code] : c;
		}
		if (name.startsWith("wingdings")) {
			for (char[] pair : WINGDINGS) {
				if (pair[0] == code) {
					return pair[1];
				}
			}
		}
		return c;
	}

	/**
	 * Text written in the named symbol font with each character mapped as mapForFont maps it.
	 */
	public static String mapText(String text, String font) {
		StringBuilder mapped = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			mapped.append(mapForFont(toFontChar(toFallbackChar(text.charAt(i))), font));
		}
		return mapped.toString();
	}

	/**
	 * The Unicode character of a Symbol font character.
	 */
	public static char fromSymbolFont(char c) {
		char mapped = mapForFont(toFontChar(toFallbackChar(c)), "Symbol");
		return mapped >= 0xF000 && mapped <= 0xF0FF ? c : mapped;
	}
}
