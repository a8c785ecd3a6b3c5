/*
 * Lists a presentation's slides by index, with a title for each.
 */
package com.fenlerel.office.powerpoint;

import org.apache.poi.hslf.b.af;

public interface SlideShowInfo
{
    int getSlideCount();

    af getSlide(int slideIndex);

    String getSlideTitle(int slideIndex);
}
