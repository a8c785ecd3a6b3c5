package com.fenlerel.office.word.documentModel.properties.elementsTree;

import com.fenlerel.util.ArrayUtils;

import java.io.Serializable;

/**
 * A vector of values kept in the order of their <code>int</code> keys.
 * <p></p>
 * The storage grows in blocks of {@link #blockSize()} elements. Elements are located by a binary search
 * over the keys.
 * <p></p>
 * The arrays never shrink; unused slots are set to <code>null</code>.
 * <p></p>
 * SortedVector utilizes one sorted vector for keys and another subordinated vector of objects
 * cohesive with the keys.
 */
public abstract class SortedVector<T extends Serializable>
	implements Serializable
{

	private static final long serialVersionUID = 220586826401400294L;

	/**
	 * The common number of values in the arrays.
	 */
	protected int _count;

	/**
	 * An array of elements that has size <code>{@link #blockSize} &lowast; n</code>,
	 * where <code>n >= 1</code>.
	 */
	protected Object[] _values;

	/**
	 * An array of int keys for respective elements in the {@link #_values} array.
	 * <code>_values.length</code> must always be equal to <code>_keys.length</code>.
	 */
	protected int[] _keys;


	/**
	 * Creates a new sorted vector with an initial
	 * minimal capacity of one block.
	 */
	public SortedVector()
	{
		int bsz = blockSize();
		_values = new Object[bsz];
		_keys = new int[bsz];
	}

	/**
	 * Create a new vector with a pre-defined capacity.
	 * The capacity is the amount of memory that will be initially <i>allocated</i> to the vector, not occupied.
	 * @param capacity the desired capacity.
	 * @see #getSize() occupied capacity
	 */
	protected SortedVector(int capacity)
	{
		int bsz = blockSize();
		// Rounded up to whole blocks: with block size 64, capacity 100 allocates 128.
		capacity = bsz * ((capacity + bsz - 1) / bsz);
		_values = new Object[capacity];
		_keys = new int[capacity];
	}


	/**
	 * Returns the block size for this vector.
	 * <p></p>
	 * Note this method is being called from the constructor, so better implement it so that it cannot throw exceptions.
	 * Also, do not reference the `this.` anyhow from the method, as no object is instantiated yet at this point.
	 * @return the block size.
	  */
    protected abstract int blockSize();

	/**
	 * Returns the last key value in the block.
	 * @return the last key value
	 */
	public int lastKey()
	{
		// Precondition: the vector is not empty.
		assert(_count > 0);
		return _keys[_count - 1];
	}

	/**
	 * Removes the values from <code>fromIndex</code> (including) to <code>toIndex</code> (excluding)
	 * and shifts any values after <code>toIndex</code> down by the number of removed elements.
	 * @param fromIndex the lower index value to start removing from (including).
	 * @param toIndex   the higher index to start shifting back from (excluding).
	 */
	public void removeRange(int fromIndex, int toIndex) {
		assert(fromIndex <= toIndex);
		assert(fromIndex >= 0);
		assert(toIndex <= _count);
		// Removal is a negative shift of the tail onto the removed slots.
		resize(toIndex, fromIndex - toIndex);
	}

	/**
	 * Shifts all the keys starting from a given index with a given amount.
	 * Any keys before <code>idx</code> are being left unchanged.
	 * @param idx the starting index
	 * @param amount the non-negative amount to add
	 */
	public void shiftKeysFrom(int idx, int amount)
	{
		assert(amount >= 0);
		addToKeys(idx, amount);
	}

	/**
	 * Decreases all the keys in the data vector starting from <code>idx</code> including by <code>amount</code>.
	 * @param idx the starting index
	 * @param amount the non-negative amount to subtract
	 */
	public void shrinkKeys(int idx, int amount)
	{
		assert(amount >= 0);
		// Keys must stay strictly increasing after the subtraction.
		assert(idx == 0 || idx >= _count || _keys[idx] - amount > _keys[idx - 1]);
		addToKeys(idx, -amount);
	}

	/**
	 * Adds a given amount to any key starting from a given index up to the end of the vector.
	 * @param idx the starting index
	 * @param amount the shift delta
	 */
	protected void addToKeys(int idx, int amount)
	{
		assert(idx >= 0);
		while (idx < _count)
			_keys[idx++] += amount;
	}

	/**
	 * Moves the values range (idx..._count) by <code>shift</code> positions and updates the element count.
	 * @param idx the <i>dividing</i> index; idx may range between <code>(0.._count, included)</code>.
	 * @param shift the shift to add to this range: to the right if positive, to the left if negative.
	 */
	protected void resize(int idx, int shift)
	{
		_count = moveTail(idx, shift);
	}

	/**
	 * Shifts the values range (<code>idx .. _count - 1</code>) with a given amount of positions,
	 * growing the arrays by whole blocks if needed. Slots freed at the end are set to <code>null</code>.
	 * Does not change <code>_count</code>.
	 * @param idx the start position
	 * @param shift the amount of shift: to the right if positive, to the left if negative
	 * @return the new element count, <code>_count + shift</code>.
	 */
	protected int moveTail(int idx, int shift)
	{
		assert(idx >= 0 && idx <= _count);
		assert(idx + shift >= 0);
		int sz = _count - idx,
				len = _count + shift;
		// Growth is by whole blocks: block size 512, 512 elements and shift 1 give arrays of 1024.
		if (len > _values.length) { // allocate larger arrays
			int bsz = blockSize();
			len = bsz * ((len + bsz - 1)/bsz);
			Object[] vals = new Object[len];
			int[] keys = new int[len];
			System.arraycopy(_values, 0, vals, 0, idx);
			System.arraycopy(_keys, 0, keys, 0, idx);
			if (sz > 0) {
				System.arraycopy(_values, idx, vals, idx + shift, sz);
				System.arraycopy(_keys, idx, keys, idx + shift, sz);
			}
			_values = vals;
			_keys = keys;
		} else {
			if (sz > 0) {
				// System.arraycopy copies overlapping ranges correctly in both directions. On a
				// positive shift the opened slots keep stale entries, and callers must overwrite
				// them.
				System.arraycopy(_values, idx, _values, idx + shift, sz);
				System.arraycopy(_keys, idx, _keys, idx + shift, sz);
			}
		}
		// Recomputed because the growth branch rounded len up to the array length.
		len = _count + shift;
		// Freed value slots are nulled so no references remain past the count; keys are left as
		// they are.
		if (len < _count) // set all the elements between to null
			for (int i = len; i < _count; i++) {
				_values[i] = null;
			}
		return len;
	}


	/**
	 * Puts a specific element into the internal data arrays, keeping them sorted.
	 * An element with the same key is replaced.
	 * @param pos the key to put the element at
	 * @param value the element to put
	 * @return the index at which the element is put.
	 */
	public int put(int pos, T value)
	{
		int idx = indexFor(pos), len;
		// An equal key is replaced in place; otherwise the tail moves right to open a slot.
		if (idx >= _count || _keys[idx] != pos) // no such a key yet: insert a new entry
			len = moveTail(idx, 1); // shift to the right
		else
			len = -1; // there is such a key
		_values[idx] = value;
		_keys[idx] = pos;
		// _count grows only after the slot is written.
		if (len != -1)
			_count = len; // affect the size
		return idx;
	}

	/**
	 * Appends an element to the end of the array.
	 * No checks for correctness are performed.
	 * @param key the vector key to set
	 * @param e the value to append
	 */
	protected void append(int key, T e)
	{
		// The caller must guarantee room (_count < _keys.length) and a key above lastKey().
		_keys[_count] = key;
		_values[_count] = e;
		_count++;
	}

	/**
	 * Returns the number of elements.
	 * @return the size as an int primitive.
	 */
	public int getSize()
	{
		return _count;
	}

	/**
	 * Searches the vector for a given key with a binary search.
	 * @param pos the vector key to search for.
	 * @return the found index; 0 if <code>_count = 0</code>.
	 */
	public int indexFor(int pos)
	{
		// Callers treat the result as the first index whose key is not less than pos, or _count if
		// there is none.
		return (_count > 0) ? ArrayUtils.binarySearch(_keys, pos, 0, _count) : 0;
	}

	/**
	 * Looks up an element by its key in the vector.
	 * @param pos the key to look up
	 * @return <code>null</code> if the found index is past the end of the vector.
	 */
	public T getByKey(int pos)
	{
		int idx = indexFor(pos);
		return (idx < _count) ? valueAt(idx) : null;
	}

	/**
	 * Returns the value from the vector at a certain index.
	 * @param idx the index number
	 * @return the vector value at <code>index</code>
	 */
	public T valueAt(int idx)
	{
		assert(idx >= 0 && idx < _count);
		return (T)_values[idx];
	}

	/**
	 * Returns the vector key at a certain index.
	 * @param idx the index
	 * @return the vector key at the index.
	 */
	public int keyAt(int idx)
	{
		assert(idx >= 0 && idx < _count);
		return _keys[idx];
	}

	/**
	 * Checks whether the vector contains an element with a specific key.
	 * @param pos the key to check for
	 * @return a boolean.
	 */
	public boolean containsKey(int pos)
	{
		int idx = indexFor(pos);
		return idx < _count && _keys[idx] == pos;
	}

	@Override
	public String toString()
	{
		StringBuilder ret = new StringBuilder();
		ret.append('[');
		for (int i = 0; i < _count; i++) {
			ret.append(_keys[i]);
			ret.append(" = ");
			ret.append(_values[i].toString());
			if (i < _count - 1)
				ret.append(", ");
		}
		ret.append(']');
		return ret.toString();
	}
}
