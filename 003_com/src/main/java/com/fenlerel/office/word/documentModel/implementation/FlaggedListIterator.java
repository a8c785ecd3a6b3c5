/*
 * A ListIterator that can also report a marked flag through isMarked.
 */
package com.fenlerel.office.word.documentModel.implementation;

import java.util.ListIterator;

public interface FlaggedListIterator<T> extends ListIterator<T>
{
	boolean isMarked();
}
