package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.word.documentModel.ILengthProvider;
import com.fenlerel.util.ArrayUtils;

import java.io.Serializable;

public abstract class TextNodeBase<T extends ILengthProvider> implements ILengthProvider, Serializable
{
	private static final long serialVersionUID = 2514352320551658240L;
	
	/**
	 * How many elements are occupied in the _objects and _ends array.
	 */
	int _length;
	/**
	 * This is a cumulative array with the ends of all contained
	 * objects in _objects.
	 */
	int[] _ends;
	/**
	 * Array of nodes or containers in this node.
	 */
	T[] _objects;
	
	
	/**
	 * This constructor starts with a default capacity.
	 */
	public TextNodeBase()
	{
		// Entry 0 is a sentinel with end 0 and no object. This keeps _ends[i - 1] valid for every
		// real entry i >= 1 and makes an empty node report length 0.
		_ends = new int[getInitialCapacity()];
		_objects = createArray(getInitialCapacity());
		
		_ends[0] = 0;
		_objects[0] = null;
		_length = 1;
	}	
	
	/**
	 * Resizes both backing arrays to newSize.
	 */
	private void resize(int newSize)
	{
		// Only the occupied entries are copied, so newSize must be at least _length.
		int[] newEnds = new int[newSize];
		T[] newObjects = createArray(newSize);
		System.arraycopy(_ends, 0, newEnds, 0, _length);
		System.arraycopy(_objects, 0, newObjects, 0, _length);
		_ends = newEnds;
		_objects = newObjects;
	}
	
	/**
	 * This method shifts entries n positions to the right, in order to create space for
	 * new inserts, and adds len to the ends of the shifted entries.
	 */
	protected void shiftEntries(int firstIndex, int positionsToShift, int len)
	{
		// The copy runs right to left, so overlapping entries are read before they are
		// overwritten. Entries before firstIndex keep their ends.
		assert getFreeSlots() >= positionsToShift;
		
		int nextIndex = _length -1;
		int lastIndexToShift = nextIndex + positionsToShift;
		
		while(nextIndex >= firstIndex)
		{
			_ends[lastIndexToShift] = _ends[nextIndex] + len;
			_objects[lastIndexToShift] = _objects[nextIndex];
			--lastIndexToShift;
			--nextIndex;
		}
	}
	
	
	protected void removeEntries(int firstIndexToRemove, int positionsToRemove, int len)
	{
		// Entries from firstIndexToRemove onward move left by positionsToRemove and lose len from
		// their ends. Callers must lower _length themselves.
		assert firstIndexToRemove >= 0;
		assert firstIndexToRemove - positionsToRemove >= 0;
		
		int nextIndex = firstIndexToRemove;
		
		while(nextIndex < _length)
		{
			_objects[nextIndex - positionsToRemove] = _objects[nextIndex];
			assert _ends[nextIndex] - len >= 0;
			_ends[nextIndex - positionsToRemove] = _ends[nextIndex] - len;
			++nextIndex;
		}
		
		for(int i = _length - positionsToRemove; i < _length; ++i)
		{
			_objects[i] =  null;
			_ends[i] = 0;
		}
	}
	
	protected int appendAll(T[] sourceArray, int firstIndex, int lenToCopy)
	{
		int localLen;
		int localStart = _length;
		
		//copy only up to the max node capacity
		lenToCopy = Math.min(getRemainingCapacity(), lenToCopy);
		
		while(lenToCopy > getFreeSlots())
		{
			grow();
		}
		
		T obj = null;
		
		for(int i = firstIndex; i < firstIndex + lenToCopy; ++i)
		{
			obj = sourceArray[i];
			localLen = obj.getLength();
			_ends[localStart] = _ends[localStart - 1] + localLen;
			_objects[localStart] = obj;
			++_length;
			++localStart;
		}
		
		return lenToCopy;
	}

	protected void appendChecked(T object)
	{
		growIfFull();
		append(object);
	}
	
	@Override
	public int getLength()
	{
		return _ends[_length - 1];
	}
	
	protected abstract int getInitialCapacity(); 
	
	/**
	 * The number of free slots in each backing array
	 */
	protected int getFreeSlots()
	{
		// These are physical slots in the arrays. getRemainingCapacity counts against
		// getMaxSize(). Both include the sentinel.
		return _ends.length - _length; 
	}
	
	public int getRemainingCapacity()
	{
		return getMaxSize() - _length;
	}	
	
	protected void grow()
	{
		// The arrays grow linearly by one initial-capacity block.
		int increment = getInitialCapacity();		
		int newSize = _ends.length + increment;
		resize(newSize);
	}

	protected void growIfFull()
	{
		if(_length == _ends.length)
		{
			grow();
		}
	}

	protected void append(T object)
	{
		int localLen =  object.getLength();
		_ends[_length] = _ends[_length - 1] + localLen;
		_objects[_length] = object;
		++_length;
	}
	
	/**
	 * Adds 'offset' to every end from startIndex till the end
	 */
	protected void shiftEnds(int startIndex, int offset)
	{
		for (int i = startIndex; i < _length; i++)
		{
			_ends[i] += offset;
		}
	}

	protected abstract int getMaxSize();
	
	public boolean isFull()
	{
		return _length == getMaxSize();
	}
	
	protected abstract T[] createArray(int len);

	protected void ensureCapacity(int size)
	{
		assert size <= getMaxSize();
		if(_length < size)
		{
			int init = getInitialCapacity();
			// The size is rounded up to a multiple of the initial capacity. For example, 100 with
			// 64 gives 128.
			size = ((size + init - 1) / init) * init;
			resize(size);
		}
	}
	
	protected T getObjectAt(int requiredPos)
	{
		int index = findIndex(requiredPos);
		return _objects[index];
	}
	
	/**
	 * Returns the index of the entry that contains position pos.
	 */
	protected int findIndex(int pos)
	{
		assert pos >= 0 && pos <= _ends[_length - 1];
		int index = ArrayUtils.binarySearch(_ends, pos, 0, _length);
		// A position equal to an end belongs to the next entry. Each entry covers [_ends[i-1],
		// _ends[i]). With ends [0,5,9], pos 5 maps to index 2.
		if(_ends[index] == pos)
		{
			++index;
		}
		return index;
	}
}
