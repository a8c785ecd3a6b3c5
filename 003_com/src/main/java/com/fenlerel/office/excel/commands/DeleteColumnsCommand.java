/*
 * Shifts the columns after the selection leftward through sheet.a, on top of the cell saving done
 * in SaveCellsRangeCommand. captureSelection and redo run the superclass step first and then
 * shift; undo shifts back first and then lets the superclass restore. Each shift is followed by
 * the workbook's bmv, and a nonzero result shows a toast only during captureSelection; undo and
 * redo ignore its result and any error.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.exceptions.ErrorDialogs;

import org.apache.poi.hssf.b.d;
import org.apache.poi.hssf.usermodel.aj;

public class DeleteColumnsCommand
  extends SaveCellsRangeCommand
{
  @Override
  public void captureSelection(ExcelViewer activity, aj sheet, d selection)
  {
    super.captureSelection(activity, sheet, selection);
    int dstcol = selection.aWD();
    int retainedWidth = aj.blN();
    int moveStart = selection.aWE() + 1;
    // Example: aWD()=2 and aWE()=4 give moveStart=5, moveWidth=-3 and moveStop=max(8, blX()), so
    // moveStop is at least moveStart plus the size of the width.
    int moveStop = Math.max(moveStart - dstcol + moveStart, sheet.blX());
    int moveWidth = dstcol - moveStart;
    sheet.a(moveStart, moveStop, moveWidth, true, false, true, moveStart, retainedWidth);
    try
    {
      int errors = sheet.getWorkbook().bmv();
      if ((activity != null) && (errors != 0))
        activity.showToastLater(AppResources.string.recalc_failed_message);
    }
    catch (Throwable e)
    {
      if (activity != null)
        ErrorDialogs.showError(activity, e);
    }
  }

  @Override
  public void undo()
  {
    aj sheet = this._workbook.FP(this._sheetId);
    int moveStart = this._selection.aWD();
    int moveStop = sheet.blX();
    int dstcol = this._selection.aWE() + 1;
    int retainedWidth = aj.blN();
    // Undo swaps the roles: it starts at aWD() with width aWE()+1-aWD(), which is +3 in the
    // example, and runs only when aWD() is not past blX().
    if (this._selection.aWD() <= moveStop)
      sheet.a(moveStart, moveStop, dstcol - moveStart, true, false, true, moveStart, retainedWidth);
    super.undo();
    try
    {
      sheet.getWorkbook().bmv();
    }
    catch (Throwable ignored)
    {
    }
  }

  @Override
  public void redo()
  {
    super.redo();
    aj sheet = this._workbook.FP(this._sheetId);
    int dstcol = this._selection.aWD();
    int retainedWidth = aj.blN();
    int moveStart = this._selection.aWE() + 1;
    int moveStop = Math.max(moveStart - dstcol + moveStart, sheet.blX());
    int moveWidth = dstcol - moveStart;
    sheet.a(moveStart, moveStop, moveWidth, true, false, true, moveStart, retainedWidth);
    try
    {
      sheet.getWorkbook().bmv();
    }
    catch (Throwable ignored)
    {
    }
  }

  @Override
  public int getCommandId()
  {
    return 4;
  }
}
