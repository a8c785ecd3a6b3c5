package com.fenlerel.util;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Maps ranges of keys to values: each entry covers the keys from its own up to the next entry's.
 * sort() must run after the entries are added and before find().
 */
public class RangeMap<K extends Comparable<K>, V> {
	public static class Entry<K extends Comparable<K>, V> implements Comparable<Entry<K, V>> {
		public final K key;
		public final V value;

		Entry(K key, V value) {
			this.key = key;
			this.value = value;
		}

		@Override
		public int compareTo(Entry<K, V> other) {
			return key.compareTo(other.key);
		}
	}

	private final ArrayList<Entry<K, V>> entries = new ArrayList<Entry<K, V>>();

	public void put(K key, V value) {
		entries.add(new Entry<K, V>(key, value));
	}

	public void sort() {
		Collections.sort(entries);
	}

	/**
	 * The entry whose range holds key: the last one whose key is not above it; null when key is
	 * below every entry.
	 */
	public Entry<K, V> find(K key) {
		int lo = 0, hi = entries.size() - 1, found = -1;
		while (lo <= hi) {
			int mid = (lo + hi) >>> 1;
			if (entries.get(mid).key.compareTo(key) <= 0) {
				found = mid;
				lo = mid + 1;
			} else {
				hi = mid - 1;
			}
		}
		return found < 0 ? null : entries.get(found);
	}
}
