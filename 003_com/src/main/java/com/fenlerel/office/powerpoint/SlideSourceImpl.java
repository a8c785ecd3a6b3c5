/*
 * Serves slides by indexing the array that SF() of the wrapped slide show returns, and builds
 * titles by filling a string resource with the one-based slide number.
 */
package com.fenlerel.office.powerpoint;

import android.content.Context;

import com.fenlerel.office.AppResources;

import org.apache.poi.hslf.b.af;
import org.apache.poi.hslf.c.d;

public class SlideSourceImpl implements SlideShowInfo
{
    private d _slideShow;
    private String slideNameFormat;

    public SlideSourceImpl(d slideShow, Context context)
    {
        _slideShow = slideShow;
        // Loaded once from the context; getSlideTitle only fills it in.
        slideNameFormat = context.getString(AppResources.StringIds.slide_name);
    }

    @Override
    public int getSlideCount()
    {
        return _slideShow.SF().length;
    }

    /**
     * Reads SF() afresh on every call, so the count follows the slide show.
     */
    @Override
    public af getSlide(int slideIndex)
    {
        // An index outside 0 to getSlideCount() - 1 throws ArrayIndexOutOfBoundsException.
        return _slideShow.SF()[slideIndex];
    }

    @Override
    public String getSlideTitle(int slideIndex)
    {
        // Index 0 becomes slide number 1, and index 4 becomes 5.
        return String.format(slideNameFormat, Integer.valueOf(1 + slideIndex));
    }
}
