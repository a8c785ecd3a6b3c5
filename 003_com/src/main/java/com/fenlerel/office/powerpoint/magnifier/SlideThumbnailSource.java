/*
 * Adapts SlideShowThumbnails to ThumbnailSource: the scale and each thumbnail pass straight
 * through by index, and the count is read from getSlides().getSlideCount() on every call.
 */
package com.fenlerel.office.powerpoint.magnifier;

import android.graphics.Bitmap;

import com.fenlerel.office.powerpoint.SlideShowThumbnails;

public class SlideThumbnailSource implements ThumbnailSource {

    public SlideThumbnailSource(SlideShowThumbnails slideViewer) {
        this.slideViewer = slideViewer;
    }

    @Override
    public float getScale() {
        return slideViewer.getScale();
    }

    @Override
    public int getCount() {
        return slideViewer.getSlides().getSlideCount();
    }

    @Override
    public Bitmap getBitmap(int index) {
        return slideViewer.getThumbnail(index);
    }

    private SlideShowThumbnails slideViewer;
}
