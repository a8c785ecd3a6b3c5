/*
 * Inserts a new table row above or below the row that contains a document position, as an undoable
 * step. apply() walks that row cell by cell at the nesting level found before the position. For
 * each cell it copies the cell's closing tables-tree holder and the span and paragraph properties
 * at the cell's first index. It then inserts one newline per cell at the row start or the row end
 * and calls redo(). redo() places the copies into the tables, paragraphs and spans trees,
 * adjusting property 519 where it is 0, and notifies observers about the table run. When a row is
 * added below the table's last row, the table-closing holder is moved to the new row.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.undoredo.UndoCommand;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.NullProperty;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.SingleElementProperties;

import java.util.ArrayList;

public class InsertTableRowCommand extends UndoCommand
{
	private TextDocument _text;
	private int _position;
	private boolean _above;
	private int _level;
	/**
	 * One entry per cell of the source row. The same index lines up across all three lists.
	 */
	private ArrayList<TablePropertiesHolder> tableHolders = new ArrayList<TablePropertiesHolder>();
	private ArrayList<PropertiesHolder> paragraphHolders = new ArrayList<PropertiesHolder>();
	private ArrayList<PropertiesHolder> spanHolders = new ArrayList<PropertiesHolder>();
	/**
	 * Row start when inserting above, row end when inserting below. The new newlines begin here.
	 */
	private int _insertPosition;
	/**
	 * Index just past the table run at _level.
	 */
	private int _tableEnd;
	private int _notifyRangeStart;
	private int _notifyRangeLength;
	/**
	 * Set when the copied row carries the table properties and the new row goes below it.
	 */
	private boolean _insertAtTableEnd;
	
	private static final long serialVersionUID = -3784679279496585256L;

	public InsertTableRowCommand(TextDocument text, int position, boolean above)
	{
        _text = text;
        _position = position;
        _above = above;
        _level = _text.getTableStartBefore(position);
	}
	
	@Override
	public void clear()
	{
		tableHolders.clear();
		paragraphHolders.clear();
		spanHolders.clear();
        _text = null;
	}
 
	@Override
	public void redo()
	{
		int count = tableHolders.size();
		TablePropertiesHolder c;
		
		if (_insertAtTableEnd)
		{
			// A copy of the holder at the old table end, without its table part, is inserted at
			// _tableEnd. The table properties then stay only on the copied holder of the new last
			// row.
			c = _text._tablesTree.get(_tableEnd).copyHolder();
			c._tablePropertiesHolder = null;
			_text._tablesTree.insert(c, _tableEnd);
		}

		for(int i = 0; i < count; i++)
		{
			c = tableHolders.get(i).copyHolder();

			PropertiesHolder ph = (PropertiesHolder)c._cellPropertiesHolder;
			// Cells with property 519 set to 0 are changed on their copies: the property is
			// cleared to the null property when inserting above, or set to 1 when inserting below.
			// Unset values and other values are copied unchanged.
			Property property = ph.getPropertyIfSet(519);
			if (property != null)
			{
				if (((IntProperty)property).getValue() == 0)
				{
					if (_above)
						ph.addVersion(new SingleElementProperties(519, 
							NullProperty.nullProperty), _text.getDocumentVersion());
					else
						ph.addVersion(new SingleElementProperties(519, 
							IntProperty.create(1)), _text.getDocumentVersion());
				}
			}
			
	        // The same one-index offset as the other tree inserts: the tables holder goes at +1
	        // relative to its paragraph and span.
	        _text._tablesTree.insert(c, _insertPosition + i + 1);
	        _text._paragraphsTree.insert(paragraphHolders.get(i), _insertPosition + i);
	        _text._spansTree.insert(spanHolders.get(i), _insertPosition + i);
			
		}

        // The run is longer by one paragraph per inserted cell.
        _text.notifyParagraphsChanged(_notifyRangeStart, _notifyRangeLength + tableHolders.size());
	}

	@Override
	public void undo()
	{
		if (_insertAtTableEnd)
		{
			// The table end is recomputed from _position, and a copy of the holder found there is
			// inserted back at _tableEnd.
			int pos = _text.getTableLevelIndex(_position, _level, ElementPropertiesType.tableProperties);
			pos += _text.getTableRunLength(pos, _level, ElementPropertiesType.tableProperties);
			TablePropertiesHolder c = _text._tablesTree.get(pos).copyHolder();
			_text._tablesTree.insert(c, _tableEnd);
		}
		
		_text.notifyParagraphsChanged(_notifyRangeStart, _notifyRangeLength);
	}
	
	void apply()
	{
		int tabpos = _text.getTableLevelIndex(_position, _level, ElementPropertiesType.tableProperties);
		_tableEnd = tabpos + _text.getTableRunLength(tabpos, _level, ElementPropertiesType.tableProperties);
		
		// This repeats the lookup that produced tabpos, so start equals tabpos.
		int start = _text.getTableLevelIndex(_position, _level, ElementPropertiesType.tableProperties);
		_notifyRangeStart = start;
		_notifyRangeLength = _text.getTableRunLength(start, _level, ElementPropertiesType.tableProperties);
		
        int version = _text.getDocumentVersion();
		
		int rowStart = _text.getTableLevelIndex(_position, _level, ElementPropertiesType.tableRowProperties);
		int rowEnd = rowStart + _text.getTableRunLength(rowStart, _level, ElementPropertiesType.tableRowProperties);
		
		int cellCount = 0;
		int pos = rowStart;
		int cClass;
		TablePropertiesHolder c;
		// Example with a row at [20,26) whose cells have run lengths 2 and 4. The first pass gives
		// cClass=22 and the second gives 26, so cellCount=2 and two newlines are inserted.
		while(pos < rowEnd)
		{
			cClass = pos + _text.getTableRunLength(pos, _level, ElementPropertiesType.cellProperties);
			c = _text._tablesTree.get(cClass).copyHolder();
			
			// Only the holder that closes the table carries table properties. Inserting above
			// strips them from the copy so the old last row still ends the table, while inserting
			// below keeps them and flags the table-end case.
			if (c._tablePropertiesHolder != null)
			{
				if (_above)
				{
					c._tablePropertiesHolder= null;
				}
				else
					_insertAtTableEnd = true;
			}
			
			tableHolders.add(c);
			spanHolders.add(new PropertiesHolder(_text._spansTree.get(pos).copy(), version));
	        paragraphHolders.add(new PropertiesHolder(_text._paragraphsTree.get(pos).copy(), version));
			
	        cellCount++;
	        pos = cClass;
		}
		
		StringBuilder sb = new StringBuilder();
        char d = '\n';
		for(int i = 0; i < cellCount; i++) sb.append(d);
		
		if (_above)
			_insertPosition = rowStart;
		else
			_insertPosition = rowEnd;
		
        _text.insertText(_insertPosition, sb, false);
        
        redo();
	}
}
