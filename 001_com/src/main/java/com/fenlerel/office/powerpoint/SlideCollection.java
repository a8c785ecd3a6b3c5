package com.fenlerel.office.powerpoint;

import java.util.LinkedList;
import java.util.List;

import org.apache.poi.hslf.cache.j;
import org.apache.poi.hslf.model.ag;
import org.apache.poi.hslf.model.ak;
import org.apache.poi.hslf.model.au;
import org.apache.poi.hslf.model.l;
import org.apache.poi.hslf.model.p;

public class SlideCollection implements SlideSource
{
    private p[] slides;

    private j _slideShow;

    private p _master = null;

    @Override
    public ag getSlide(int slideIndex)
    {
        return getSlideAt(slideIndex);
    }

    /**
     * Order is bwn sheets, then bwm, then bwo. bwm() is the only one not checked for null.
     */
    private void buildFromSlideShow()
    {
        int count = _slideShow.bwm().length;
        if (_slideShow.bwo() != null)
        {
            count += _slideShow.bwo().length;
        }
        if (_slideShow.bwn() != null)
        {
            count += _slideShow.bwn().length;
        }
        slides = new p[count];
        int index = 0;
        if (_slideShow.bwn() != null)
        {
            for (au sheet : _slideShow.bwn())
            {
                slides[index++] = sheet;
            }
        }
        for (ak sheet : _slideShow.bwm())
        {
            slides[index++] = sheet;
        }
        if (_slideShow.bwo() != null)
        {
            for (l sheet : _slideShow.bwo())
            {
                slides[index++] = sheet;
            }
        }
    }

    private void buildForMaster()
    {
        List<p> sheets = new LinkedList<p>();
        if (_slideShow.bwn() != null)
        {
            for (au sheet : _slideShow.bwn())
            {
                // Only the first bwn sheet whose bnd() matches the master is added.
                if (_master.boJ() == sheet.bnd().boJ())
                {
                    sheets.add(sheet);
                    break;
                }
            }
        }
        sheets.addAll(_slideShow.h(_master));
        slides = sheets.toArray(new p[sheets.size()]);
    }


    public SlideCollection(j slideShow, p master)
    {
        _slideShow = slideShow;
        _master = master;
        if (_master == null)
        {
            buildFromSlideShow();
        }
        else
        {
            buildForMaster();
        }

    }

    public SlideCollection(j slideShow)
    {
        _slideShow = slideShow;
        buildFromSlideShow();
    }

    @Override
    public int getSlideCount()
    {
        return slides.length;
    }

    /**
     * slideIndex must be within 0 to getSlideCount() - 1.
     */
    public p getSlideAt(int slideIndex)
    {
        return slides[slideIndex];
    }

    @Override
    public String getSlideName(int slideIndex)
    {
        return slides[slideIndex].getName();
    }

    public p getMaster()
    {
        // null when the collection was built for the whole slide show.
        return _master;
    }
}
