/*
 * Supplies what slide rendering needs from its host: readiness, a typeface, a font loader, the
 * Android context, resource streams by path and per-slide text.
 */
package com.fenlerel.office.powerpoint;

import android.content.Context;
import android.graphics.Typeface;

import com.fenlerel.mfconverter.fonts.FontLoader;

import java.io.IOException;
import java.io.InputStream;

public interface SlideResourceProvider
{
    boolean isReady();

    Typeface getTypeface();

    FontLoader getFontResolver();

    Context getContext();

    InputStream openResource(String path) throws IOException;

    CharSequence getSlideText(int slideIndex);
}
