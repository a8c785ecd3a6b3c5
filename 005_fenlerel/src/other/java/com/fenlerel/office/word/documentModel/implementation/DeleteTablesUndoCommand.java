/*
 * Extends the table deletion record with a level difference for the table holder at start - 1.
 * Redo lowers that holder's begin level by the difference after the base delete. Undo raises it
 * back before the base restore, so the two steps mirror each other.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.documentModel.properties.elementsTree.ElementsTreeIterator;
import com.fenlerel.office.word.documentModel.properties.elementsTree.IElementsTree;

/**
 * Delete tables metadata
 * 
 *
 */
public class DeleteTablesUndoCommand extends DeleteCommand<TablePropertiesHolder>
{
	private static final long serialVersionUID = 3125600487614995019L;
	/**
	 * level difference applied to the table holder right before the deleted range
	 */
	private int _beginsAtStart = 0;

	public DeleteTablesUndoCommand(int start, int length) 
	{
		super(start, length);
	}
	
	@Override
	public void redoDelete(IElementsTree<TablePropertiesHolder> tree)
	{
		super.redoDelete(tree);
		if (_beginsAtStart > 0)
		{
			ElementsTreeIterator<TablePropertiesHolder> it = tree.iteratorAt(_start - 1);
			assert(it.currentPosition() == _start - 1);
			TablePropertiesHolder holder = it.next();
			assert(holder.isApplicable(ElementPropertiesType.tableProperties));
			// With table level 3 and a difference of 2, the begin level becomes 1. A difference of
			// 3 would give 0 and fail the assertion.
			int beginTableLevel =  holder.getTableLevel() - _beginsAtStart;
			assert(beginTableLevel > 0);
			holder.setBeginElementLevel(beginTableLevel);
		}
	}
	
	@Override
	public void undoDelete(IElementsTree<TablePropertiesHolder> tree)
	{
		if (_beginsAtStart > 0)
		{
			ElementsTreeIterator<TablePropertiesHolder> it = tree.iteratorAt(_start - 1);
			assert(it.currentPosition() == _start - 1);
			TablePropertiesHolder holder = it.next();
			assert(holder.isApplicable(ElementPropertiesType.tableProperties));
			holder.setBeginElementLevel(holder.getTableLevel() + _beginsAtStart);
		}
		super.undoDelete(tree);
	}

	/**
	 * Sets the BeginsAtStart
	 * @param beginsAtStart starting difference
	 */
	void setBeginsAtStart (int beginsAtStart)
	{
		// Requiring start to be at least 2 keeps start - 1, the holder position that redo and undo
		// use, at 1 or above.
		assert(beginsAtStart > 0 && _start >= 2);
		_beginsAtStart = beginsAtStart;
	}
}
