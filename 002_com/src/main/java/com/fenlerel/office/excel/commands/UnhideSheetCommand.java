/*
 * Records a set of sheet indices and calls the workbook's ab method on each with false, then tells
 * the viewer the sheets changed; redo repeats the false calls and undo makes the same calls with
 * true. The indices are persisted as an int count followed by one int per index, and readState
 * replays the whole operation from that data. Failures on a single index are swallowed so the
 * remaining indices are still processed.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.excel.ExcelViewer;

import java.io.RandomAccessFile;

import org.apache.poi.hssf.usermodel.at;

public class UnhideSheetCommand extends ExcelUndoCommand
{    
    protected at _workBook = null;

    /**
     * Holds a private copy of the caller's indices, so later changes to the caller's array do not
     * affect redo, undo or writeState.
     */
    protected int[] _sheets = null;

    protected ExcelViewer _excelViewer = null;

    @Override
    public void clear()
    {
        _workBook = null;
    }

    public void unhideSheets(ExcelViewer excelViewer, at workBook, int[] sheets)
    {
        try
        {
            // Cleared first so that a null sheets argument leaves no indices from an earlier call
            // for redo, undo or writeState to use.
            _sheets = null;
            _workBook = workBook;
            
            if (sheets != null)
            {
	            int count = sheets.length;
	            
	            if (count >= 0)
	            {
		            _sheets = new int[count];
		            
	        		for (int i = 0; i < count; i++)
	        		{
	        		    _sheets[i] = sheets[i];
	        		    
	        		    // Each call has its own try, so one index that throws does not stop the
	        		    // rest; for indices {2, 5}, a failure on 2 still runs ab on 5.
	        		    try
	        		    {
	        		    	_workBook.ab(sheets[i], false);
	        		    }
	        		    catch (Throwable e)
	        		    {
	        		    }
	        		}
	        		
	            	// The viewer is stored only on this path, so a null sheets argument leaves the
	            	// field unchanged and no change notification is sent.
	            	_excelViewer = excelViewer;
	        		
	        		if (_excelViewer != null)
	        			_excelViewer.onSheetsChanged();
	            }
	    	}
        }
	    catch (Throwable e)
	    {
       		if (_excelViewer != null)
       			_excelViewer.showError(e);
	    }
    }

    @Override
    public void redo()
    {
        try 
        {
            if (_sheets != null)
            {
	            int count = _sheets.length;
	            
	            if (count >= 0)
	            {
	        		for (int i = 0; i < count; i++)
	        		{
	        		    try
	        		    {
	        		    	_workBook.ab(_sheets[i], false);
	        		    }
	        		    catch (Throwable e)
	        		    {
	        		    }
	        		}
	        		
	        		if (_excelViewer != null)
	        			_excelViewer.onSheetsChanged();
	            }
            }
        }
        catch(Throwable e)
        {
        }
    }

    /**
     * Mirrors redo index for index, with true in place of false, then notifies the viewer once
     * after the loop.
     */
    @Override
    public void undo()
    {
        try
        {
            if (_sheets != null)
            {
	            int count = _sheets.length;
	            
	            if (count >= 0)
	            {
	        		for (int i = 0; i < count; i++)
	        		{
	        		    try
	        		    {
	        		    	_workBook.ab(_sheets[i], true);
	        		    }
	        		    catch (Throwable e)
	        		    {
	        		    }
	        		}
	        		
	        		if (_excelViewer != null)
	        			_excelViewer.onSheetsChanged();
	            }
            }
        }
        catch(Throwable e)
        {
        }
    }
    
    @Override
    public int getTypeId()
    {
        return CommandFactory.UNHIDE_SHEET_COMMAND;
    }

    /**
     * Expects the layout writeState produces; a length of zero or less leaves sheets null, which
     * unhideSheets treats as nothing to do.
     */
    @Override
    public void readState(ExcelViewer excelViewer, at workBook, RandomAccessFile raFile)
    {
        try
        {
            int len = raFile.readInt();
            int[] sheets = null;
            
            if (len > 0)
            {
            	sheets = new int[len];
            
            	for (int i = 0; i<len; i++)
                {
            		sheets[i] = raFile.readInt();
                }

            }

            // Replays the operation against the given workbook, so reading state also applies ab
            // to each stored index.
            unhideSheets(excelViewer, workBook, sheets);
        }
        catch(Throwable e)
        {
        	throw sneakyThrow(e);
        }
    }

    @Override
    public void writeState(RandomAccessFile raFile)
    {
        try
        {
            // A null array writes a count of 0; for {2, 5} the file receives 2, 2, 5.
            int count = (_sheets != null) ? _sheets.length : 0;
            
            if (count < 0)
            	count = 0;
            
            raFile.writeInt(count);
            
        	for (int i = 0; i < count; i++)
            {
        		raFile.writeInt(_sheets[i]);
            }
        }
        catch (Throwable e)
        {
        	throw sneakyThrow(e);
        }
    }

    // Rethrows any exception, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
