/*
 * Iterates the values of an android SparseArray in index order, read through valueAt.
 */
package com.fenlerel.util;

import android.util.SparseArray;

import java.util.Iterator;

public class SparseArrayIterator<E> implements Iterator<E> {
	SparseArray<E> sparseArray;
	int _size;
	int index;

	public SparseArrayIterator(SparseArray<E> sparseArray) {
		this.sparseArray = sparseArray;

		// The size is read once here, so hasNext counts against the size at construction, not the
		// current one.
		_size = sparseArray.size();
		index = 0;
	}

	public boolean hasNext() {
		return index < _size;
	}

	public E next() {
		return sparseArray.valueAt(index++);
	}

	public void remove() {
		throw new UnsupportedOperationException("Not implemented.");
	}
}
