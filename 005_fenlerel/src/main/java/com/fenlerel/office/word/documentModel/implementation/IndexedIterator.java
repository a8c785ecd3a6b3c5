/*
 * Iterator that yields ExtendedIterators and also reports an int relative position.
 */
package com.fenlerel.office.word.documentModel.implementation;

import java.util.Iterator;

public interface IndexedIterator<T> extends Iterator<ExtendedIterator<T>> {
    int getRelativePosition();
}
