/*
 * Adapts a ThumbnailCache to MagnifierSource by forwarding each call: the count comes from the
 * cache's slide provider, and the thumbnails and scale come straight from the cache.
 */
package com.fenlerel.office.powerpoint.magnifier;

import android.graphics.Bitmap;

import com.fenlerel.office.powerpoint.ThumbnailCache;

public class SourceAdapter implements MagnifierSource {
    private ThumbnailCache source;

    public SourceAdapter(ThumbnailCache source) {
        this.source = source;
    }
    @Override
    public int getCount() {
        return source.getSlideProvider().getSlideCount();
    }
    @Override
    public Bitmap getThumbnail(int index) {
        return source.getThumbnail(index);
    }
    @Override
    public float getScale() {
        return source.getScale();
    }
}
