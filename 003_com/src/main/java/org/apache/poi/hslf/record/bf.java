package org.apache.poi.hslf.record;

import java.util.Hashtable;

/**
 * A record that knows where it sat in the stream when read, and that refers to other records by
 * their offsets. Saving moves records, so the references are updated from old to new offsets.
 */
public interface bf {

    int aMA();

    void zy(int offset);

    /**
     * Maps the offsets this record refers to through oldToNew.
     */
    void a(Hashtable<Integer, Integer> oldToNew);
}
