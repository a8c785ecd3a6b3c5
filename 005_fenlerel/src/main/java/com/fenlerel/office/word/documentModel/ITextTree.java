package com.fenlerel.office.word.documentModel;

import com.fenlerel.office.undoredo.UndoCommand;

import java.io.Serializable;

/**
 * Serializable text store whose insert and delete methods carry undo state.
 */
public interface ITextTree extends TextBuffer, Serializable
{
	/**
	 * The undoable edit methods take the previous UndoCommand, which they may extend, and return
	 * the command for this edit; insertText takes none.
	 */
	UndoCommand deleteTextUndoable(int pos, int length, UndoCommand undoCommand);

	UndoCommand insertTextUndoable(int position, CharSequence str, UndoCommand undoCommand);
	
	void insertText(int position, CharSequence str);
	
    CharSequence getText(int start, int length);
}
