/*
 * Caches one BitField per mask, creating it on first request and returning that same instance
 * afterwards.
 */
package org.apache.poi.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Shares one BitField per mask.
 */
public class BitFieldFactory {

    private static final Map<Integer, BitField> instances = new HashMap<Integer, BitField>();

    /**
     * Synchronized because the shared HashMap is both read and filled here.
     */
    public static synchronized BitField getInstance(int mask) {
        BitField f = instances.get(Integer.valueOf(mask));
        if (f == null) {
            f = new BitField(mask);
            instances.put(Integer.valueOf(mask), f);
        }
        return f;
    }
}
