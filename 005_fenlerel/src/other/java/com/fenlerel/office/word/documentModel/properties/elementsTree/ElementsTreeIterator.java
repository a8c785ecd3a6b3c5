/*
 * List iterator that can also report its current element's offset.
 */
package com.fenlerel.office.word.documentModel.properties.elementsTree;

import java.util.ListIterator;

public interface ElementsTreeIterator<T> extends ListIterator<T> {
    int currentPosition();
}
