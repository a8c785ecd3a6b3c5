/*
 * Undoable row deletion built on SaveCellsRangeCommand, following the column command but with row
 * bounds, bRY() as the upper limit and an extra false argument to a. After the base capture, a is
 * called from the first row below the selection with the negated row count as offset. redo repeats
 * that call after the base redo. undo applies the positive offset from the first selected row
 * before the base undo. bSM on Qb follows each step.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.exceptions.ExceptionReporter;

import org.apache.poi.hssf.b.d;
import org.apache.poi.hssf.usermodel.am;

public class DeleteRowsCommand extends SaveCellsRangeCommand
{
	@Override
	public int getTypeId()
	{
		return 3;
	}
	
    @Override
    public void captureSelection(ExcelViewer xls, am sd, d sel)
    {
        super.captureSelection(xls, sd, sel);

        int min = sel.bDa();
        int max = am.bRY();
        
        // For rows 10 to 14: row0=15, row1=20, and the offset is 10-15=-5. row1 is then raised to
        // bSc() when that is larger.
        int row0 = sel.bDb() + 1;
        int row1 = row0 - min + row0;

        row1 = Math.max(row1, sd.bSc());
            sd.a(row0, row1, min - row0, true, false, true,row0, max, false);
        try
        {
            int rc = sd.Qb().bSM();
            // The message appears only when bSM returns nonzero and a viewer exists; redo and undo
            // ignore the result.
            if (rc != 0 && xls !=  null)
                xls.showMessage(AppResources.StringIds.formula_rec);
        }
        catch (Throwable e)
        {
            if(xls != null)
                ExceptionReporter.report(xls, e);
        }        
    }

    @Override
    public void redo()
    {
        // The base redo runs before the offset, the same order as in captureSelection.
        super.redo();
        am sd = _workbook.LB(_sheetId);

        int min = _selection.bDa();
        int max = am.bRY();
        
        int row0 = _selection.bDb() + 1;
        int row1 = row0 - min + row0;

            row1 = Math.max(row1, sd.bSc());
            sd.a(row0, row1, min - row0, true, false, true,row0, max, false);

        try
        {
            sd.Qb().bSM();
        }
        catch (Throwable e)
        {
        }
    }

    @Override
    public void undo()
    {
        am sd = _workbook.LB(_sheetId);

        int row1 = _selection.bDa();
        int lastRow = sd.bSc();
        int row0 = _selection.bDb() + 1;
        int max = am.bRY();
        // Skipped when the selection starts past bSc(). Otherwise the offset row0 - row1 (+5 for
        // rows 10 to 14) runs from row1 up to bSc().
        if (row1 <= lastRow)
            sd.a(row1, lastRow, row0 - row1, true, false, true,row1, max, false);

        // The base undo runs after the offset, so the saved cells are written back last.
        super.undo();

        try
        {
            sd.Qb().bSM();
        }
        catch (Throwable e)
        {
        }
    }

   
}
