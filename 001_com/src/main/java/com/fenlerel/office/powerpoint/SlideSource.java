package com.fenlerel.office.powerpoint;

import org.apache.poi.hslf.model.ag;

/**
 * In both implementations here, indices run from 0 to getSlideCount() - 1.
 */
public interface SlideSource
{
    int getSlideCount();

    ag getSlide(int slideIndex);

    String getSlideName(int slideIndex);
}
