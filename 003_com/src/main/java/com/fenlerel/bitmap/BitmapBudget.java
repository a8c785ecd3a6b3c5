/*
 * Hands out tile-sized ARGB_8888 bitmaps wrapped in BitmapSlot objects, reusing released slots
 * first. A new bitmap is created only while created is below limit; otherwise acquire blocks until
 * release or setLimit wakes it. All state is guarded by the singleton's monitor.
 */
package com.fenlerel.bitmap;

import android.graphics.Bitmap;

import java.util.LinkedList;

/**
 * At most limit tile bitmaps exist at once. acquire waits while all of them are in use.
 */
public class BitmapBudget {
    private static final BitmapBudget instance = new BitmapBudget();

    private final LinkedList<BitmapSlot> free = new LinkedList<BitmapSlot>();
    private int limit = 16;
    private int created;

    public static BitmapBudget getInstance() {
        return instance;
    }

    public static void setLimit(int limit) {
        synchronized (instance) {
            instance.limit = limit;
            instance.notifyAll();
        }
    }

    public synchronized BitmapSlot acquire() {
        boolean interrupted = false;
        // Lowering the limit frees nothing, so created can stay above the new limit.
        while (free.isEmpty() && created >= limit) {
            try {
                wait();
            } catch (InterruptedException e) {
                // The interrupt is remembered and waiting continues; the flag is restored after
                // the loop so the caller still sees it.
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        BitmapSlot slot = free.poll();
        if (slot == null) {
            BitmapSizer sizer = BitmapSizer.getInstance();
            slot = new BitmapSlot(Bitmap.createBitmap(sizer.getTileWidth(), sizer.getTileHeight(), Bitmap.Config.ARGB_8888));
            created++;
        }
        // Every slot handed out, whether new or reused, is filled with opaque white.
        slot.getBitmap().eraseColor(0xffffffff);
        return slot;
    }

    public synchronized void release(BitmapSlot slot) {
        // A second release of the same slot is ignored, so one slot cannot sit in the free list
        // twice and be handed to two callers.
        if (slot != null && !free.contains(slot)) {
            free.add(slot);
            notifyAll();
        }
    }
}
