/*
 * Hides one sheet of a workbook as an undoable command. hideSheet records the workbook, sheet
 * index and viewer, calls ab with true, and moves the viewer's selection to the next sheet that
 * findNextVisibleSheet accepts. redo repeats those steps from the stored fields, while undo calls
 * ab with false and only refreshes. writeState stores just the sheet index, and readState reads it
 * back and replays hideSheet, so the restored command acts on whatever sheet has that index in the
 * workbook passed to readState.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.excel.ExcelViewer;

import java.io.RandomAccessFile;

import org.apache.poi.hssf.usermodel.at;

/**
 * Hide sheet Command
 */
public class HideSheetCommand extends ExcelUndoCommand
{  
    protected at _workBook = null;
    protected int _sheetIdx = -1;
    protected ExcelViewer _excelViewer = null;

    /**
     * Clears the inner class members
     */
    @Override
    public void clear()
    {
        _workBook = null;
    }
    
    /**
     * Scans forward from startIdx + 1 to the end, then wraps to 0 up to startIdx - 1, returning
     * the first index where both Hb and Hc are false; startIdx itself is never tested. For
     * example, with bSy() = 5 and startIdx = 3 the order is 4, 0, 1, 2. When no index qualifies it
     * returns -1, and callers then leave the selection unchanged.
     */
    private int findNextVisibleSheet(int startIdx)
    {
        int sheetCount = _workBook.bSy();
        for ( int i = startIdx + 1;  i < sheetCount; ++i)
        {
            if ( !_workBook.Hb(i) && !_workBook.Hc(i))
                return i;
        }
        for ( int i = 0;  i < startIdx; ++i)
        {
            if ( !_workBook.Hb(i) && !_workBook.Hc(i))
            return i;
        }
        return -1; // no visible sheet
    }

    public void hideSheet(ExcelViewer excelViewer, at workbook, int sheetIdx)
    {
        try
        {
            _workBook = workbook;
            _sheetIdx = sheetIdx;
            _workBook.ab(_sheetIdx, true);
            // _excelViewer is assigned only after ab returns, so if ab throws on a command whose
            // viewer was never set, the catch below still sees null and no error is shown.
            _excelViewer = excelViewer;
            if (_excelViewer != null)
            {                
                int nextIdx = findNextVisibleSheet(_sheetIdx);
                if ( nextIdx >= 0)
                    _excelViewer.selectSheet(nextIdx);
                _excelViewer.refreshView();            
            }
        }
        catch(Throwable e)
        {
            if (_excelViewer != null)                
            {
                _excelViewer.showError(e);
            }
        }
    }  

    /**
     * Performs the redo for this command.
     */
    @Override
    public void redo()
    {
        try
        {
            _workBook.ab(_sheetIdx, true);
            if (_excelViewer != null)
            {                                
                int nextIdx = findNextVisibleSheet(_sheetIdx);
                if ( nextIdx >= 0)
                    _excelViewer.selectSheet(nextIdx);
                _excelViewer.refreshView();
            }
        }
        catch(Throwable e)
        {
        }
    }


    @Override
    public void undo()
    {
        try
        {
            _workBook.ab(_sheetIdx, false);
            if (_excelViewer != null)
            {
                _excelViewer.refreshView(); // do not change selection                
            }
        }
        catch(Throwable e){}
    }

	@Override
	public int getTypeId() {
		
		return 43;
	}
	
	@Override
	public void readState(ExcelViewer excelViewer, at book, RandomAccessFile raf)
	{
		try
		{	        	        
            int sheetidx = raf.readInt();                        
            hideSheet(excelViewer, book, sheetidx);
		}
		catch (Throwable thr)
		{
			throw rethrow(thr);
		}
	}  
	
	@Override
	public void writeState(RandomAccessFile raf)
	{
		try
		{
            raf.writeInt(_sheetIdx);
		}
		catch (Throwable thr)
		{
			throw rethrow(thr);
		} 
	}

    /**
     * Rethrows any throwable without having to declare it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
