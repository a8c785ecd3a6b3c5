package com.fenlerel.pageview;

import com.fenlerel.bitmap.BitmapBudget;
import com.fenlerel.bitmap.BitmapRegion;
import com.fenlerel.bitmap.BitmapSlot;

/**
 * One rendered tile of a page: its grid position, its scale and the bitmap slot that holds it.
 */
public class PageEvent {
    private final PageContent page;
    private final PagePoint point;
    private final float scale;
    private BitmapSlot slot;

    public PageEvent(PageContent page, PagePoint point, float scale) {
        this.page = page;
        this.point = point;
        this.scale = scale;
    }

    public PageContent getPage() {
        return page;
    }

    public PagePoint getPoint() {
        return point;
    }

    public float getScale() {
        return scale;
    }

    public synchronized BitmapSlot getBitmap() {
        return slot;
    }

    public synchronized void setBitmap(BitmapSlot slot) {
        this.slot = slot;
    }

    public synchronized BitmapRegion getBitmapRegion() {
        return slot;
    }

    /**
     * Gives the slot back to the budget; the tile has no bitmap afterwards.
     */
    public synchronized void recycle() {
        if (slot != null) {
            BitmapBudget.getInstance().release(slot);
            slot = null;
        }
    }
}
