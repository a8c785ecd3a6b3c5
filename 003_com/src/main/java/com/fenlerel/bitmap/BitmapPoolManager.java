package com.fenlerel.bitmap;

import android.graphics.Bitmap;

import java.util.LinkedList;

/**
 * A fixed number of page-sized bitmaps, enough to cover the display the given number of times.
 * obtain returns null when all of them are in use; recycle gives one back.
 */
public class BitmapPoolManager {
    private static final BitmapPoolManager instance = new BitmapPoolManager();

    private final LinkedList<Bitmap> free = new LinkedList<Bitmap>();
    private int capacity;
    private int created;

    public static BitmapPoolManager getInstance() {
        return instance;
    }

    public synchronized void configure(int screens, int displayWidth, int displayHeight) {
        BitmapSizer sizer = BitmapSizer.getInstance();
        int columns = (int) Math.ceil(displayWidth / (double) sizer.getMaxWidth());
        int rows = (int) Math.ceil(displayHeight / (double) sizer.getMaxHeight());
        capacity = screens * columns * rows;
    }

    public synchronized Bitmap obtain() {
        Bitmap bitmap = free.poll();
        if (bitmap == null) {
            if (created >= capacity) {
                return null;
            }
            BitmapSizer sizer = BitmapSizer.getInstance();
            bitmap = Bitmap.createBitmap(sizer.getMaxWidth(), sizer.getMaxHeight(), Bitmap.Config.ARGB_8888);
            created++;
        }
        bitmap.eraseColor(0xffffffff);
        return bitmap;
    }

    public synchronized void recycle(Bitmap bitmap) {
        if (bitmap != null && !free.contains(bitmap)) {
            free.add(bitmap);
        }
    }
}
