/*
 * Keeps a short most-recently-used list of PdfTileCache objects, each tied to an integer key and
 * to its own numbered subdirectory under one root directory. getCache finds the entry for a key,
 * or else takes the first empty slot or the last slot. It re-runs setup when the key or size
 * differs and moves the entry to the front, where getCurrentCache reads it. reset clears every
 * cache, marks every key unused and deletes the whole root tree.
 */
package com.fenlerel.office.pdf;

import android.util.Log;

import java.io.File;

class PdfTileCacheManager {
    class Entry {
        PdfTileCache cache;
        /**
         * -1 marks a slot with no key.
         */
        int key = -1;
    }
    Entry[] entries;
    /**
     * Grows on each setup, so a re-used cache always gets a fresh subdirectory name.
     */
    int fileCounter = 0;
    File cacheDir;
    public PdfTileCacheManager(File cacheDir, int keysPerCache) {
        this.cacheDir = cacheDir.getAbsoluteFile();
        entries = new Entry[keysPerCache];
        for (int i = 0; i < entries.length; i++)
            entries[i] = new Entry();
    }
    protected static void deleteRecursively(File file) {
        if (file != null && file.exists()) {
            if (file.isDirectory()) {
                File[] fs = file.listFiles();
                if (fs != null) {
                    for (int i = 0; i < fs.length; i++)
                        deleteRecursively(fs[i]);
                }
            }
            // A failed delete is only logged, and the walk continues.
            if (!file.delete())
                Log.d("PDF", String.format("Ops! Can't delete '%s'", file.getPath()));
        }
    }

    public PdfTileCache getCurrentCache() {
        return entries[0].cache;
    }

    @Override
    protected void finalize() {
        Log.d("PDF", "CacheManager.finalize()");
        reset();
    }

    public void reset() {
        if(entries != null) {
            for(int i = 0; i < entries.length; i++) {
                if(entries[i].cache != null)
                    entries[i].cache.reset();
                entries[i].key = -1;
            }
            deleteRecursively(cacheDir);
        }
    }
    // Returns the cache for the key, moving it to the front of the list
    public PdfTileCache getCache(int key, int width, int height) {
        int i = 0;
        // Stops at a matching key, at the first empty slot, or at the last slot, which is evicted
        // when the list is full and the key is absent.
        while(i < entries.length - 1 && entries[i].cache != null && entries[i].key != key)
            i++;
        if(entries[i].cache == null) {
            entries[i].cache = new PdfTileCache();
            entries[i].key = -1;
        }
        // setup clears the old tile directory before pointing the cache at a new one.
        if (entries[i].key != key || entries[i].cache.width() != width || entries[i].cache.height() != height) {
            File tempCacheDir = new File(cacheDir, Integer.toString(fileCounter++));
            entries[i].cache.setup(tempCacheDir.getPath(), width, height);
            entries[i].key = key;
        }
        Entry tmp = entries[i];
        // Shifts earlier entries down one place: with i = 2, [A, B, C] becomes [C, A, B].
        while(i > 0) {
            entries[i] = entries[i - 1];
            i--;
        }
        entries[0] = tmp;
        return entries[0].cache;
    }
}
