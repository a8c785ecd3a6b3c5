/*
 * Keeps at most one path per slot: NORMAL 0, BOLD 1, ITALIC 2 and BOLD_ITALIC 3. For a requested
 * style it returns the nearest filled slot.
 */
package com.fenlerel.font;

import android.graphics.Typeface;

import java.io.IOException;

/**
 * Font files of one family, indexed by their style flags.
 */
public class FontFamily {
    public FontFamily() {
        fontPaths = new String[4];
    }

    public void addFontPath(String path) {
        try {
            int style = FontUtils.getStyleFlags(path);
            // Only the first path for a style is kept, and later files with the same flags are
            // ignored.
            if (fontPaths[style] == null) {
                fontPaths[style] = path;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * style must be 0 to 3. The lookup tries the exact slot, then the same weight with italic
     * toggled, then the first filled slot. For example, a missing BOLD_ITALIC (3) falls back to
     * BOLD (1).
     */
    public String getPath(int style) {
        String actualPath = fontPaths[style];
        if (actualPath == null) {
            actualPath = fontPaths[style ^ Typeface.ITALIC];
        }
        if (actualPath == null) {
            actualPath = getFirstPath();
        }
        return actualPath;
    }

    public boolean isEmpty() {
        return getFirstPath() == null;
    }

    public String getFirstPath() {
        String firstPath = null;
        for (int i = 0; i < fontPaths.length; ++i) {
            if (fontPaths[i] != null) {
                firstPath = fontPaths[i];
                break;
            }
        }
        return firstPath;
    }

    private String[] fontPaths;
}
