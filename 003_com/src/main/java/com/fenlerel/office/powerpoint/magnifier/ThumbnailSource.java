/*
 * Supplies the thumbnail count, per-index bitmaps and scale that ThumbnailsViewer draws.
 */
package com.fenlerel.office.powerpoint.magnifier;

import android.graphics.Bitmap;

public interface ThumbnailSource {
    int getCount();
    Bitmap getBitmap(int index);
    float getScale();
}
