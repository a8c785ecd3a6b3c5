/*
 * Wraps an IndexedIterator of property iterators and passes iteration through unchanged, shifting
 * only the reported relative position by a fixed offset.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.word.documentModel.properties.ElementProperties;

class OffsetPropertiesIterator implements IndexedIterator {
    protected int offset;
    IndexedIterator<ElementProperties> iterator;

    /**
     * Untyped next required by the raw IndexedIterator; it returns nextElement.
     */
    @Override // java.util.Iterator
    public Object next() {
        return nextElement();
    }

    public OffsetPropertiesIterator(IndexedIterator<ElementProperties> indexedIterator, int offset) {
        this.offset = offset;
        this.iterator = indexedIterator;
    }

    @Override // java.util.Iterator
    public boolean hasNext() {
        return this.iterator.hasNext();
    }

    public ExtendedIterator<ElementProperties> nextElement() {
        return this.iterator.next();
    }

    @Override // java.util.Iterator
    public void remove() {
        this.iterator.remove();
    }

    /**
     * For example, an inner position of 15 with an offset of 10 gives 5.
     */
    @Override // com.fenlerel.office.word.documentModel.implementation.IndexedIterator
    public int getRelativePosition() {
        return this.iterator.getRelativePosition() - this.offset;
    }
}
