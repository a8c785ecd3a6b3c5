/*
 * Undoable row deletion that saves the selected rows through SaveCellsRangeCommand and then shifts
 * formula rows below the deleted block up by the number of deleted rows. undo shifts them back
 * down before the superclass restores the saved cells. redo runs the superclass step and then
 * repeats the upward shift with the same arguments as captureSelection. bmv runs after each shift,
 * but only captureSelection reports a nonzero result to the user.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.exceptions.ErrorDialogs;

import org.apache.poi.hssf.b.d;
import org.apache.poi.hssf.usermodel.aj;

public class DeleteRowsCommand extends SaveCellsRangeCommand {
  
  @Override
  public int getCommandId() {
    return 3;
  }

  @Override
  public void captureSelection(ExcelViewer activity, aj sheet, d selection) {
    super.captureSelection(activity, sheet, selection);

    // shift rows up in formulas
    int rowFrom = selection.aXz();
    // blM() gives the column limit, which is passed as colEnd so the shift spans columns up to
    // that value.
    final int mrc = aj.blM();
    int rowDelEndPlus1 = selection.aXA() + 1;
    
    // The shifted span reaches at least getLastRowNum(), and at least rowDelEndPlus1 plus the deleted count
    // (8 + 3 = 11 in the example).
    int rowEnd = Math.max(rowDelEndPlus1 - rowFrom + rowDelEndPlus1, sheet.getLastRowNum());
    int colEnd = mrc;
    // The shift size is negative: deleting rows 5..7 gives rowFrom 5, rowDelEndPlus1 8 and a
    // shiftSize of 5 - 8 = -3.
    int shiftSize = -rowDelEndPlus1 + rowFrom;
    boolean onlyPtgAreaSpecials = true;
    boolean sheetLocal = false;
    boolean fixVertical = true;
    boolean anyShift = false;
    // The shift starts at the first row after the deleted block, which is passed both as the range
    // start and as the start-row argument.
    sheet.a(rowDelEndPlus1, rowEnd, shiftSize, onlyPtgAreaSpecials, sheetLocal, fixVertical, rowDelEndPlus1, colEnd, anyShift);

    try {
      if (sheet.getWorkbook().bmv() != 0) {
        if (activity != null) {
          activity.showToastLater(AppResources.AppStrings.recalc_errors);
        }
      }

    } catch (Throwable th) {
      if (activity != null) {
        ErrorDialogs.showError(activity, th);
      }
    }
  }

  @Override
  public void undo() {
    aj sheet = _workbook.FP(_sheetId);

    // shift rows back down in formulas
    int rowFrom = _selection.aXz();
    // Undo ends the range at getLastRowNum() alone, without the Math.max used when deleting.
    int rowEnd = sheet.getLastRowNum();
    int rowDelEndPlus1 = _selection.aXA() + 1;
    final int mrc = aj.blM();
    int colEnd = mrc;
    // A positive size reverses the deletion, for example +3 for rows 5..7.
    int shiftSize = rowDelEndPlus1 - rowFrom; // rows were deleted
    boolean onlyPtgAreaSpecials = true;
    boolean sheetLocal = false;
    boolean fixVertical = true;
    // The range starts at rowFrom because the rows moved up by the deletion now begin there.
    int startRow = rowFrom;
    boolean anyShift = false;
    // This skips the shift when the deleted block starts past getLastRowNum().
    if (rowFrom <= rowEnd) {
      sheet.a(rowFrom, rowEnd, shiftSize, onlyPtgAreaSpecials,
          sheetLocal, fixVertical, startRow, colEnd, anyShift);
    }

    // Formulas are shifted before the cells are restored, the reverse of the order in
    // captureSelection.
    super.undo();

    try {
      sheet.getWorkbook().bmv();
    } catch (Throwable th) { } // ignore
  }

  @Override
  public void redo() {
    // The superclass step runs first and the shift second, the same order as captureSelection.
    super.redo();
    
    aj sheet = _workbook.FP(_sheetId);

    // shift rows up in formulas
    int rowFrom = _selection.aXz();

    final int mrc = aj.blM();
    int rowDelEndPlus1 = _selection.aXA() + 1;
    int rowEnd = Math.max(rowDelEndPlus1 - rowFrom + rowDelEndPlus1, sheet.getLastRowNum());
    int colEnd = mrc;
    int shiftSize = -rowDelEndPlus1 + rowFrom; // rows are deleted
    boolean onlyPtgAreaSpecials = true;
    boolean sheetLocal = false;
    boolean fixVertical = true;
    boolean anyShift = false;
    sheet.a(rowDelEndPlus1, rowEnd, shiftSize, onlyPtgAreaSpecials, sheetLocal, fixVertical, rowDelEndPlus1, colEnd, anyShift);
    try {
      // Recalculation errors on redo are ignored and no toast is shown.
      sheet.getWorkbook().bmv();
    } catch (Throwable th) { } // ignore
  }

}
