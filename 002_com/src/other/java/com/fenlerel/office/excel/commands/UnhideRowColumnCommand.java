/*
 * Widens a row or column index range, records which indices in it pass the bIf test (rows) or the
 * jQ test (columns), then calls applyVisibilityRange over the range with false. redo calls
 * applyVisibilityAt (rows) or Z (columns) with false on each recorded index, undo makes the same
 * calls with true, and both then call XM on the workbook. The recorded list is written out as the
 * sheet index, the row flag, a count and the indices; readState rebuilds the list from that data
 * and immediately applies the same calls as redo.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.excel.ExcelViewer;

import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.ai;
import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.at;

public class UnhideRowColumnCommand extends ShowHideBaseCommand
{
    /**
     * Only ever appended to, by collectHidden and readState, so running showOrHide twice on one
     * instance adds the second range's indices after the first.
     */
    private ArrayList<Integer> _hiddenIndices = new ArrayList<Integer>();
	
	@Override
	public void showOrHide(ExcelViewer excelViewer, am sheetData, int startIndex, int endIndex, boolean bIsRow)
	{
        try
        {
            _workbook = sheetData.Qb();
            _sheetId = _workbook.r(sheetData);
            _bIsRow = bIsRow;
            
            // With a single index, for example 5, the range becomes 4 to 6; with index 0 only the
            // upper end grows, giving 0 to 1.
            if (startIndex == endIndex)
            {
                // Unhiding a single column/row:
                // expand the range to cover its neighbors too

            	if (startIndex - 1 >= 0)
            		startIndex--;

            	// The end is grown only while it stays below 0xffff for rows or 0xff for columns,
            	// so a row index of 0xfffe is not extended past itself.
            	if (endIndex + 1 < (bIsRow ? 0xffff : 0xff))
            		endIndex++;
            }
            
            if (startIndex <= endIndex)
            {
            	// Indices are recorded before applyVisibilityRange runs, so the list reflects the
            	// sheet as it was before this command changed it.
            	collectHidden(sheetData, startIndex, endIndex);
    			applyVisibilityRange(sheetData, false, startIndex, endIndex);
            }
        }
        catch (Throwable e)
        {
       		if (excelViewer != null)
       			excelViewer.showError(e);
        }
	}
	
	private void collectHidden(am sheetData, int startIndex, int endIndex)
	{
		if (_bIsRow)
		{
            for (int i = startIndex; i <= endIndex; i++)
            {
                ai row = sheetData.Lr(i);

                // Rows for which Lr returns null are never recorded, so undo and redo leave them
                // alone.
                if (row != null && row.bIf())
                	_hiddenIndices.add(i);
            }
		}
		else
		{
            for (int i = startIndex; i <= endIndex; i++)
            {
            	if (sheetData.jQ(i))
            		_hiddenIndices.add(i);
            }
		}
	}

	/**
	 * Shared by redo and readState; rows go through applyVisibilityAt and columns through the
	 * sheet's Z call, both with false.
	 */
	private void rehideAll(am sheetData)
	{
        if (_bIsRow)
        {
        	for (Integer aboutToShow : _hiddenIndices)
        	{
        		applyVisibilityAt(sheetData, aboutToShow, false);
        	}
        }
        else
        {
        	for (Integer aboutToShow : _hiddenIndices)
        	{
        		sheetData.Z(aboutToShow, false);
        	}
        }
	}

	@Override
	public void redo()
	{
		try
		{
        	am sheetData = _workbook.LB(_sheetId);
			rehideAll(sheetData);
	        sheetData.Qb().XM();
		}
		catch (Throwable e)
		{
			// Errors are printed and swallowed, so a failed redo leaves the command and its
			// recorded indices as they were.
			e.printStackTrace();
			// ignore
		}
	}
	
	@Override
	public void undo()
	{
		try
		{
        	am sheetData = _workbook.LB(_sheetId);

        	if (_bIsRow)
        	{
        		for (Integer aboutToShow : _hiddenIndices)
        		{
        			// Only the recorded indices are changed, so neighbours added by widening that
        			// did not pass the test are left alone here.
        			applyVisibilityAt(sheetData, aboutToShow, true);
        		}
        	}
        	else
        	{
        		for (Integer aboutToShow : _hiddenIndices)
        		{
        			sheetData.Z(aboutToShow, true);
        		}
        	}

        	sheetData.Qb().XM();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			// ignore
		}
	}

	@Override
	public int getTypeId()
	{
		return CommandFactory.UNHIDE_ROW_COLUMN;
	}

	@Override
	public void readState(ExcelViewer excelViewer, at workBook, RandomAccessFile raFile)
	{
		try
		{
            _sheetId = raFile.readInt();
            am sheetData = workBook.LB(_sheetId);
            // Read in the same order writeState writes: sheet index, boolean row flag, count, then
            // each index.
            _bIsRow = raFile.readBoolean();

            int count = raFile.readInt();
            
            for (int i = 0; i < count; i++)
            {
            	int index = raFile.readInt();
            	_hiddenIndices.add(index);
            }
            
            // Reading state also applies the recorded indices to the sheet, the same as redo does.
            rehideAll(sheetData);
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
            raFile.writeInt(_sheetId);
            raFile.writeBoolean(_bIsRow);
            raFile.writeInt(_hiddenIndices.size());

            for (Integer index : _hiddenIndices)
            {
            	raFile.writeInt(index);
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
