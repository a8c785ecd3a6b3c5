package com.fenlerel.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that keeps at most maxSize entries: once full, the entry used least recently is dropped
 * for a new one (get counts as a use).
 */
public class WordCache<K, V> extends LinkedHashMap<K, V> {
	private static final long serialVersionUID = 1L;

	private static final int DEFAULT_SIZE = 128;

	private final int maxSize;

	public WordCache() {
		this(DEFAULT_SIZE);
	}

	public WordCache(int maxSize) {
		super(16, 0.75f, true);
		this.maxSize = maxSize;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return size() > maxSize;
	}
}
