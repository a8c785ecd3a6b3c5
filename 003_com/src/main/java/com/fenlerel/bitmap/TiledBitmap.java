package com.fenlerel.bitmap;

import java.util.ArrayList;

/**
 * A page picture made of several bitmaps.
 */
public interface TiledBitmap {
    ArrayList<BitmapTile> getTiles();

    void recycle();
}
