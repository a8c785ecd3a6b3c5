/*
 * Tracks progress across zip entries. measureEntries asks the slide-show state for an estimated
 * size of each listed entry that exists, keeps the positive ones per name and adds them to a
 * running total. markDone adds a finished entry's recorded size to the completed amount, and
 * getCompletedWith and getSize report the completed amount plus a partial size, and the total.
 */
package com.fenlerel.office.powerpoint.formats.odp;

import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class EntrySizeTracker
{
    private Map<String, Long> entrySizes;
    private long _size;
    private long doneSize;

    public EntrySizeTracker()
    {
        entrySizes = new HashMap<String, Long>();
    }

    public void measureEntries(OdpSlideShowState state, ZipFile file, String ... entries)
    {
        for (String name : entries)
        {
            ZipEntry entry = file.getEntry(name);
            if (entry != null)
            {
                long size = state.estimateEntrySize(name, entry.getSize());
                if (size > 0)
                {
                    _size += size;
                    entrySizes.put(name, size);
                }
            }
        }
    }

    public void markDone(String name)
    {
        Long entrySize = entrySizes.get(name);
        if (entrySize != null && entrySize > 0)
            doneSize += entrySize;
    }

    public long getCompletedWith(long size)
    {
        return doneSize + size;
    }

    public long getSize()
    {
        // Returns 1 instead of 0, so dividing by it never divides by zero when nothing was
        // measured.
        return _size == 0 ? 1 : _size;
    }
}
