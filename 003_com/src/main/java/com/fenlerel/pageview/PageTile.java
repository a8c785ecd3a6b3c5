package com.fenlerel.pageview;

import android.graphics.RectF;

/**
 * A visible part of a page, in unscaled page units, to be rendered at the given scale.
 */
public class PageTile {
    private final PageContent page;
    private final RectF bounds;
    private final float scale;

    public PageTile(PageContent page, RectF bounds, float scale) {
        this.page = page;
        this.bounds = bounds;
        this.scale = scale;
    }

    public PageContent getPage() {
        return page;
    }

    public RectF getBounds() {
        return bounds;
    }

    public float getScale() {
        return scale;
    }
}
