/*
 * Renames one sheet as an undoable command, remembering the old name for undo. renameSheet, redo
 * and undo each call G with the sheet index and a name, then bTd and bTg, and then update the
 * viewer's sheet tabs when a viewer is set. Only the index and the new name are saved, so
 * readState reruns renameSheet, which reads the old name from the reloaded workbook.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.excel.ExcelViewer;

import java.io.RandomAccessFile;

import org.apache.poi.hssf.usermodel.at;

public class RenameSheetCommand extends ExcelUndoCommand
{
	String _newName;
	String _oldName;
	int _sheetIdx;
	at _workBook;

	ExcelViewer _excelViewer = null;

	public RenameSheetCommand()
	{
	}

	@Override
    public int getTypeId()
	{
		return 13;
	}

	public void renameSheet(ExcelViewer excelViewer, at workBook, int sheetIdx, String newSheetName)
	{
		_workBook = workBook;
		_sheetIdx = sheetIdx;
		// The old name must be read before G overwrites it.
		_oldName = workBook.jj(sheetIdx);
		_newName = newSheetName;
		workBook.G(sheetIdx, newSheetName);
		_workBook.bTd();
		workBook.bTg();

		_excelViewer = excelViewer;
		if (_excelViewer != null)
		{
			_excelViewer.updateSheetTabs();
		}
	}

	@Override
    public void redo()
	{
		_workBook.G(_sheetIdx, _newName);
		_workBook.bTd();
		_workBook.bTg();
		
		if(_excelViewer != null){
			_excelViewer.updateSheetTabs();
		}		
	}

	@Override
    public void undo()
	{
		_workBook.G(_sheetIdx, _oldName);
		_workBook.bTd();
		_workBook.bTg();
		
		if(_excelViewer != null){
			_excelViewer.updateSheetTabs();
		}
	}

	@Override
    public void clear()
	{
		// Releases only the workbook; the names, index and viewer stay.
		_workBook = null;
	}

    @Override
    public void readState( ExcelViewer excelViewer, at workbook, RandomAccessFile f )
    {
    	try {
    		// Read order matches writeState: the index, then the new name.
    		int sheetIdx = f.readInt();
    		String newName = f.readUTF();
    		renameSheet( excelViewer, workbook, sheetIdx, newName );
    	} catch ( Throwable th ) {
    		throw sneakyThrow( th );
    	}
    }

    @Override
    public void writeState( RandomAccessFile f )
    {
    	try {
    		f.writeInt( _sheetIdx );
    		f.writeUTF( _newName );
    	} catch ( Throwable th ) {
    		throw sneakyThrow( th );
    	}
    }

    // rethrows checked exceptions unchanged without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable th ) throws T
    {
    	throw (T) th;
    }
}
