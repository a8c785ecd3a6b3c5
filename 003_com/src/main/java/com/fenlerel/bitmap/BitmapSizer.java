package com.fenlerel.bitmap;

/**
 * Sizes of the bitmaps that pages and tiles are rendered into. Set once from the display size;
 * a tile is one such bitmap, the unit in which BitmapMemoryConfig counts the tile budget (enough
 * to cover the display, plus two on each axis).
 */
public class BitmapSizer {
    private static final BitmapSizer instance = new BitmapSizer();

    private int maxWidth = 512;
    private int maxHeight = 512;

    public static BitmapSizer getInstance() {
        return instance;
    }

    public static void setSize(int maxWidth, int maxHeight) {
        instance.maxWidth = maxWidth;
        instance.maxHeight = maxHeight;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public int getTileWidth() {
        return Math.max(1, maxWidth);
    }

    public int getTileHeight() {
        return Math.max(1, maxHeight);
    }
}
