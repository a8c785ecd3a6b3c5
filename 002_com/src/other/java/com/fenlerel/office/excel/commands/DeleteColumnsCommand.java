/*
 * Undoable column deletion built on SaveCellsRangeCommand, which captures and restores the
 * selected cells. After the base capture, a is called from the first column right of the
 * selection, with an offset equal to the negated column count. redo repeats that call after the
 * base redo. undo calls a with the positive offset from the first selected column, then lets the
 * base restore the cells. Each step ends with bSM on Qb.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.exceptions.ExceptionReporter;

import org.apache.poi.hssf.b.d;
import org.apache.poi.hssf.usermodel.am;

public class DeleteColumnsCommand extends SaveCellsRangeCommand
{
	@Override
	public int getTypeId()
	{
		return 4;
	}
	
    @Override
    public void captureSelection(ExcelViewer xls, am sd, d sel)
    {
        super.captureSelection(xls, sd, sel);

        int min = sel.bCd();
        int max = am.bRZ();
        
        // col0 is the first column after the selection, and col1 = 2*col0 - min reaches as far
        // beyond it as the selection is wide. For columns 2 to 4: col0=5, col1=8, and the offset
        // is 2-5=-3.
        int col0 = sel.bCe() + 1;
        int col1 = col0 - min + col0;

        // col1 is raised to bSi() when that is larger, so the range reaches at least that column.
        col1 = Math.max(col1, sd.bSi());
        sd.a(col0, col1, min - col0, true, false, true,col0, max);
        try
        {
            int rc = sd.Qb().bSM();
            // A nonzero result from bSM shows the formula_rec message. Without a viewer, the
            // message and any error report are skipped.
            if (rc != 0 && xls != null)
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
        // The base redo runs first and the offset second, the same order captureSelection uses.
        super.redo();
        am sd = _workbook.LB(_sheetId);

        int min = _selection.bCd();
        int max = am.bRZ();
        
        int col0 = _selection.bCe() + 1;
        int col1 = col0 - min + col0;

        col1 = Math.max(col1, sd.bSi());
        sd.a(col0, col1, min - col0, true, false, true,col0, max);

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

        // Undo applies the opposite offset col0 - col1 from the first selected column up to bSi();
        // for columns 2 to 4 this is +3 from column 2. The call is skipped when the selection
        // starts past bSi().
        int col1 = _selection.bCd();
        int maxOutline = sd.bSi();
        int col0 = _selection.bCe() + 1;
        int max = am.bRZ();
        if (_selection.bCd() <= maxOutline)
            sd.a(col1, maxOutline, col0 - col1, true, false, true, col1, max);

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
