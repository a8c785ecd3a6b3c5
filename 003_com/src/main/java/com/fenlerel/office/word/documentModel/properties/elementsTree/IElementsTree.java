package com.fenlerel.office.word.documentModel.properties.elementsTree;

import java.io.Serializable;

/**
 * An ordered collection of records keyed by an <code>int</code>.
 * <p>
 * This interface is implemented by
 * {@link ElementsTree} and {@link ElementsTreeWPrepare} classes.
 */
public interface IElementsTree<T> extends Serializable {
	/**
	 * Inserts an element into the tree at the given position.
	 * @param e the element to insert
	 * @param pos the position to insert at. If the element with the same key
	 * as `pos` already exists, it's replaced with `e`.
	 */
	void insert(T e, int pos);

	/**
	 * Deletes the given range of elements from the tree.
	 * @param from start position of the range
	 * @param to end position of the range, excluding this value. I.e. to - from is the length of the range to be removed.
	 */
	void deleteRange(int from, int to);

	/**
	 * Clears the elements in a range in the tree, preserving the positions of the following elements.
	 * @param from start position of the range
	 * @param to end position of the range to be cleared, excluding this value.
	 */
	void clearRange(int from, int to);

	/**
	 * Shifts the indices of all elements in the tree starting from a given position, if any, by a positive value.
	 * No elements are actually deleted from the tree is this case.
	 * @param pos the start position
	 * @param shift the amount of shift that will be added to any element's position starting from <code>pos</code>
	 */
	void shiftFrom(int pos, int shift);

	/**
	 * Counts the number of elements that are inside the given range, <i>inclusive</i>
	 * from the left side.
	 * @param from the start position
	 * @param to the end position, exclusive
	 * @return number of elements in [from, to)
	 */
	int countRange(int from, int to);

	/**
	 * Checks whether the tree contains any elements at all.
	 * @return <code>true</code> if there are no elements in the tree.
	 */
	boolean isEmpty();

	/**
	 * Returns the key of the first element whose key is not less than the given position, or -1.
	 */
	int startOf(int pos);

	/**
	 * Returns an iterator starting from the first element whose key is not less than the given position.
	 * @param pos the position to iterate from.
	 * @return the new iterator
	 */
	ElementsTreeIterator<T> listIterator(int pos);

	/**
	 * Returns the key of the element before the one covering the given position, or -1.
	 */
	int prevOf(int pos);

	/**
	 * Returns the first element whose key is not less than the given position.
	 * @param pos position in the tree
	 * @return the element at the given position, or <code>null</code> if there is none.
	 */
	T get(int pos);
}
