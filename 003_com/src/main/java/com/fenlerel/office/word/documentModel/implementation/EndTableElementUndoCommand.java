/*
 * Records the properties of one table element (cell, row or whole table) at a document position so
 * that the change can be undone and redone on the document's tables tree. Undo clears the matching
 * properties holder from the entry that starts at the position, and drops the entry once it
 * carries nothing. Redo reuses that entry or creates one, sets the holder stamped with the current
 * document version, and inserts it at the position. clear() nulls the document, so undo and redo
 * rely on it not having been called.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.undoredo.UndoCommand;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.documentModel.properties.elementsTree.IElementsTree;

public class EndTableElementUndoCommand extends UndoCommand
{
	private static final long					serialVersionUID	= 6474538371543539272L;
	private TextDocument						_textDoc;
	private int									_position;
	private ElementProperties					_properties;
	private ElementPropertiesType				_type;

	public EndTableElementUndoCommand(
			TextDocument textDoc,
			int position,
			ElementProperties properties,
			ElementPropertiesType type)
	{
		super();
		_textDoc = textDoc;
		_position = position;
		_properties = properties;
		_type = type;
	}

	@Override
	public void clear()
	{
		_textDoc = null;
		_properties = null;
	}

	@Override
	public void undo()
	{
		IElementsTree<TablePropertiesHolder> tablesTree = _textDoc.getTablesTree();
		// With no entry starting exactly at _position there is nothing to clear, so the assertion
		// fires when assertions are enabled and the method returns unchanged.
		if (_position != tablesTree.startOf(_position))
		{
			assert false;
			return;
		}
		TablePropertiesHolder tpHolder = tablesTree.get(_position);
		if (_type == ElementPropertiesType.cellProperties)
			tpHolder._cellPropertiesHolder = null;
		else if (_type == ElementPropertiesType.tableRowProperties)
			tpHolder._rowPropertiesHolder = null;
		else if (_type == ElementPropertiesType.tableProperties)
			tpHolder._tablePropertiesHolder = null;
		// Remove the holder once it no longer carries anything
		if (tpHolder._beginElementLevel <= 0)
		{
			// The range covers only the start position itself, so a position of 12 clears 12 up to
			// 13.
			if (tpHolder._cellPropertiesHolder == null && tpHolder._rowPropertiesHolder == null && tpHolder._tablePropertiesHolder == null)
				tablesTree.clearRange(_position, _position + 1);
		}
	}

	@Override
	public void redo()
	{
		TablePropertiesHolder tpHolder;
		IElementsTree<TablePropertiesHolder> tablesTree = _textDoc.getTablesTree();
		// The level is read before anything is inserted and is used only if a fresh holder has to
		// be built.
		int tableLevel = _textDoc.getTableLevel(_position);
		if (_position == tablesTree.startOf(_position))
			tpHolder = tablesTree.get(_position);
		else
		{
			tpHolder = new TablePropertiesHolder();
			tpHolder._tableLevel = tableLevel;
		}
		// A type other than these three sets no holder, yet the holder is still inserted below.
		if (_type == ElementPropertiesType.cellProperties)
			tpHolder._cellPropertiesHolder = new PropertiesHolder(_properties, _textDoc.getDocument().getDocumentVersion());
		else if (_type == ElementPropertiesType.tableRowProperties)
			tpHolder._rowPropertiesHolder = new PropertiesHolder(_properties, _textDoc.getDocument().getDocumentVersion());
		else if (_type == ElementPropertiesType.tableProperties)
			tpHolder._tablePropertiesHolder = new PropertiesHolder(_properties, _textDoc.getDocument().getDocumentVersion());
		tablesTree.insert(tpHolder, _position);
	}
}
