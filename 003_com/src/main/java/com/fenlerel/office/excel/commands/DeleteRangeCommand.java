/*
 * Undoable command that clears the value of every existing cell inside a selected range after
 * SaveCellsRangeCommand has captured that range for undo. captureSelection runs the superclass
 * capture and then clears the cells. redo runs the superclass redo, clears the same range again
 * and sets the workbook's eJu flag.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.exceptions.ErrorDialogs;

import java.util.Iterator;

import org.apache.poi.hssf.b.d;
import org.apache.poi.hssf.usermodel.ae;
import org.apache.poi.hssf.usermodel.af;
import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.f;

public class DeleteRangeCommand extends SaveCellsRangeCommand {

	private void clearRangeCells(aj sheet, ExcelViewer activity, d range) {

		Iterator it = sheet.blT();
		while (it.hasNext()) {
			af row = (af) it.next();
			int rIndex = row.blw();

			// When bmS() is true every row is visited; otherwise only rows aXz() through aXA()
			// inclusive, so a range of rows 2..4 skips rows 1 and 5.
			if (!range.bmS() && (rIndex < range.aXz() || range.aXA() < rIndex))
        continue;

			Iterator it2 = row.iterator();
			while (it2.hasNext()) {
				f cell = (f) it2.next();
				int cIndex = cell.bif();

				// The same rule for columns, using bmT(), aWD() and aWE().
				if (!range.bmT() && (cIndex < range.aWD() || range.aWE() < cIndex))
          continue;

				cell.c((ae) null);
				sheet.getWorkbook().s(cell);
			}
		}

		try {
			// The cells are already cleared at this point; a nonzero bmu() only adds a delayed
			// recalc_errors toast.
			if (sheet.getWorkbook().bmu() != 0) {
        if (activity != null) {
          activity.showToastLater(AppResources.AppStrings.recalc_errors);
        }
      }
		}
		catch (Throwable th) {
      if (activity != null) {
        ErrorDialogs.showError(activity, th);
      }
		}
	}
	
	@Override
	public int getCommandId() {
		return 15;
	}
  
	@Override
	public void captureSelection(ExcelViewer activity, aj sheet, d selection) {
		super.captureSelection(activity, sheet, selection);
		clearRangeCells(sheet, activity, selection);
	}
	
	@Override
	public void redo() {
		super.redo();
		aj sheet = _workbook.FP(_sheetId);
		// A null activity means redo never shows a toast or an error dialog.
		clearRangeCells(sheet, null, _selection);
		_workbook.eJu = true;
	}
}
