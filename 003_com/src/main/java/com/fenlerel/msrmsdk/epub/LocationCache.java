package com.fenlerel.msrmsdk.epub;

import com.fenlerel.msrmsdk.Location;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Bounded cache mapping a source {@link Location} and a layout id to a computed {@link Location}.
 * New entries are added at the front; the oldest entry is dropped once the size limit is exceeded.
 */
public class LocationCache {
    /**
     * Once the limit is exceeded, only the most recently added maxSize entries are kept.
     */
    private final int maxSize;
    private final LinkedList<CacheEntry> entries = new LinkedList<CacheEntry>();

    public LocationCache(int maxSize) {
        this.maxSize = maxSize;
    }

    /**
     * Retrieves from the cache a mapping if it exists.
     *
     * @param location source location
     * @return mapped location or null if not found
     */
    public synchronized Location getCachedLocation(Location location, int layoutId) {
        CacheEntry entry = findEntry(location, layoutId);
        return entry != null ? entry.nextLocation : null;
    }

    /**
     * An existing mapping for the same key is never updated, so the first stored nextLocation
     * wins. The size check runs after the insert, so the list never stays above maxSize.
     */
    public synchronized void putLocation(Location location, int layoutId, Location nextLocation) {
        CacheEntry entry = findEntry(location, layoutId);

        if (entry == null) {
            // cache it
            entries.addFirst(new CacheEntry(location, layoutId, nextLocation));
        }

        if (entries.size() > maxSize)
            entries.removeLast();
    }

    public synchronized CacheEntry findEntry(Location location, int layoutId) {
        Iterator<CacheEntry> iterator = entries.iterator();
        while (iterator.hasNext()) {
            CacheEntry entry = iterator.next();
            // Locations are matched by the exact equality of their double value together with the
            // layout id. The scan is linear in the number of entries.
            if (entry.location.asDouble() == location.asDouble() && entry.layoutId == layoutId)
                return entry;
        }
        return null;
    }

    public synchronized void clear() {
        entries.clear();
    }

    static class CacheEntry {
        private final Location location;
        private final int layoutId;
        private final Location nextLocation;

        public CacheEntry(Location location, int layoutId, Location nextLocation) {
            this.location = location;
            this.layoutId = layoutId;
            this.nextLocation = nextLocation;
        }
    }
}
