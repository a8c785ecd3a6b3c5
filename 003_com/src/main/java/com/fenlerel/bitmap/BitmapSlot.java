package com.fenlerel.bitmap;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * A tile-sized bitmap from the budget and the page region it was rendered for.
 */
public class BitmapSlot implements BitmapRegion {
    private final Bitmap bitmap;
    private final Rect rect = new Rect();
    private float scale;

    BitmapSlot(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * The region starts at x, y on the scaled page and is width by height pixels of the bitmap.
     */
    public void setRegion(int x, int y, int width, int height, float scale) {
        rect.set(x, y, x + width, y + height);
        this.scale = scale;
    }

    @Override
    public Rect getRect() {
        return new Rect(rect);
    }

    public float getScale() {
        return scale;
    }
}
