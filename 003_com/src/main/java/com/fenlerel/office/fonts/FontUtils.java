package com.fenlerel.office.fonts;

import android.content.Context;

/**
 * The premium font pack as an add-on.
 */
public class FontUtils {
    /**
     * Opens the font pack's page when the pack is not installed yet. Returns true when it did, so
     * that the caller shows that the pack is being fetched.
     */
    public static boolean requestFonts(Context context) {
        if (FontManager.isInstalled(context))
            return false;
        FontManager.openFontPackagePage(context, "premium_addons");
        return true;
    }
}
