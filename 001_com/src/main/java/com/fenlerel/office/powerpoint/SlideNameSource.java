package com.fenlerel.office.powerpoint;

import android.content.Context;

import com.fenlerel.office.AppResources;

import org.apache.poi.hslf.cache.j;
import org.apache.poi.hslf.model.ag;

public class SlideNameSource implements SlideSource
{
    private j _slideShow;
    private String slideNameFormat;

    public SlideNameSource(j slideShow, Context context)
    {
        _slideShow = slideShow;
        slideNameFormat = context.getString(AppResources.StringIds.slide_name);
    }

    @Override
    public int getSlideCount()
    {
        return _slideShow.arc().length;
    }

    /**
     * Reads arc() afresh on every call, so the count follows the slide show.
     */
    @Override
    public ag getSlide(int slideIndex)
    {
        return _slideShow.arc()[slideIndex];
    }

    @Override
    public String getSlideName(int slideIndex)
    {
        // Names are 1-based: index 0 becomes 1. The format string must take one integer argument.
        return String.format(slideNameFormat, Integer.valueOf(1 + slideIndex));
    }
}
