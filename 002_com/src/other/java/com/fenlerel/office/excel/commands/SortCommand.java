/*
 * Sorts the rows of a stored cell range with RowSorter, using the current sortMode and ascending
 * flag, and keeps two row index lists for undo and redo. The list from getSortedRows is applied
 * right after sorting and again on redo; the list from getRowMapping is applied on undo. Both
 * replays build a new RowSorter over the sheet found by its stored index, so the commands depend
 * on _sheetId and _selection staying valid. State is written as the sheet index, the four range
 * bounds, the mode and a one-byte direction, and readState replays the sort from them.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.sort.RowSorter;

import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.at;

public class SortCommand extends ExcelUndoCommand
{
	transient org.apache.poi.hssf.b.b _selection;
	transient ArrayList<Integer> undoIndices = null;
	transient ArrayList<Integer> redoIndices = null;
	transient int sortMode = 0;
	transient boolean ascending = true;

	protected transient at _workbook = null;
	int _sheetId;
	
	/**
	 * Must be called before sort, because sort builds its RowSorter from the current mode;
	 * readState sets the mode before it calls sort.
	 */
	public void setSortMode(int value)
	{
		sortMode = value;
	}

	public void setAscending(boolean value)
	{
		ascending = value;
	}

	public void sort(ExcelViewer excelViewer, at workBook, am sheetData, org.apache.poi.hssf.b.b selection)
	{
	
		// save state
	      
        _workbook = workBook;
        _sheetId = _workbook.r(sheetData);
        // Stores the result of bTp on the selection; redo, undo and writeState all use this stored
        // range rather than the caller's object.
        _selection = selection.bTp();
        
        RowSorter rs = new RowSorter(sheetData, _selection, sortMode, ascending);
        rs.sortRows();
        
        // undoIndices is applied here and again on redo; redoIndices is applied only on undo.
        undoIndices = rs.getSortedRows();
        redoIndices = rs.getRowMapping();
        rs.moveRows(undoIndices);
        try
        {
        	_workbook.bSM();
        }
        catch (Throwable ex)
        {
        }
	}

	@Override
	public int getTypeId()
	{
		return CommandFactory.SORT_COMMAND;
	}

	@Override
	public void redo()
	{
		// Without a prior sort or readState there are no indices to apply, so nothing happens.
		if (undoIndices == null) return;
		am sheetData = _workbook.LB(_sheetId);
		new RowSorter(sheetData, _selection, sortMode, ascending).moveRows(undoIndices);
        try
        {
        	_workbook.bSM();
        }
        catch (Throwable ex)
        {
        }
	}
	
	@Override
	public void undo()
	{
		am sheetData = _workbook.LB(_sheetId);
		if (redoIndices == null) return;
		new RowSorter(sheetData, _selection, sortMode, ascending).moveRows(redoIndices);
        try
        {
        	_workbook.bSM();
        }
        catch (Throwable ex)
        {
        }
	}

	@Override
	public void readState(ExcelViewer excelViewer, at workBook, RandomAccessFile raFile)
	{
		try
		{
			int _firstRowIndex = 0;
			int _firstColIndex = 0;
			int _lastRowIndex = 0;
			int _lastColIndex = 0;
			
            _sheetId = raFile.readInt();
            
    		_firstRowIndex = raFile.readInt();
    		_lastRowIndex = raFile.readInt();
    		_firstColIndex = raFile.readInt();
    		_lastColIndex = raFile.readInt();

    		sortMode = raFile.readInt();
    		
            // Any nonzero byte reads back as ascending; writeState only ever writes 1 or 0.
            byte bAscending = raFile.readByte();

            if (bAscending == 0)
                ascending = false;
            else
                ascending = true;

            // The values are passed in the order they were read: first row, last row, first
            // column, last column.
            org.apache.poi.hssf.b.b cellRange = new org.apache.poi.hssf.b.b(_firstRowIndex, _lastRowIndex, _firstColIndex, _lastColIndex);
            
            sort(excelViewer, workBook, workBook.LB(_sheetId), cellRange);
		}
        catch (Throwable e)
        {
        	throw sneakyThrow(e);
        }
	}

	@Override
	public void writeState(RandomAccessFile raFile)
	{
		try
		{
            // The order here must match readState exactly: sheet index, first row, last row, first
            // column, last column, mode, then the direction byte.
            raFile.writeInt(_sheetId);
            
            raFile.writeInt(_selection.bDa());
        	raFile.writeInt(_selection.bDb());
        	raFile.writeInt(_selection.bCd());
        	raFile.writeInt(_selection.bCe());
        	
        	raFile.writeInt(sortMode);

            if (ascending)
                raFile.writeByte(1);
            else
            	raFile.writeByte(0);
		}
		catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	@Override
	public void clear()
	{
		_workbook = null;
	}

	// Rethrows any exception, checked ones included, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
