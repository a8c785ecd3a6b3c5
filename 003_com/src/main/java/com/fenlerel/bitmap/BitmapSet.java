package com.fenlerel.bitmap;

import java.util.ArrayList;

/**
 * The strips of one page; recycle gives their bitmaps back to the pool.
 */
public class BitmapSet implements TiledBitmap {
    private final ArrayList<BitmapPart> parts;

    public BitmapSet(ArrayList<BitmapPart> parts) {
        this.parts = parts;
    }

    public ArrayList<BitmapPart> getParts() {
        return parts;
    }

    @Override
    public ArrayList<BitmapTile> getTiles() {
        return new ArrayList<BitmapTile>(parts);
    }

    @Override
    public void recycle() {
        for (BitmapPart part : parts) {
            BitmapPoolManager.getInstance().recycle(part.getBitmap());
        }
        parts.clear();
    }
}
