/*
 * Keeps decoded bitmaps within a byte budget and tracks recency in usageOrder. Each entry holds an
 * iterator placed on its key, so reading, replacing or removing the key can unlink it from the
 * list in one step. Reads move a key to the tail, so the head is the least recently used. Trimming
 * skips pinned keys, and getBitmap pins every key it is asked for until unpin, unpinAll or
 * release. Public methods are synchronized on the cache, and callers lock the same object for
 * compound steps.
 */
package com.fenlerel.office.image;

import android.content.Context;
import android.graphics.Bitmap;

import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.list.StableLinkedList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public class BitmapCache<Key> {
    
    /**
     * Byte budget set in the constructor; only trimToSize enforces it.
     */
    private int maxSize;
    /**
     * Sum of rowBytes * height over cached bitmaps; for example, a bitmap with 100 rows of 400
     * bytes adds 40000.
     */
    private int currentSize;
    private Map<Key, Entry<Key>> entries;
    public Set<Key> pinned;
    private StableLinkedList<Key> usageOrder = new StableLinkedList<Key>();
    
    /**
     * Walks from the least recently used key, evicting and recycling unpinned keys until the total
     * fits. If only pinned keys remain, it stops with currentSize still above maxSize.
     */
    private synchronized void trimToSize() {
        Iterator<Key> it = usageOrder.iterator(); 
        while (it.hasNext() && currentSize > maxSize) {
            Key key = it.next(); 
            if (!pinned.contains(key)) {
                it.remove();
                Bitmap bitmap = entries.remove(key).bitmap;
                int size = bitmap.getRowBytes() * bitmap.getHeight();
                currentSize -= size;
                assert (currentSize >= 0);
                // With assertions off, the clamp keeps the running total from going negative.
                if (currentSize < 0)
                    currentSize = 0;
                // Recycled at once, so a caller still holding this bitmap can no longer draw it.
                bitmap.recycle();   
            }
        }
    }
    
    /**
     * With an IdentityHashMap, keys match by reference, not by equals.
     */
    public BitmapCache(Context context) {
        this(context, new IdentityHashMap<Key, Entry<Key>>(), new HashSet<Key>());
    }
    
    public BitmapCache(Context context, Map<Key, Entry<Key> > entries,
            Set<Key> pinned) {
        // A third of the memory class, taken as megabytes and converted to bytes. Integer division
        // runs first: 96 gives 32 * 1024 * 1024 = 33554432, and 64 gives 21 MB.
        this.maxSize = VersionCompatibilityUtils.getInstance().getMemoryClass(context) / 3 * 1024 * 1024;
        this.currentSize = 0;
        this.entries = entries;
        this.pinned = pinned;
    }

    /**
     * Pins the key even on a miss. On a hit it moves the key to the tail.
     */
    public synchronized Bitmap getBitmap(Key key) {
        pinned.add(key);
        Entry<Key> entry = entries.get(key);
        if (entry == null) {
            return null;
        } else {
            // After add, previous() steps back over the new tail element, so the stored iterator's
            // remove() later deletes exactly this key.
            entry.position.remove();
            ListIterator<Key> pos = usageOrder.endListIterator();
            pos.add(key);
            pos.previous();
            entry.position = pos;
            return entry.bitmap;
        }
    }

    public synchronized void unpin(Key key) {
        pinned.remove(key);
    }

    public synchronized void unpinAll() {
        pinned.clear();
    }
    
    /**
     * Trims before unpinning, so bitmaps that are pinned at the time of the call survive it.
     */
    public synchronized void release() {
        trimToSize();
        pinned.clear();
    }
    
    /**
     * Never trims, so the total can exceed maxSize until release or a trimming put.
     */
    public synchronized void put(Key key, Bitmap bitmap, ArrayList<Bitmap> pendingRecycle) {
        put(key, bitmap, pendingRecycle, false);
    }
    
    /**
     * A null key or bitmap is ignored. For an existing key, the old size is subtracted. The old
     * bitmap is recycled at once when pendingRecycle is null, or deferred into that list
     * otherwise. Re-putting the same bitmap recycles nothing.
     */
    public synchronized void put(Key key, Bitmap bitmap, ArrayList<Bitmap> pendingRecycle, boolean trimToMax) {
        if (bitmap == null || key == null)
            return;
        int rowBytes = bitmap.getRowBytes();
        int size = rowBytes * bitmap.getHeight();
        Entry<Key> entry = entries.get(key);
        if (entry != null) { // replace existing
            Bitmap oldBitmap = entry.bitmap;
            currentSize -= (oldBitmap.getRowBytes() * oldBitmap.getHeight());
            entry.position.remove();
            if (oldBitmap != bitmap) {
                if (pendingRecycle == null) {
                    oldBitmap.recycle();
                } else {
                    pendingRecycle.add(oldBitmap);
                }
            }
        } else {
            entry = new Entry<Key>();
            entries.put(key, entry);
        }
        
        // The incoming key is not linked yet, so this trim cannot evict it and does not count its
        // size.
        if (trimToMax)
            trimToSize();
        
        ListIterator<Key> pos = usageOrder.endListIterator();
        pos.add(key);
        pos.previous();
        entry.position = pos;
        entry.bitmap = bitmap;
        currentSize += size;
    }
    
    public static class Entry<Key> {
        private Bitmap bitmap;
        private Iterator<Key> position;    
    }

    /**
     * Recycles every cached bitmap and empties the map and list. The pinned set is kept.
     */
    public synchronized void clear() {        
        Iterator<Key> it = usageOrder.iterator(); 
        while (it.hasNext()) {
            Key key = it.next();
            Entry<Key> entry = entries.remove(key);
            Bitmap bitmap = entry.bitmap;
            if (bitmap != null)
                bitmap.recycle();
            it.remove();
        }
        currentSize = 0;
    }

    /**
     * Like clear, but hands the bitmaps to the caller's list instead of recycling them.
     */
    public synchronized void drainTo(ArrayList<Bitmap> pendingRecycle) {
        Iterator<Key> it = usageOrder.iterator(); 
        while (it.hasNext()) {
            Key key = it.next();
            Entry<Key> entry = entries.remove(key);
            pendingRecycle.add(entry.bitmap);
            it.remove();
        }
        currentSize = 0;
    }
    
    /**
     * An unknown key does nothing. A pinned key is still removed and recycled.
     */
    public synchronized void remove(Key key) {
        Entry<Key> entry = entries.remove(key);
        if (entry != null) {
            entry.position.remove();
            Bitmap bitmap = entry.bitmap;
            int size = bitmap.getRowBytes() * bitmap.getHeight();
            currentSize -= size;
            assert (currentSize >= 0);
            if (currentSize < 0)
                currentSize = 0;
            bitmap.recycle();           
        }
    }
    
}
