/*
 * Changes the visibility of a range of rows or columns on one sheet through the inherited
 * applyVisibilityRange, passing true on the first run and on redo and false on undo. The sheet is
 * kept as the int that r returns and is looked up again with LB each time. When the range is of
 * rows, the workbook's bSM is called afterwards and any failure there is ignored. State is
 * persisted as sheet number, first, last and the row flag, in that order on both sides.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.exceptions.ExceptionReporter;

import java.io.RandomAccessFile;

import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.at;

/**
 * Command which hides a range of rows or columns
 */
public class HideRowColumnCommand extends ShowHideBaseCommand
{
    int _first;
    int _last;

    @Override
    public void showOrHide(ExcelViewer excelViewer, am sheet, int row, int col, boolean bIsRow)
    {
        _workbook = sheet.Qb() ;
        _sheetId = _workbook.r(sheet);
        // The row and col parameters are stored as the first and last ends of the range; readState
        // passes its stored first and last in those two slots.
        _first=row;
        _last=col;
        _bIsRow=bIsRow;
        try
        {
            applyVisibilityRange(sheet, true, _first, _last);
        }
        catch(Throwable e)     
        {
            if (excelViewer != null)
            {
                ExceptionReporter.handleException(excelViewer, e);
            }
        }
        // This second step runs even when the first try failed and was reported, so bSM is still
        // attempted after a failed range update.
        try
        {
            if (_bIsRow)  
                sheet.Qb().bSM();
        }
        catch(Throwable e){}
   }

    /**
     * Performs the redo for this command.
     */
    @Override
    public void redo()
    {
        am sheet = _workbook.LB(_sheetId);
        applyVisibilityRange(sheet, true, _first, _last);
        try
        {
            if (_bIsRow)
                sheet.Qb().bSM();
        }
        catch(Throwable e){}
    }

    /**
     * Performs the undo for this command.
     */
    @Override
    public void undo()
    {
        am sheet = _workbook.LB(_sheetId);
        applyVisibilityRange(sheet, false, _first, _last);
        try
        {
            if (_bIsRow)
                sheet.Qb().bSM();
        }
        catch(Throwable e){}
    }
	
	@Override
	public int getTypeId() {
		
		return 21;
	}
	
	@Override
	public void readState(ExcelViewer excelViewer, at book, RandomAccessFile raf)
	{
		try
		{
            _sheetId = raf.readInt();
            am sheet = book.LB(_sheetId);
            int first = raf.readInt();
            int last = raf.readInt();
            boolean bisrow = raf.readBoolean();                        
            showOrHide(excelViewer, sheet, first, last, bisrow);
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
            raf.writeInt(_sheetId);
            raf.writeInt(_first);
            raf.writeInt(_last);
            raf.writeBoolean(_bIsRow);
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
