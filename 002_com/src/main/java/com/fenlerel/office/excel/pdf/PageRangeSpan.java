/*
 * Adapts an Android print PageRange to PageSpan by forwarding start and end to the wrapped range.
 */
package com.fenlerel.office.excel.pdf;

import android.print.PageRange;

public class PageRangeSpan implements PageSpan
{
    private PageRange range;

    
    public PageRangeSpan(PageRange range)
    {
        this.range = range;
    }

    @Override
    public int getStart()
    {
        return range.getStart();
    }

    @Override
    public int getEnd()
    {
        return range.getEnd();
    }

}
