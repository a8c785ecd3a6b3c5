/*
 * Undo record for a text insertion in a TextTree: undo deletes the inserted range and keeps the
 * delete command it gets back, and redo undoes that command to restore the text, so undo must run
 * before redo.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.undoredo.UndoCommand;

public class TextTreeInsertTextUndoCommand extends UndoCommand
{
	public TextTreeInsertTextUndoCommand(TextTree tree,int startPos, int length)
	{
		_startPos = startPos;
		_length = length;
		_tree = tree;
	}
	public void extendLength(int lengthExtension)
	{
		_length += lengthExtension;
	}	
	/**
	 * True when startPos is the end of the inserted range, for example 10 + 3 == 13, so typing
	 * there can extend this command.
	 */
	public boolean isAdjacentAfter(int startPos)
	{
		return (int)(_startPos + _length) == startPos;
	}
	@Override
	public void clear()
	{
		if (_redoCommand != null)
		{
			_redoCommand.clear();
		}
		_redoCommand = null;
		_tree = null;
	}
	@Override
	public void redo()
	{
		assert(_redoCommand != null);
		_redoCommand.undo();
	}
	@Override
	public void undo()
	{
		assert(_tree != null);
		_redoCommand = _tree.deleteTextWithUndo(_startPos, (int)_length);		
	}
	private static final long serialVersionUID = -6268324483646209656L;
	int _length;
	TextTreeDeleteTextUndoCommand _redoCommand;
	TextTree _tree;
	int _startPos;
}
