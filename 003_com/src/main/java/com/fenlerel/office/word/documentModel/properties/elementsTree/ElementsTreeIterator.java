package com.fenlerel.office.word.documentModel.properties.elementsTree;

import java.util.ListIterator;

/**
 * A ListIterator that also reports the absolute key of the upcoming element.
 */
public interface ElementsTreeIterator<T>
	extends ListIterator<T>
{
	/**
	 * Returns the absolute key of the next element to be
	 * returned during iteration.
	 *
	 * @throws java.util.NoSuchElementException if there is no next element
	 */
	public int nextPosition();
}
