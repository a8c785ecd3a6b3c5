/*
 * A plain mutable Map.Entry that holds one key and one value, both given at construction.
 */
package com.fenlerel.util;

import java.util.Map;

public class SimpleEntry<K extends Object, V extends Object> implements Map.Entry<K, V> {
	private K key;
	private V value;

	public SimpleEntry(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public K getKey() {
		return key;
	}

	public V getValue() {
		return value;
	}

	/**
	 * Stores the new value and returns the one it replaced.
	 */
	public V setValue(V object) {
		V oldValue = value;
		value = object;
		return oldValue;
	}
}
