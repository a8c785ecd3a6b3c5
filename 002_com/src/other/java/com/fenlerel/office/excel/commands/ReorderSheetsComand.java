/*
 * Moves a sheet from one position to another as an undoable command. reorderSheets and redo call
 * fw(old, new), and undo calls fw(new, old). Each of them then sets fCo, calls bTd and bTh, shows
 * the recalculation notice when bSL is nonzero, selects the sheet at its resulting position and
 * updates the tabs. Failures in these three are shown through the viewer's showError instead of
 * thrown, while readState and writeState rethrow. Only the two indices are saved, and readState
 * replays the move.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.excel.ExcelViewer;

import java.io.RandomAccessFile;

import org.apache.poi.hssf.usermodel.at;

public class ReorderSheetsComand extends ExcelUndoCommand
{
	private at _workBook;
	/**
	 * Source and destination positions. For example, a move from 0 to 2 is undone by fw(2, 0), and
	 * the selection follows the sheet to index 2 and back to 0.
	 */
	private int _sheetIndexOld = 0, _sheetIndexNew = 0;
	private ExcelViewer _excelViewer = null;

	public ReorderSheetsComand()
	{
	}

	@Override
    public void clear()
	{
		// Drops the workbook and viewer; the indices are kept.
		_workBook = null;
		_excelViewer = null;
	}

	public void reorderSheets(ExcelViewer excelViewer, at workBook, int sheetIndexOld, int sheetIndexNew)
	{
		try
		{
			// Fields are set before fw runs, so they hold the request even if the move fails.
			_workBook = workBook;
			_sheetIndexOld = sheetIndexOld;
			_sheetIndexNew = sheetIndexNew;
			_excelViewer = excelViewer;

			workBook.fw(_sheetIndexOld, _sheetIndexNew);
			workBook.fCo = true;
			_workBook.bTd();
			
			
			_workBook.bTh();
			// A failure while showing the notice is ignored, so it cannot skip the sheet selection
			// below.
			try{
				if(workBook.bSL()!=0 && excelViewer!=null)
					excelViewer.showMessage(AppResources.StringIds.formula_rec);
			}catch (Throwable ex) {
				// the recalculation notice is optional
			}
			
			if(_excelViewer != null){
				_excelViewer.selectSheet(_sheetIndexNew);
				_excelViewer.updateSheetTabs();
			}
			
    	}
    	catch ( Throwable th ) {
    		// With no viewer, the error is neither shown nor rethrown.
    		if ( _excelViewer != null )
    			_excelViewer.showError( th );
    	}
	}

	@Override
    public void redo()
	{
		try
		{
			_workBook.fw(_sheetIndexOld, _sheetIndexNew);
			_workBook.fCo = true;
			_workBook.bTd();
			
			_workBook.bTh();
			try{
				if(_workBook.bSL()!=0 && _excelViewer!=null)
					_excelViewer.showMessage(AppResources.StringIds.formula_rec);
			}catch (Throwable ex) {
				// the recalculation notice is optional
			}
			
			if(_excelViewer != null){
				_excelViewer.selectSheet(_sheetIndexNew);		
				_excelViewer.updateSheetTabs();
			}			
    	}
    	catch ( Throwable th ) {
    		if ( _excelViewer != null )
    			_excelViewer.showError( th );
    	}
	}

	@Override
    public void undo()
	{
		try
		{
			_workBook.fw(_sheetIndexNew, _sheetIndexOld);
			_workBook.fCo = true;
			_workBook.bTd();
			_workBook.bTh();
			try{
				if(_workBook.bSL()!=0 && _excelViewer!=null)
					_excelViewer.showMessage(AppResources.StringIds.formula_rec);
			}catch (Throwable ex) {
				// the recalculation notice is optional
			}
			
			if(_excelViewer != null){
				// Selects the original index, where undo has put the sheet back.
				_excelViewer.selectSheet(_sheetIndexOld);
				_excelViewer.updateSheetTabs();
			}
			
			
    	}
    	catch ( Throwable th ) {
    		if ( _excelViewer != null )
    			_excelViewer.showError( th );
    	}
	}

	@Override
    public int getTypeId()
	{
		return 36;
	}

    @Override
    public void readState( ExcelViewer excelViewer, at workbook, RandomAccessFile f )
    {
    	try {
    		int sheetOld = f.readInt();
    		int sheetNew = f.readInt();
            // Replaying through reorderSheets also selects the moved sheet and updates the tabs.
            reorderSheets( excelViewer, workbook, sheetOld, sheetNew );
    	} catch ( Throwable th ) {
    		throw sneakyThrow( th );
    	}
    }

    @Override
    public void writeState( RandomAccessFile f )
    {
    	try {
    		// Stream layout is the old index then the new one, matching readState.
    		f.writeInt( _sheetIndexOld );
    		f.writeInt( _sheetIndexNew );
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
