package com.fenlerel.list;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A growable list of int values without boxing.
 */
public class IntArrayList implements Serializable {
	private static final long serialVersionUID = 1L;
	private int[] data;
	private int size;

	public IntArrayList() {
		this(10);
	}

	public IntArrayList(int capacity) {
		data = new int[capacity > 0 ? capacity : 1];
	}

	private void ensureCapacity(int capacity) {
		if (capacity > data.length) {
			data = Arrays.copyOf(data, Math.max(capacity, data.length * 2));
		}
	}

	public int size() {
		return size;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	public void add(int value) {
		ensureCapacity(size + 1);
		data[size++] = value;
	}

	public void add(int index, int value) {
		if (index < 0 || index > size) {
			throw new IndexOutOfBoundsException(String.valueOf(index));
		}
		ensureCapacity(size + 1);
		System.arraycopy(data, index, data, index + 1, size - index);
		data[index] = value;
		size++;
	}

	public void addAll(IntArrayList other) {
		ensureCapacity(size + other.size);
		System.arraycopy(other.data, 0, data, size, other.size);
		size += other.size;
	}

	public int get(int index) {
		if (index < 0 || index >= size) {
			throw new IndexOutOfBoundsException(String.valueOf(index));
		}
		return data[index];
	}

	public int set(int index, int value) {
		int old = get(index);
		data[index] = value;
		return old;
	}

	public int removeAt(int index) {
		int old = get(index);
		System.arraycopy(data, index + 1, data, index, size - index - 1);
		size--;
		return old;
	}

	public int remove(int index) {
		return removeAt(index);
	}

	public void removeRange(int from, int to) {
		System.arraycopy(data, to, data, from, size - to);
		size -= to - from;
	}

	public int indexOf(int value) {
		for (int i = 0; i < size; i++) {
			if (data[i] == value) {
				return i;
			}
		}
		return -1;
	}

	public boolean contains(int value) {
		return indexOf(value) >= 0;
	}

	public int peek() {
		return get(size - 1);
	}

	public int pop() {
		return removeAt(size - 1);
	}

	public void push(int value) {
		add(value);
	}

	public void clear() {
		size = 0;
	}

	public void setSize(int newSize) {
		ensureCapacity(newSize);
		if (newSize > size) {
			Arrays.fill(data, size, newSize, 0);
		}
		size = newSize;
	}

	public int[] toArray() {
		return Arrays.copyOf(data, size);
	}

	public void sort() {
		Arrays.sort(data, 0, size);
	}
}
