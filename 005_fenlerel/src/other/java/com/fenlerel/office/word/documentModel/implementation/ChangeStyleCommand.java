package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.undoredo.UndoCommand;

/**
 * Change style command. Notifies that the paragraphs in the given range changed due to style changes. 
 *
 */
public class ChangeStyleCommand extends UndoCommand
{
	private static final long serialVersionUID = 2516032940722442788L;
	private TextDocument _doc;
	private int _position, _length;
	
	protected ChangeStyleCommand(TextDocument doc, int position, int length)
	{
		_doc = doc;
		_position = position;
		_length = length;
	}

	@Override
	public void clear() 
	{
		_doc = null;
	}

	@Override
	public void redo() 
	{
		_doc.notifyParagraphsChanged(_position, _length);
	}

	@Override
	public void undo() 
	{
		// Undo only repeats the notification for the same range, because this command holds no
		// style data of its own to restore.
		redo ();
	}
	
}
