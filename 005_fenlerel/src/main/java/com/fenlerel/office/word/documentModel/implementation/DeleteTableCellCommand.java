package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.undoredo.UndoCommand;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;

/**
 * A command which handles table cell deleting. 
 *
 */
public class DeleteTableCellCommand extends UndoCommand
{
	private static final long serialVersionUID = 6958269202887405867L;	
	private TextDocument _text;
	private TablePropertiesHolder _table_Holder;
	private int _cellStart;
	private int _cellLength ;
	private int _level;
	private int _notifyRangeStart;
	private int _notifyRangeLength;
	private boolean _clearPropertiesSet;
	
	/**
	 * Default constructor. 
	 * @param text
	 * @param cellStart
	 */
	public DeleteTableCellCommand(TextDocument text, int cellStart)
	{
		// Command for deleting one table cell. It restores its holder only when the cell ends its
		// row or table.
		super();
		this._text = text;
		this._cellStart = cellStart;
		// The nesting level is taken from the cell start. Later row and table lookups in apply use
		// this same level.
		this._level = this._text.getTableStartBefore(this._cellStart);
		this._cellLength = this._text.getTableRunLength(cellStart, this._level, ElementPropertiesType.cellProperties);
	}
	
	/* (non-Javadoc)
	 * @see com.fenlerel.office.undoredo.UndoCommand#undo()
	 */
	@Override
	public void undo()
	{
		// if first cell properties then we insert copy TablePropertiesHolder in cell at correct position
		if (this._table_Holder != null){
	    TablePropertiesHolder holder = this._text._tablesTree.get(this._cellStart);
	    // if clear properties was previously set then we clear the corresponding property
	    if (this._clearPropertiesSet)
	    {
	      holder._rowPropertiesHolder = null;
	    }
	    // Table properties are cleared only when redo copied them onto this holder.
	    if (this._table_Holder._tablePropertiesHolder != null)
	    {
	      holder._tablePropertiesHolder = null;
	    }
	    // A fresh copy is inserted back at the old cell end each time, so the saved holder is
	    // never shared with the tree across repeated undo and redo.
	    this._text._tablesTree.insertAt(this._table_Holder.copyHolder(), this._cellStart + this._cellLength);
	  }
	  this._text.notifyParagraphsChanged(this._notifyRangeStart, this._notifyRangeLength);
	}

	/* (non-Javadoc)
	 * @see com.fenlerel.office.undoredo.UndoCommand#redo()
	 */
	@Override
	public void redo()
	{
	  // copy the row and table properties of the removed end holder to the cell start
	  if (this._table_Holder != null)
	  {
	  	int version = this._text.getDocumentVersion();
	    TablePropertiesHolder holder = this._text._tablesTree.get(this._cellStart);
	    // check if properties are set
	    if (holder._rowPropertiesHolder == null)
	    {
	      holder._rowPropertiesHolder = new PropertiesHolder(this._table_Holder._rowPropertiesHolder.getProperties(), version);
	      // Records whether redo added the row properties, so undo removes exactly what redo
	      // added.
	      this._clearPropertiesSet = true;
	    }
	    else
	    {
	      this._clearPropertiesSet = false;
	    }
	    	     
	    if (this._table_Holder._tablePropertiesHolder != null)
      {
        holder._tablePropertiesHolder = new PropertiesHolder(
            this._table_Holder._tablePropertiesHolder.getProperties(), version);
      }
	  }
	  // The notified range is shorter by _cellLength because the cell's text is gone after redo.
	  // Undo notifies the full length.
	  this._text.notifyParagraphsChanged(this._notifyRangeStart, this._notifyRangeLength -this._cellLength);
	}
	
	/* (non-Javadoc)
	 * @see com.fenlerel.office.undoredo.UndoCommand#clear()
	 */
	@Override
	public void clear()
	{
		this._table_Holder = null;
		this._text = null;
	}
	
	public void apply()
	{
	  // The notify range covers the whole outermost table (level 1) that contains the cell, not
	  // just the nested one.
	  this._notifyRangeStart = this._text.getTableLevelIndex(this._cellStart, 1, ElementPropertiesType.tableProperties);
	  this._notifyRangeLength = this._text.getTableRunLength(this._notifyRangeStart, 1, ElementPropertiesType.tableProperties);
	  int cellEnd = this._cellStart + this._cellLength;
	  int rowStart;
	  int rowEnd;
	  int tableEnd;
	  rowStart = this._text.getTableLevelIndex(this._cellStart, this._level, ElementPropertiesType.tableRowProperties);
	  rowEnd = rowStart + this._text.getTableRunLength(rowStart, this._level, ElementPropertiesType.tableRowProperties);
    tableEnd = this._text.getTableLevelIndex(this._cellStart, this._level, ElementPropertiesType.tableProperties);
    tableEnd += this._text.getTableRunLength(tableEnd, this._level, ElementPropertiesType.tableProperties);
	  // Only a cell ending its row or table has an end holder carrying row or table properties.
	  // Otherwise _table_Holder stays null, and redo and undo only notify.
	  if (cellEnd == tableEnd || cellEnd == rowEnd)
	  {
      TablePropertiesHolder holder = this._text._tablesTree.get(cellEnd);
      // A copy is saved so later changes to the holder in the tree do not change what undo
      // restores.
      this._table_Holder = holder.copyHolder();
	  }
	  this.redo();
	}
}
