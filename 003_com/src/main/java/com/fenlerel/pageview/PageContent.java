/*
 * Holds one page's drawable content, tied weakly to its Document2 and carrying a base size and
 * scale for subclasses to render with.
 */
package com.fenlerel.pageview;

import android.graphics.Canvas;
import android.graphics.RectF;

import java.lang.ref.WeakReference;

public abstract class PageContent {
    /**
     * A weak reference, so a page does not keep its document alive; getOwner returns null once the
     * document is collected.
     */
    private final WeakReference<Document2> owner;
    /**
     * Stays -1 until a subclass sets the page's size.
     */
    protected float baseWidth = -1.0f;
    protected float baseHeight = -1.0f;
    protected float scale = 1.0f;
    protected int pageIndex;
    private boolean visible;

    public PageContent(Document2 document, int pageIndex) {
        owner = new WeakReference<Document2>(document);
        this.pageIndex = pageIndex;
    }

    public Document2 getOwner() {
        return owner.get();
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public boolean isVisible() {
        return visible;
    }

    public synchronized float getScale() {
        return scale;
    }

    public synchronized void setScale(float scale) {
        this.scale = scale;
    }

    public abstract boolean isRendered();

    /**
     * Divides each given extent by the page's base size and keeps the smaller, so the page fits
     * both ways: a 600 by 800 base with 1200 and 1200 gives 2.0 and 1.5, returning 1.5.
     */
    public float computeScale(double widthRatio, double heightRatio) {
        double preScale = widthRatio / baseWidth;
        double temp = heightRatio / baseHeight;

        if (temp < preScale) {
            preScale = temp;
        }

        return (float)preScale;
    }

    public abstract boolean isLoaded();

    public synchronized float getHeight() {
        return baseHeight;
    }

    public synchronized float getWidth() {
        return baseWidth;
    }

    public abstract void drawRegion(Canvas canvas, RectF drawingBounds,
            RectF clipRect, float scale);

    public abstract void draw(Canvas canvas);

    public abstract RectF getBounds();
}
