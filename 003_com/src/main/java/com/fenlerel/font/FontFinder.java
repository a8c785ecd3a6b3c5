/*
 * Maps a codepoint and style to a font file path and caches each answer per key in a softly held
 * SparseArray. getInstance picks SystemFontFinder, or FallbackFontFamily if that constructor
 * throws. Subclasses supply mapKey and findFont, and can check coverage with supportsChar through
 * the shared CMapCache.
 */
package com.fenlerel.font;

import android.util.SparseArray;

import com.google.typography.font.sfntly.table.core.CMap;

import java.lang.ref.SoftReference;

public abstract class FontFinder {
    private static FontFinder instance;

    /**
     * The cache is held softly so the garbage collector may drop it under memory pressure, and
     * getCache then starts a new empty cache.
     */
    private SoftReference<SparseArray<String>> cache;

    protected abstract int mapKey(int codepoint, int style);

    protected abstract String findFont(int codepoint, int style);

    protected FontFinder() {
    }

    protected static boolean supportsChar(int codepoint, String font) {
        CMap cmap = (CMap) CMapCache.getInstance().get(font);
        // Glyph id 0 is the missing-glyph entry, so only a positive id counts as support. A font
        // whose map failed to load supports nothing.
        return cmap != null && 0 < cmap.glyphId(codepoint);
    }

    public static FontFinder getInstance() {
        if (instance == null) {
            try {
                instance = new SystemFontFinder();
            }
            catch (Exception e) {
                e.printStackTrace();
                instance = new FallbackFontFamily();
            }
        }
        return instance;
    }

    private SparseArray<String> getCache() {
        SparseArray<String> cache = null;
        if (this.cache != null) {
            cache = this.cache.get();
            if (cache != null) {
                return cache;
            }
        }
        cache = new SparseArray<String>(128);
        this.cache = new SoftReference<SparseArray<String>>(cache);
        return cache;
    }

    public String getFont(int codepoint, int style) {
        SparseArray<String> cache = getCache();
        int key = mapKey(codepoint, style);
        String font = cache.get(key);
        if (font != null) {
            // An empty string marks a key for which no font was found.
            if (font == "") {
                font = null;
            }
        }
        else {
            font = findFont(codepoint, style);
            // Misses are cached too, so a codepoint that no font covers is searched only once per
            // cache lifetime.
            cache.put(key, font == null ? "" : font);
        }
        return font;
    }

}
