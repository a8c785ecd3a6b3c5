package com.fenlerel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the values of the most recently used requests, at most capacity of them; a request not
 * kept is loaded by the subclass. A null value is kept too, so a failed load is not repeated.
 */
public abstract class CacheBase {
    private final Map<Object, Object> entries;

    protected CacheBase(final int capacity) {
        entries = new LinkedHashMap<Object, Object>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
                return size() > capacity;
            }
        };
    }

    protected abstract Object load(Object request);

    public synchronized Object get(Object request) {
        if (entries.containsKey(request))
            return entries.get(request);
        Object value = load(request);
        entries.put(request, value);
        return value;
    }
}
