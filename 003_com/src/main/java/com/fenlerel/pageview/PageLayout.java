/*
 * Abstract placement of pages inside a PageView. It stores the view size, current scale and scale
 * mode, and clamps the scale between bounds set by subclasses. It also saves and restores the
 * scale in a Bundle.
 */
package com.fenlerel.pageview;

import android.graphics.Canvas;
import android.os.Bundle;

public abstract class PageLayout {
    protected int _width;
    protected int _height;
    protected float _scale = 1.0f;
    protected ScaleMode scaleMode = ScaleMode.FIT_PAGE;
    protected PageView pageView;

    public PageLayout(PageView pageView) {
        this.pageView = pageView;
    }

    public abstract void pageUp();

    public abstract void pageDown();

    public abstract void zoomIn();

    public abstract void zoomOut();

    public PageView getPageView() {
        return pageView;
    }

    public void setSize(int width, int height) {
        _width = width;
        _height = height;
    }

    public int getHeight() {
        return _height;
    }

    public int getWidth() {
        return _width;
    }

    public float getScale() {
        return _scale;
    }

    public abstract void onDraw(Canvas canvas);

    public abstract void scrollTo(int pageNumber, float x, float y);

    public abstract void refresh();

    public void saveState(Bundle outState) {
        // Stored under "currentZoom", the same key restoreState reads.
        outState.putFloat("currentZoom", getScale());
    }

    public ScaleMode getScaleMode() {
        return scaleMode;
    }

    public void restoreState(Bundle savedInstanceState) {
        // Falls back to 1.0 when the key is missing; the value is assigned directly, without
        // setScale's clamping.
        _scale = savedInstanceState.getFloat("currentZoom", 1.0f);
    }

    public abstract void onContentLoaded(PageContent content);

    public abstract void onContentUpdated(PageContent pageContent);

    public abstract void onContentChanged(PageContent pageContent);

    public abstract void onLinkAction(final int pageNumber, final LinkInfo2 linkInfo);

    protected abstract float getContentHeight();

    protected abstract float getContentWidth();

    protected abstract float getMinScale();

    protected abstract float getMaxScale();

    public abstract void onPageSelected();

    protected Document2 getDocument() {
        // Reads the view's document field directly, so it is null until PageView.setDocument runs.
        return pageView.document;
    }

    public void setScale(float scale) {
        // Clamps into the subclass bounds: with a min of 0.5 and a max of 4, 0.2 becomes 0.5, 6
        // becomes 4 and 2 stays 2.
        if (scale <= getMinScale()) {
            scale = getMinScale();
        }

        this._scale = (scale > getMaxScale()) ? getMaxScale() : scale;
    }
}
