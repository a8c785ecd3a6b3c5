/*
 * An iterator over MarkedIterator groups that can also report a remaining count.
 */
package com.fenlerel.office.word.documentModel.implementation;

import java.util.Iterator;

public interface NestedIterator<T> extends Iterator<MarkedIterator<T>>
{
	public int remaining();
}
