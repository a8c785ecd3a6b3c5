/*
 * List iterator that can also report whether it has reached the end of the list.
 */
package com.fenlerel.office.word.documentModel.implementation;

import java.util.ListIterator;

public interface ExtendedListIterator<T> extends ListIterator<T> {
    boolean isEndOfList();
}
