/*
 * Keeps what a deletion over an elements tree of T holders needs in order to be repeated or
 * reversed: the deleted range, and the holders to put back with their positions. Subclasses add
 * steps around redoDelete and undoDelete.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.list.IntArrayList;
import com.fenlerel.office.word.documentModel.properties.elementsTree.IElementsTree;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Delete action metadata.
 * 
 *
 * @param <T> the properties holder type for which deletion is done.
 */
public abstract class DeleteCommand<T extends Serializable> implements Serializable
{
	/**
	 * Generated serial version ID. 
	 */
	private static final long serialVersionUID = 7277699318258500448L;

	/**
	 * These are parallel lists. Entry i of _restorePositions is where entry i of _restoreObjects
	 * goes back, and addRestoreObject and clear keep the two lists the same length.
	 */
	protected ArrayList<T> 		_restoreObjects;
	protected IntArrayList  	_restorePositions;
	protected int 				_start;
	protected int 				_length;
	
	public DeleteCommand(int start, int length) 
	{
		_restoreObjects = new ArrayList<T>();
		_restorePositions = new IntArrayList();
		_start = start;
		_length = length;
	}

	public void addRestoreObject(T restoreObject, int restorePosition) 
	{
		_restoreObjects.add(restoreObject);
		_restorePositions.add(restorePosition);
	}

	public void clear()
	{
		_restoreObjects.clear();
		_restorePositions.clear();
	}
	
	public void redoDelete(IElementsTree<T> tree)
	{
		tree.insertSpan(_start, _start + _length);
	}
	
	public void undoDelete(IElementsTree<T> tree)
	{
		// Reinsertion runs after shiftAt, so the recorded positions are applied to the shifted
		// tree, in the order they were recorded.
		tree.shiftAt(_start, _length);
		int cnt = _restoreObjects.size();
		for (int i = 0; i < cnt; i++)
		{
			T obj = _restoreObjects.get(i);
			int position = _restorePositions.get(i);
			tree.insertAt(obj, position);
		}
		
	}
}
