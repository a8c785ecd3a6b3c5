package com.fenlerel.util;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Key and value pairs kept in key order, found by the nearest key below or above a given one.
 * sort() must run after the entries are added and before the lookups.
 */
public class SortedKeyList<K extends Comparable<K>, V> {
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
	 * The entry of the greatest key not above key, or null.
	 */
	public Entry<K, V> floorEntry(K key) {
		Entry<K, V> found = null;
		for (Entry<K, V> e : entries) {
			if (e.key.compareTo(key) <= 0) {
				found = e;
			} else {
				break;
			}
		}
		return found;
	}

	/**
	 * The entry of the least key not below key, or null.
	 */
	public Entry<K, V> ceilingEntry(K key) {
		for (Entry<K, V> e : entries) {
			if (e.key.compareTo(key) >= 0) {
				return e;
			}
		}
		return null;
	}
}
