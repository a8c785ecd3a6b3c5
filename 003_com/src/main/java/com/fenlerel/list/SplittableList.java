package com.fenlerel.list;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * A linked list that can be cut in two at an iterator's position, so a long run of layout
 * elements can be split into blocks.
 */
public class SplittableList<E> extends LinkedList<E> {
	private static final long serialVersionUID = 1L;

	/**
	 * An iterator placed after the last element.
	 */
	public ListIterator<E> listIteratorAtEnd() {
		return listIterator(size());
	}

	/**
	 * Moves the elements after the cursor of at into a new list and returns it; the elements
	 * before the cursor stay. at and every other iterator on this list are no longer valid
	 * afterwards.
	 */
	public SplittableList<E> splitAt(ListIterator<E> at) {
		SplittableList<E> tail = new SplittableList<E>();
		List<E> moved = subList(at.nextIndex(), size());
		tail.addAll(moved);
		moved.clear();
		return tail;
	}
}
