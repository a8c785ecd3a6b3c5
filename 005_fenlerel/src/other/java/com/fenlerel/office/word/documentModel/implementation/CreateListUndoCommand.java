package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.undoredo.UndoCommand;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;

/**
 * A command which handles list add. 
 * 
 *
 */
public class CreateListUndoCommand extends UndoCommand
{
	private static final long serialVersionUID = 6839803791282668557L;
	private TextDocument _txtDoc = null;
	private ElementProperties _listProps = null;
	
	/**
	 * Default constructor. 
	 * @param txtDoc - the given document.
	 * @param listProps - the given list properties.
	 */
	public CreateListUndoCommand(TextDocument txtDoc, ElementProperties listProps)
	{
		super();
		assert(txtDoc != null);
		assert(listProps != null);
		this._txtDoc = txtDoc;
		this._listProps = listProps;
	}
	
	/* (non-Javadoc)
	 * @see com.fenlerel.office.undoredo.UndoCommand#clear()
	 */
	@Override
	public void clear()
	{
		this._txtDoc = null;
		// After clear, neither redo nor undo may be called, since both dereference _txtDoc.
		this._listProps = null;
	}
	
	/* (non-Javadoc)
	 * @see com.fenlerel.office.undoredo.UndoCommand#redo()
	 */
	@Override
	public void redo()
	{
		// Redo appends the list properties at the end of the owner's list collection.
		this._txtDoc.getOwner()._lists.add(this._listProps);
	}

	/* (non-Javadoc)
	 * @see com.fenlerel.office.undoredo.UndoCommand#undo()
	 */
	@Override
	public void undo()
	{
		WordDocument wDoc = this._txtDoc.getOwner();
		// Undo removes the last entry rather than searching for _listProps, so it is correct only
		// if nothing was appended after this command's redo.
		int lastIndex = wDoc._lists.size();
		wDoc._lists.remove(lastIndex - 1);
	}
}
