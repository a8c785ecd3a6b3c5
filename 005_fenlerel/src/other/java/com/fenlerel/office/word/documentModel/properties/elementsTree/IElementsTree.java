/*
 * Contract for offset-keyed element storage: insert and fetch by offset, span insertion and
 * removal, key shifting, counting, run-start lookup and positioned iteration.
 */
package com.fenlerel.office.word.documentModel.properties.elementsTree;

import java.io.Serializable;

public interface IElementsTree<T> extends Serializable
{
	void insertAt(T obj, int offset);
	T get(int offset);
	void insertSpan(int start, int limit);
	void removeSpan(int start, int limit);
	void shiftAt(int offset, int delta);
	int countRange(int start, int limit);
	int getRunStart(int offset);
	int getPreviousRunStart(int offset);
	ElementsTreeIterator<T> iteratorAt(int offset);
	boolean isEmpty();
}
