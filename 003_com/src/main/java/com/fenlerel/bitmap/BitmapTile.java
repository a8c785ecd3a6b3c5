package com.fenlerel.bitmap;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * A bitmap placed on a page: getSourceRect is the used part of the bitmap, getPlacement where it
 * goes on the scaled page.
 */
public interface BitmapTile {
    Bitmap getBitmap();

    Rect getSourceRect();

    Rect getPlacement();
}
