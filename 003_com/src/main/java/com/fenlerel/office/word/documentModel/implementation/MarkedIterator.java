/*
 * An Iterator that adds isFirst and isLast queries about its position.
 */
package com.fenlerel.office.word.documentModel.implementation;

import java.util.Iterator;

public interface MarkedIterator<T> extends Iterator<T>
{
	public boolean isFirst();

	public boolean isLast();
}
