/*
 * Supplies hint texts, asset streams, a font loader and a font-availability flag to slide code
 * through the SlideResourceProvider interface. A single shared instance is created by init and
 * read back by getInstance, which returns null until init has run. The font loader and the
 * availability flag are static, so they are built lazily on first use with the context of
 * whichever instance asks first, and every later caller reuses them.
 */
package com.fenlerel.office.powerpoint;

import android.content.Context;
import android.graphics.Typeface;

import com.fenlerel.mfconverter.MfFontLoader;
import com.fenlerel.mfconverter.font.FontLoader;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.fonts.FontUtils;

import java.io.IOException;
import java.io.InputStream;

public class PowerPointResources implements SlideResourceProvider {

    private static MfFontLoader fontLoader = null;
    private Context context;
    private static PowerPointResources instance = null;
    private static Boolean fontsAvailable = null;

    /**
     * Only the first call creates the instance, so the first context passed stays in use and later
     * calls change nothing.
     */
    public static void init(Context cx) {
        if (null == instance)
            instance = new PowerPointResources(cx);
    }

    public PowerPointResources(Context cx) {
        context = cx;
    }

    @Override
    public Typeface getTypeface() {
        // Asks the shared font loader for its face with a null name and style 0.
        return getFontResolver().getTypeface(null, 0);
    }

    @Override
    public CharSequence getSlideText(int placeholderId) {
        CharSequence retVal = null;
        // Ids 0 and 6 get the title hint, 5 gets the subtitle hint, and every other id, negatives
        // included, falls through to the body hint.
        switch (placeholderId) {
            case 0:
            case 6:
                // Title
                retVal = context.getText(AppResources.StringIds.pp_edit_title_hint);
                break;
            case 5:
                // Subtitle
                retVal = context.getText(AppResources.StringIds.pp_edit_subtitle_hint);
                break;
            default:
                // Body
                retVal = context.getText(AppResources.StringIds.pp_edit_body_hint);
                break;
        }
        return retVal;
    }

    @Override
    public FontLoader getFontResolver() {
        if (null == fontLoader)
            fontLoader = new MfFontLoader(context);
        return fontLoader;
    }

    public static PowerPointResources getInstance() {
        return instance;
    }

    @Override
    public InputStream openResource(String relPath) throws IOException {
        return context.getAssets().open(relPath);
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public boolean isReady() {
        // Null means not yet checked; the first call computes the result and every later call
        // returns the cached value without checking again.
        if (null == fontsAvailable)
            fontsAvailable = FontUtils.areFontsAvailable(context);
        return fontsAvailable.booleanValue();
    }
}
