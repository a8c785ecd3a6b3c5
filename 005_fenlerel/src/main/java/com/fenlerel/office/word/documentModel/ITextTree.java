package com.fenlerel.office.word.documentModel;

import com.fenlerel.office.undoredo.UndoCommand;

import java.io.Serializable;

/**
 * Serializable text store whose insert and delete methods carry undo state.
 */
public interface ITextTree extends TextBuffer, Serializable
{
	/**
	 * The edit methods that take an UndoCommand also return one; setText and replaceText take
	 * none.
	 */
	UndoCommand deleteRange(int pos, int length, UndoCommand undoCommand);
	
	void setText(CharSequence text);

	UndoCommand insertText(int position, CharSequence str, UndoCommand undoCommand);
	
	void replaceText(int startPos, CharSequence newContents);
	
    CharSequence getSubSequence(int start, int end);
}
