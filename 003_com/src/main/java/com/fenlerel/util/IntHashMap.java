package com.fenlerel.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Values kept under int keys. A limited map is a cache: it holds at most capacity values and
 * drops the one used least recently when a new one comes in.
 */
public class IntHashMap<V>
{
	private final LinkedHashMap<Integer, V> map;

	public IntHashMap(final int capacity, final boolean limited)
	{
		map = new LinkedHashMap<Integer, V>(16, 0.75f, limited)
		{
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<Integer, V> eldest)
			{
				return limited && size() > capacity;
			}
		};
	}

	public V get(int key)
	{
		return map.get(key);
	}

	public void put(int key, V value)
	{
		map.put(key, value);
	}

	public V remove(int key)
	{
		return map.remove(key);
	}

	public int size()
	{
		return map.size();
	}

	public void clear()
	{
		map.clear();
	}
}
