package com.fenlerel.bitmap;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * One strip of a page bitmap set: a pool bitmap, where it goes on the page and which part of it is
 * used.
 */
public class BitmapPart implements BitmapTile {
    private final Bitmap bitmap;
    private final Rect destination;
    private final Rect source;

    public BitmapPart(Bitmap bitmap, Rect destination, Rect source) {
        this.bitmap = bitmap;
        this.destination = destination;
        this.source = source;
    }

    @Override
    public Bitmap getBitmap() {
        return bitmap;
    }

    public Rect getDestination() {
        return destination;
    }

    @Override
    public Rect getSourceRect() {
        return source;
    }

    @Override
    public Rect getPlacement() {
        return destination;
    }
}
