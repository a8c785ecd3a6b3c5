package com.fenlerel.office.util;

import java.util.ConcurrentModificationException;

/**
 * Base of an iterator over a collection that counts its changes: once the collection has changed
 * after the iterator was made, checkValidity throws ConcurrentModificationException.
 */
public abstract class CheckedIterator
{
	private final int expectedChangeCount;

	protected CheckedIterator()
	{
		expectedChangeCount = getChangeCount();
	}

	/**
	 * The change count of the collection walked.
	 */
	protected abstract int getChangeCount();

	protected final void checkValidity()
	{
		if (getChangeCount() != expectedChangeCount)
			throw new ConcurrentModificationException();
	}
}
