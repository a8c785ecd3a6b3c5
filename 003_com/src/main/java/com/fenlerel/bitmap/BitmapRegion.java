package com.fenlerel.bitmap;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * A bitmap and the part of it that holds the picture.
 */
public interface BitmapRegion {
    Bitmap getBitmap();

    Rect getRect();
}
