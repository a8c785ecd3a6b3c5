/*
 * Sets one cell, row or table property slot on the table holder at a position in the tables tree,
 * creating the holder if none starts there, and reverses that change. Each new properties holder
 * is stamped with the owner document's version. Undo relies on redo having left a holder whose run
 * starts at the position.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.undoredo.UndoCommand;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.documentModel.properties.elementsTree.IElementsTree;

/**
 * A command which handles !paragraph mark! when some specific properties (table row״ table or cell)
 * are added.
 * 
 *
 */
public class EndTableElementUndoCommand extends UndoCommand
{
	private static final long serialVersionUID = 6474538371543539272L;
	private TextDocument _textDoc;
	private int _position;
	private ElementProperties _properties;
	private ElementPropertiesType _type;
	

	/**
	 * Default constructor. 
	 * @param textDoc is the given TextDocument.
	 * @param position is the given position.
	 * @param properties is the given properties.
	 * @param type is the type of the given properties.
	 */
	public EndTableElementUndoCommand(TextDocument textDoc, int position,
			ElementProperties properties, ElementPropertiesType type)
	{
		super();
		this._textDoc = textDoc;
		this._position = position;
		this._properties = properties;
		this._type = type;
	}

	/* (non-Javadoc)
	 * @see com.fenlerel.office.undoredo.UndoCommand#clear()
	 */
	@Override
	public void clear()
	{
		this._textDoc = null;
		this._properties = null;
	}
	
	/* (non-Javadoc)
	 * @see com.fenlerel.office.undoredo.UndoCommand#redo()
	 */
	@Override
	public void redo()
	{
		IElementsTree<TablePropertiesHolder> tablesTree = this._textDoc.getTablesTree();
		int holderStart = this._textDoc.getTableStartBefore(this._position);
		TablePropertiesHolder holder;
		// An existing holder is reused only when its run starts exactly at the position. Otherwise
		// a new holder takes its table level from getTableStartBefore.
		if (this._position == tablesTree.getRunStart(this._position))
		{
			holder = tablesTree.get(this._position);
		}
		else
		{
			holder = new TablePropertiesHolder();
			holder._tableLevel = holderStart;
		}
		// For any type other than the three listed, no slot is set, but the holder is still
		// inserted.
		if (this._type == ElementPropertiesType.cellProperties)
		{
		  holder._cellPropertiesHolder = new PropertiesHolder(this._properties, this._textDoc.getOwner().getVersion());
		}
		else if (this._type == ElementPropertiesType.tableRowProperties)
		{
			holder._rowPropertiesHolder = new PropertiesHolder(this._properties, this._textDoc.getOwner().getVersion());
		}
		else if (this._type == ElementPropertiesType.tableProperties)
		{
			holder._tablePropertiesHolder = new PropertiesHolder(this._properties, this._textDoc.getOwner().getVersion());
		}
		// A reused holder is inserted again at the same position.
		tablesTree.insertAt(holder, this._position);
	}

	/* (non-Javadoc)
	 * @see com.fenlerel.office.undoredo.UndoCommand#undo()
	 */
	@Override
	public void undo()
	{
		IElementsTree<TablePropertiesHolder> tablesTree = this._textDoc.getTablesTree();
		// If no holder run starts at the position, there is nothing to clear. Assertions flag this
		// case, and with assertions disabled the method returns without change.
		if(this._position != tablesTree.getRunStart(this._position))
		{
			assert(false);
			return;
		}
		TablePropertiesHolder holder = tablesTree.get(this._position);
		if (this._type == ElementPropertiesType.cellProperties)
        {
          holder._cellPropertiesHolder = null;
        }
		else if (this._type == ElementPropertiesType.tableRowProperties)
		{
			holder._rowPropertiesHolder = null;
		}
		else if (this._type == ElementPropertiesType.tableProperties)
		{
			holder._tablePropertiesHolder = null;
		}
		// The holder is removed only when it has no begin level and all three slots are empty. If
		// redo reused a holder that already had cell properties and added row properties, undo
		// clears only the row slot and keeps the holder.
		if ( holder._beginElementLevel <= 0 && holder._cellPropertiesHolder == null &&
		    holder._rowPropertiesHolder == null && holder._tablePropertiesHolder == null)
		{
		  tablesTree.removeSpan(this._position, this._position + 1);
		}
	}
}
