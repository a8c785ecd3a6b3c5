/*
 * Wraps a NestedIterator of property iterators, passing hasNext, next and remove straight through,
 * while remaining reports the inner count minus a fixed offset. For example, an inner remaining of
 * 10 with offset 3 gives 7.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.word.documentModel.properties.ElementProperties;

/**
 * Implements the raw NestedIterator type, so next is declared as returning Object and nextElement
 * gives the typed result.
 */
class OffsetPropertiesIterator implements NestedIterator
{
	NestedIterator<ElementProperties> inner;
	protected int offset;

	public OffsetPropertiesIterator(NestedIterator<ElementProperties> inner, int offset)
	{
		this.offset = offset;
		this.inner = inner;
	}

	public MarkedIterator<ElementProperties> nextElement()
	{
		return inner.next();
	}

	@Override
	public int remaining()
	{
		return inner.remaining() - offset;
	}

	@Override
	public boolean hasNext()
	{
		return inner.hasNext();
	}

	@Override
	public Object next()
	{
		return nextElement();
	}

	@Override
	public void remove()
	{
		inner.remove();
	}
}
