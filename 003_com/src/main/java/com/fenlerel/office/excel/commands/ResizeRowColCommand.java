/*
 * Records a resize of one row or column so it can be undone and redone. initialize stores the
 * index, the original size passed in, and the new size read back from the sheet. undo and redo
 * then apply one size or the other through applySize. save writes the flag, sheet id, index,
 * original size and new size in that order, and load reads them in the same order and applies the
 * new size.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.excel.ExcelViewer;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hssf.usermodel.af;
import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;

public class ResizeRowColCommand extends ExcelUndoCommand
{
	boolean _bIsRow;
	int _index;
	int _sheetId;
	int _newSize;
	int _originalSize;
	an _workbook;
	
    /**
     * Both sizes arrive already narrowed to short. A row missing at _index is made with FG before
     * cA is called on it. Any Throwable is caught and dropped, so undo and redo still go on to
     * call EF afterwards.
     */
    private void applySize(aj sheet, short origSize, short newSize)
    {
    	try
        {
	        if (_bIsRow)
	        {
	        	af row = sheet.FJ(_index);
	        	if (row == null)
	        		row = sheet.FG(_index);
	        	row.cA(newSize);   
	        }	
	        else
	        	sheet.t(_index, newSize, true);
	        
	        // The change passed on is newSize minus origSize. For example, original 300 and new
	        // 450 gives +150 on redo and -150 on undo.
	        _workbook.a(_bIsRow, _index, (short) (newSize - origSize));
        } catch (Throwable t)
        {
        }
    }

	@Override
	public void load(ExcelViewer xlsView, an workbook, RandomAccessFile raf) throws IOException 
	{
		_bIsRow = raf.readBoolean();
		_sheetId = raf.readInt();
		aj sheet = workbook.FP(_sheetId);
		_index = raf.readInt();
		_originalSize = raf.readInt();
		_newSize = raf.readInt();
		_workbook = workbook;
				
		// A negative index skips the resize, but the fields read are still kept for later undo and
		// redo.
		if (_index >= 0)
			applySize(sheet, (short) _originalSize, (short) _newSize);
	}

	public void initialize(an workbook, aj sheet, boolean bIsRow, int index, int originalSize)
	{
		_workbook = workbook;
		_sheetId = _workbook.f(sheet);
		_bIsRow = bIsRow;
		_index = index;
		_originalSize = originalSize;
		// The new size is taken from the sheet after the resize has already happened. For a row
		// that does not exist, it is taken from aSw() instead.
		if (bIsRow)
		{
			af row = sheet.FJ(_index);
			if (row == null)
				_newSize = sheet.aSw();
			else
				_newSize = row.bcv();
		} 
		else
		{		
			_newSize = sheet.h(_index, false);
		}
		_workbook.EF();
	}

	@Override
	public void save(RandomAccessFile raf) throws IOException 
	{
		raf.writeBoolean(_bIsRow);
		raf.writeInt(_sheetId);
		raf.writeInt(_index);
		raf.writeInt(_originalSize);
		raf.writeInt(_newSize);
	}
	
	@Override
	public void clear() 
	{
		_workbook = null;
	}

	@Override
	public void undo() 
	{
		applySize(_workbook.FP(_sheetId), (short) _newSize, (short) _originalSize);
		_workbook.EF();
	}
	
	@Override
	public void redo() 
	{
		applySize(_workbook.FP(_sheetId), (short) _originalSize, (short) _newSize);
		_workbook.EF();
	}

	@Override
	public int getCommandId() 
	{
		return 18;
	}
}
