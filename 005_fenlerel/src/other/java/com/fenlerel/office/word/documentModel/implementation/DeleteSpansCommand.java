/*
 * Extends the span deletion record so that one holder, kept in slot 0 of the restore list, is
 * placed just before the deleted range on redo and removed again on undo.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.word.documentModel.properties.elementsTree.IElementsTree;

/**
 * Delete span metadata.
 *
 */
public class DeleteSpansCommand extends DeleteCommand<PropertiesHolder>
{
	private static final long serialVersionUID = -8936039508759907875L;
	boolean _firstSpanSet = false;
	
	public DeleteSpansCommand(int start, int length) 
	{
		super(start, length);
	}

	public void addRestoreObject(PropertiesHolder restoreObject, int restorePosition) 
	{
		// Slot 0 always holds the latest distinct holder, and the holder it replaces moves to the
		// end. Adding A at 5, B at 7, then C at 9 gives C@9, A@5, B@7. Adding the slot-0 instance
		// again stores nothing new.
		if(_restoreObjects.isEmpty())
		{
			super.addRestoreObject(restoreObject, restorePosition);
		}
		else if (_restoreObjects.get(0) != restoreObject)
		{//merge with first object
			super.addRestoreObject(_restoreObjects.get(0), _restorePositions.get(0));
			_restoreObjects.set(0, restoreObject);
			_restorePositions.set(0,restorePosition);
		}

		_firstSpanSet = true;
	}

	@Override
	public void clear()
	{
		super.clear();
		_firstSpanSet = false;
	}
	
	@Override
	public void redoDelete(IElementsTree<PropertiesHolder> tree)
	{
		if(_firstSpanSet)
		{//the first stored span is placed right before the deleted range
			tree.insertAt(_restoreObjects.get(0), _start-1);
		}
		super.redoDelete(tree);
	}
	

	@Override
	public void undoDelete(IElementsTree<PropertiesHolder> tree)
	{
		if(_firstSpanSet)
		{//remove the span placed before the deleted range
			tree.removeSpan(_start-1, _start);
		}
		super.undoDelete(tree);
	}
}
