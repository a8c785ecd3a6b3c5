/*
 * Iterator that can also report reaching the end of a run or a section.
 */
package com.fenlerel.office.word.documentModel.implementation;

import java.util.Iterator;

public interface ExtendedIterator<T> extends Iterator<T> {
    boolean isEndOfRun();

    boolean isEndOfSection();
}
