package com.fenlerel.cache;

import android.net.Uri;

import java.io.IOException;

/**
 * A cache of objects made from URIs: a URI maps to a key, and an object missing under its key is
 * loaded and then kept by the subclass.
 */
public abstract class CacheBase {
	protected abstract Object getKey(Uri uri);

	protected abstract Object getCachedEntry(Object key);

	protected abstract Object loadEntry(Uri uri, Object key) throws IOException;

	public synchronized Object get(Uri uri) throws IOException {
		Object key = getKey(uri);
		Object entry = getCachedEntry(key);
		if (entry == null) {
			entry = loadEntry(uri, key);
		}
		return entry;
	}
}
