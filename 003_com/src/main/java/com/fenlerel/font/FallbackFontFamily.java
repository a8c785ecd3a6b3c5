/*
 * Finds a font for a character by scanning a fixed list of system font files and taking the first
 * one whose character map covers it.
 */
package com.fenlerel.font;

/**
 * Fallback FontFinder to be used if it was impossible to
 * create an instance of SystemFontFinder.
 */
class FallbackFontFamily extends FontFinder {
    private static final String[] fallbackFonts = new String[] {
        FontUtils.fontDirectory + "DroidSansArabic.ttf",
        FontUtils.fontDirectory + "DroidSansHebrew.ttf",
        FontUtils.fontDirectory + "DroidSansThai.ttf",
        FontUtils.fontDirectory + "MTLmr3m.ttf",
        FontUtils.fontDirectory + "MTLc3m.ttf",
        FontUtils.fontDirectory + "DroidSansJapanese.ttf",
        FontUtils.fontDirectory + "DroidSansFallback.ttf"
    };

    @Override
    protected int mapKey(int codepoint, int style) {
        return codepoint;
    }

    @Override
    protected String findFont(int key, int style) {
        for (int i = 0; i < fallbackFonts.length; ++i) {
            String font = fallbackFonts[i];
            if (supportsChar(key, font)) {
                return font;
            }
        }
        // Null means no listed file covers the codepoint.
        return null;
    }

}
