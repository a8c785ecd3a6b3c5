/*
 * Keeps int keys and values in parallel arrays ordered by key, with binary-search lookup through
 * BinarySearchUtil, positional access and range shifting. Subclasses set the allocation unit
 * through getCapacity, and the arrays are sized in multiples of it. shiftElements moves entries
 * and grows the arrays, and shiftCount and removeRange build on it; shiftKeys and contractKeys add
 * to every key from an index onward.
 */
package com.fenlerel.office.word.documentModel.properties.elementsTree;

import com.fenlerel.util.BinarySearchUtil;

import java.io.Serializable;

public abstract class SortedVector<T extends Serializable> implements Serializable
{
	private static final long serialVersionUID = 220586826401400294L;
	protected Object[] _values;
	protected int[] _keys;
	/**
	 * Number of live entries; array slots from here on are spare.
	 */
	protected int _count;

	/**
	 * getCapacity runs inside this constructor before any subclass fields are initialized, so it
	 * must return a constant.
	 */
	public SortedVector()
	{
		int capacity = getCapacity();
		_values = new Object[capacity];
		_keys = new int[capacity];
	}

	/**
	 * Rounds usedCount up to a multiple of getCapacity(); for example, 700 with capacity 512 gives
	 * 1024.
	 */
	protected SortedVector(int usedCount)
	{
		int capacity = getCapacity();
		capacity *= (usedCount + capacity - 1) / capacity;
		_values = new Object[capacity];
		_keys = new int[capacity];
	}

	public int getSize()
	{
		return _count;
	}

	/**
	 * Returns 0 for an empty vector without searching. put, containsKey and the tree treat the
	 * result as the key's position, or as where the key would go.
	 */
	public int findIndex(int key)
	{
		return (_count > 0) ? BinarySearchUtil.binarySearch(_keys, key, 0, _count) : 0;
	}

	public T findElement(int key)
	{
		T element = null;
		int i = findIndex(key);
		if (i < _count)
			element = getValue(i);
		return element;
	}

	@SuppressWarnings(value={"unchecked"})
	public T getValue(int index)
	{
		assert((index >= 0) && (index < _count));
		return (T)_values[index];
	}

	public int getKey(int index)
	{
		assert((index >= 0) && (index < _count));
		return _keys[index];
	}

	public int getLastKey()
	{
		assert(_count > 0);
		return _keys[_count - 1];
	}

	/**
	 * Overwrites the value when the key is present (newCount -1 marks that case), otherwise
	 * inserts at the search position; returns the index used.
	 */
	public int put(int key, T value)
	{
		int newCount;
		int i = findIndex(key);
		if ((i < _count) && (_keys[i] == key))
			newCount = -1;
		else
			newCount = shiftElements(i, 1);
		_values[i] = value;
		_keys[i] = key;
		if (newCount != -1)
			_count = newCount;
		return i;
	}

	public boolean containsKey(int key)
	{
		int i = findIndex(key);
		return (i < _count) && (_keys[i] == key);
	}

	/**
	 * Drops the entries start..end-1 by sliding the tail down over them.
	 */
	public void removeRange(int start, int end)
	{
		assert(start <= end);
		assert(start >= 0);
		assert(end <= _count);
		shiftCount(end, start - end);
	}

	public void shiftKeys(int index, int delta)
	{
		assert(delta >= 0);
		addToKeys(index, delta);
	}

	public void contractKeys(int index, int delta)
	{
		assert(delta >= 0);
		// The lowered key must stay above its predecessor so that keys remain ordered.
		assert((index == 0) || (index >= _count) || (_keys[index] - delta > _keys[index - 1]));
		addToKeys(index, -delta);
	}

	protected void addToKeys(int index, int delta)
	{
		assert(index >= 0);
		while (index < _count)
			_keys[index++] += delta;
	}

	protected void shiftCount(int index, int delta)
	{
		_count = shiftElements(index, delta);
	}

	/**
	 * Moves the entries from index on by delta (a negative delta closes a gap) and returns the new
	 * count without storing it. When the count outgrows the arrays, new arrays rounded up to a
	 * multiple of getCapacity() receive the prefix and the moved tail; for example, 513 at
	 * capacity 512 gives 1024.
	 */
	protected int shiftElements(int index, int delta)
	{
		assert((index >= 0) && (index <= _count));
		assert(index + delta >= 0);
		int n0 = _count - index;
		int newCount = _count + delta;
		if (newCount <= _values.length)
		{
			if (n0 > 0)
			{
				System.arraycopy(_values, index, _values, index + delta, n0);
				System.arraycopy(_keys, index, _keys, index + delta, n0);
			}
		}
		else
		{
			int capacity = getCapacity();
			capacity *= (newCount + capacity - 1) / capacity;
			Object[] values = new Object[capacity];
			int[] keys = new int[capacity];
			System.arraycopy(_values, 0, values, 0, index);
			System.arraycopy(_keys, 0, keys, 0, index);
			if (n0 > 0)
			{
				System.arraycopy(_values, index, values, index + delta, n0);
				System.arraycopy(_keys, index, keys, index + delta, n0);
			}
			_values = values;
			_keys = keys;
		}
		// After shrinking, clears the vacated value slots so they keep no stale references.
		for (int i = newCount; i < _count; ++i)
			_values[i] = null;
		return newCount;
	}

	/**
	 * Has no capacity check: callers must size the arrays first, as readExternal does with the
	 * usedCount constructors.
	 */
	protected void append(int key, T value)
	{
		_keys[_count] = key;
		_values[_count] = value;
		++_count;
	}

	@Override
	public String toString()
	{
		StringBuilder b = new StringBuilder();
		b.append('[');
		for (int i = 0; i < _count; ++i)
		{
			b.append(_keys[i]);
			b.append(" = ");
			b.append(_values[i].toString());
			if (i < _count - 1)
				b.append(", ");
		}
		b.append(']');
		return b.toString();
	}

	protected abstract int getCapacity();
}
