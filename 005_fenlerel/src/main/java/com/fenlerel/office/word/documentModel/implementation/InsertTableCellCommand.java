/*
 * Inserts one new table cell beside the cell that contains a document position, as an undoable
 * step. apply() finds the cell and row runs in the tables tree at the nesting level found before
 * the position, picks a template cell, and copies its tables-tree holder and the paragraph and
 * span properties at its first index. It then inserts a single newline and calls redo(), which
 * places those copies into the tables, paragraphs and spans trees. redo() and undo() both end by
 * notifying observers about the outermost table run. apply() must run first, because redo() reads
 * the indices and holders it stores.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.undoredo.UndoCommand;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;
import com.fenlerel.office.word.documentModel.properties.NullProperty;
import com.fenlerel.office.word.documentModel.properties.WidthProperty;

public class InsertTableCellCommand extends UndoCommand
{
	/**
	 * Document being edited. clear() sets it to null, and redo() or undo() cannot run after that.
	 */
	private TextDocument _text;
	private int _position;
	private boolean _left;
	/**
	 * Nesting level from getTableStartBefore for the original position. Every run lookup in
	 * apply() uses it, except the notification range, which uses level 1.
	 */
	private int _level;
	/**
	 * Index of the new newline. The paragraph and span holders go here, and the cell holder goes
	 * one index later.
	 */
	private int _insertPos;
	/**
	 * Copy of the template cell's tables-tree holder. Its row and table parts are cleared unless
	 * the new cell goes at the row end.
	 */
	private TablePropertiesHolder table_Holder;
	private PropertiesHolder _spanHolder;
	private PropertiesHolder _paragraphHolder;
	/**
	 * Index just past the row that contains the position.
	 */
	private int _rowEnd;
	private int _notifyRangeStart;
	private int _notifyRangeLength;
	/**
	 * True when the new cell lands at or past the row end, so the row-closing role has to move to
	 * it.
	 */
	private boolean _insertAtRowEnd;
	private WidthProperty newCellWidth;
	
	private static final long serialVersionUID = 1116566173651524371L;

	public InsertTableCellCommand(TextDocument text, int position, boolean left, WidthProperty cellWidth)
	{
        _text = text;
        _position = position;
        _level = _text.getTableStartBefore(position);
        _left = left;
        // A new WidthProperty is built from the caller's type and value, so the command does not
        // hold the caller's object.
        newCellWidth = new WidthProperty(cellWidth.getType(), cellWidth.getValue());
	}
	
	@Override
	public void clear()
	{
        _text = null;
	}
 
	@Override
	public void redo()
	{
		TablePropertiesHolder c;
		if (_insertAtRowEnd)
		{
			// Before a cell is appended after the last one, a copy of the holder at the row end is
			// inserted at that index without its row and table parts. The old last cell then ends
			// as a plain cell, while the holder inserted below keeps the row parts and closes the
			// row.
			c = _text._tablesTree.get(_rowEnd).copyHolder();
            c._rowPropertiesHolder = null;
            c._tablePropertiesHolder = null;

            _text._tablesTree.insert(c, _rowEnd);
		}

		// Each redo works on a fresh copy, so the stored table_Holder is unchanged between
		// repeated redos.
		c = table_Holder.copyHolder();
        
        // the new cell gets the requested width and no vertical merge
        HashMapElementProperties mcc = new HashMapElementProperties();
        mcc.putProperty(503, newCellWidth);
        mcc.putProperty(519, NullProperty.nullProperty);
        
        ((PropertiesHolder)c._cellPropertiesHolder).addVersion(mcc, _text.getDocumentVersion());
        // Tables-tree entries sit one index after the newline they close, so the cell holder goes
        // at _insertPos + 1 while the paragraph and span holders go at _insertPos.
        _text._tablesTree.insert(c, _insertPos + 1);
        _text._paragraphsTree.insert(_paragraphHolder, _insertPos);
        _text._spansTree.insert(_spanHolder, _insertPos);

        // The run is one paragraph longer because of the inserted newline.
        _text.notifyParagraphsChanged(_notifyRangeStart, _notifyRangeLength + 1);
	}

	@Override
	public void undo()
	{
        // Only the row-end case touches the tables tree here: a copy of the saved holder, which
        // kept its row parts, is put back at _rowEnd.
        if (_insertAtRowEnd) _text._tablesTree.insertAt(table_Holder.copyHolder(), _rowEnd);
		
        _text.notifyParagraphsChanged(_notifyRangeStart, _notifyRangeLength);
	}
	
	void apply()
	{
		_notifyRangeStart = _text.getTableLevelIndex(_position, 1, ElementPropertiesType.tableProperties);
		_notifyRangeLength = _text.getTableRunLength(_notifyRangeStart, 1, ElementPropertiesType.tableProperties);
		
		int cellStart = _text.getTableLevelIndex(_position, _level, ElementPropertiesType.cellProperties);
		// pos is the end of the cell that holds the position: the cell start plus the cell's run
		// length.
		int pos = cellStart + _text.getTableRunLength(cellStart, _level, ElementPropertiesType.cellProperties);

		int rowStart = _text.getTableLevelIndex(_position, _level, ElementPropertiesType.tableRowProperties);
		_rowEnd = rowStart + _text.getTableRunLength(rowStart, _level, ElementPropertiesType.tableRowProperties);
		
        int version = _text.getDocumentVersion();
        
		int cClass;
		
        // Example with a row at [10,16) holding cells [10,13) and [13,16), and the position in the
        // first cell. Right of it: pos=13≠16, so cClass=16, cellStart=13 and _insertPos=13. Right
        // of the last cell: pos=16=_rowEnd, so _insertPos=16 and this is the row-end case. Left:
        // cClass=13 and _insertPos=10.
        if (!_left && (pos != _rowEnd))
		{
			cClass = _text.getTableRunLength(pos, _level, ElementPropertiesType.cellProperties);
			cClass += pos;
			cellStart = pos;
		}
		else
			cClass = pos;
        
		_insertPos = cellStart;
		if (!_left && (pos == _rowEnd))
			_insertPos = cClass;
		
        // The holder at cClass closes the template cell, and the new cell reuses its properties.
        table_Holder = _text._tablesTree.get(cClass).copyHolder();
        _insertAtRowEnd = _insertPos >= _rowEnd;
        if (!_insertAtRowEnd)
        {
        	table_Holder._rowPropertiesHolder = null;
        	table_Holder._tablePropertiesHolder = null;
        }
        
        // New paragraph and span properties are copied from the first index of the template cell
        // and stamped with the current document version.
        _spanHolder = new PropertiesHolder(_text._spansTree.get(cellStart).copy(), version);
        _paragraphHolder = new PropertiesHolder(_text._paragraphsTree.get(cellStart).copy(), version);
		
        StringBuilder sb = new StringBuilder();
        char c = '\n';
        sb.append(c);
        
        // The newline is inserted before redo() adds holders at _insertPos.
        _text.insertText(_insertPos, sb, false);
        
        redo();
	}
}
