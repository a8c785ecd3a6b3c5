/*
 * Pairs a page index with a point on that page; the PointF is stored as passed, not copied.
 */
package com.fenlerel.pageview;

import android.graphics.PointF;

public class PageOffset {
    int pageIndex;
    PointF point;
    public PageOffset(int pageIndex, PointF point) {
        this.pageIndex = pageIndex;
        this.point = point;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public PointF getPoint() {
        return point;
    }
}
