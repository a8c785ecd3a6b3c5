/*
 * Holds a fixed array of sheets, built once in the constructor, which the SlideShowInfo methods
 * index into. With no master, the array holds every title master, slide master and layout of the
 * slide show. With a master, it holds at most one matching title master, followed by the sheets
 * that the slide show returns for that master. Only the constructors fill the array, so later
 * changes to the slide show are not picked up.
 */
package com.fenlerel.office.powerpoint;

import java.util.LinkedList;
import java.util.List;

import org.apache.poi.hslf.b.af;
import org.apache.poi.hslf.b.aj;
import org.apache.poi.hslf.b.au;
import org.apache.poi.hslf.b.l;
import org.apache.poi.hslf.b.p;
import org.apache.poi.hslf.c.d;

public class SlideListSource implements SlideShowInfo
{
    private af[] slides;

    private d _slideShow;

    private p _master = null;

    @Override
    public af getSlide(int slideIndex)
    {
        return getSlideAt(slideIndex);
    }

    /**
     * Order is bwn sheets, then bwm, then bwo. getSlideMasters() is the only one not checked for null.
     */
    private void buildFromSlideShow()
    {
        // The array is sized from the sum of the three lengths before it is filled. With 1 title
        // master, 2 masters and 3 layouts it holds 6 entries: title master at 0, masters at 1 and
        // 2, layouts at 3 to 5.
        int count = _slideShow.getSlideMasters().length;
        if (_slideShow.getSlideLayouts() != null)
        {
            count += _slideShow.getSlideLayouts().length;
        }
        if (_slideShow.getTitleMasters() != null)
        {
            count += _slideShow.getTitleMasters().length;
        }
        slides = new af[count];
        int index = 0;
        if (_slideShow.getTitleMasters() != null)
        {
            for (au sheet : _slideShow.getTitleMasters())
            {
                slides[index++] = sheet;
            }
        }
        for (aj sheet : _slideShow.getSlideMasters())
        {
            slides[index++] = sheet;
        }
        if (_slideShow.getSlideLayouts() != null)
        {
            for (l sheet : _slideShow.getSlideLayouts())
            {
                slides[index++] = sheet;
            }
        }
    }

    private void buildForMaster()
    {
        List<af> sheets = new LinkedList<af>();
        if (_slideShow.getTitleMasters() != null)
        {
            for (au sheet : _slideShow.getTitleMasters())
            {
                // Only the first bwn sheet whose bnd() matches the master is added.
                if (_master.aJX() == sheet.aIO().aJX())
                {
                    sheets.add(sheet);
                    break;
                }
            }
        }
        // The master's sheets always come after the matched title master, if one was found.
        sheets.addAll(_slideShow.h(_master));
        slides = sheets.toArray(new af[sheets.size()]);
    }


    public SlideListSource(d slideShow, p master)
    {
        _slideShow = slideShow;
        _master = master;
        // A null master builds the whole-show list, and getMaster then returns null.
        if (_master == null)
        {
            buildFromSlideShow();
        }
        else
        {
            buildForMaster();
        }

    }

    public SlideListSource(d slideShow)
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
    public af getSlideAt(int slideIndex)
    {
        return slides[slideIndex];
    }

    @Override
    public String getSlideTitle(int slideIndex)
    {
        // The title is the sheet's own name. An index outside the array throws
        // ArrayIndexOutOfBoundsException, as in getSlideAt.
        return slides[slideIndex].getName();
    }

    public p getMaster()
    {
        // null when the collection was built for the whole slide show.
        return _master;
    }
}
