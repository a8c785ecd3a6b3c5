/*
 * Deletes a sheet as an undoable step. Before calling al, deleteSheet captures the sheet object,
 * its name, the list returned by He and whether bKN() is exactly 1, so that undo can hand all of
 * them back to a(...). redo repeats the deletion using the stored index, without capturing again.
 * After each step, a message is shown when bSL() is non-zero, and the viewer, if one is present,
 * refreshes. Only the index is persisted, and readState replays deleteSheet, which captures the
 * rest again from the given workbook.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.excel.ExcelViewer;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.at;

public class DeleteSheetCommand extends ExcelUndoCommand
{

	@Override
	public void clear() {
		// Only the workbook is dropped. The captured sheet, name and list stay referenced.
		_workBook = null;
	}

	/**
	 * Searches forward from orgIdx to the end, then wraps to 0..orgIdx - 1, skipping any index
	 * where Hb or Hc is true. orgIdx is checked because the following sheet has moved into it.
	 * Example: n = 4, orgIdx = 2 checks 2, 3, then 0, then 1. Returns -1 when none qualifies.
	 */
	private int findNextVisibleSheet(int orgIdx) {
		int n = _workBook.bSy();
		int i;
		for (i = orgIdx; i < n; i++) {
			if (!_workBook.Hb(i) && !_workBook.Hc(i))
				return i;
		}
		for (i = 0; i < orgIdx; i++) {
			if (!_workBook.Hb(i) && !_workBook.Hc(i))
				return i;
		}
		return -1;
	}

	public void deleteSheet(ExcelViewer excelViewer, at workbook, int sheetIdx) {
		try {
			_workBook = workbook;
			_sheetIdx = sheetIdx;
			_excelViewer = excelViewer;
			// These must be captured before al runs below, because undo passes them back to a(...)
			// to rebuild the sheet at _sheetIdx.
			_deletedSheet = workbook.LB(_sheetIdx);
			_name = workbook.jj(_sheetIdx);
			_ownNameRecords = workbook.bSH().He(_sheetIdx);
			
			_onlyOneSelected = workbook.bSH().bza().bKN() == 1;
			
			workbook.al(sheetIdx, true);
			workbook.fCo = true;
			workbook.bTd();
			_workBook.bTh();

			// recalculation problems must not stop the deletion
			try {
			// The inner try swallows anything thrown while checking or showing this message, so
			// the deletion still completes.
			if (workbook.bSL() != 0 && excelViewer != null)
				excelViewer.showMessage(AppResources.string.formula_rec);
			} catch (Throwable th) {}

			if (_excelViewer != null) {
	            // Reuses the parameter for the sheet to select, while _sheetIdx keeps the deleted
	            // index for redo and undo. For example, when three sheets are left and the sheet
	            // now at the deleted index is visible, that same index is selected.
	            if ((sheetIdx = findNextVisibleSheet(_sheetIdx)) >= 0)
					_excelViewer.selectSheet(sheetIdx);
				// Runs even when no sheet qualifies and the search returns -1.
				_excelViewer.refreshViews();
			}
		} catch (Throwable e) {
			// Errors are shown only when a viewer was given. Otherwise they are dropped.
			if (_excelViewer != null)
				_excelViewer.showError(e);
		}
	}

	@Override
	public void redo() {
		try {
			// Repeats the deletion steps of deleteSheet and depends on the values that deleteSheet
			// captured.
			_workBook.al(_sheetIdx, true);
			_workBook.fCo = true;
			_workBook.bTd();
			_workBook.bTh();

			try {
			if (_workBook.bSL() != 0 && _excelViewer != null)
				_excelViewer.showMessage(AppResources.string.formula_rec);
			} catch (Throwable th) {}

			if (_excelViewer != null) {
				int i;
	            if ((i = findNextVisibleSheet(_sheetIdx)) >= 0)
					_excelViewer.selectSheet(i);
				_excelViewer.refreshViews();
			}
		} catch (Throwable e) {
			if (_excelViewer != null)
				_excelViewer.showError(e);
		}
	}

	@Override
	public void undo() {
		try {
			// re-insert the deleted sheet
			_workBook.a(_sheetIdx, _name, _deletedSheet, _onlyOneSelected, _ownNameRecords);
	
			// Called after the reinsertion. Unlike deletion, undo does not call bTd.
			_workBook.byi();
	
			_workBook.fCo = true;
			_workBook.bTh();
	
			try {
			if (_workBook.bSL() != 0 && _excelViewer != null)
				_excelViewer.showMessage(AppResources.string.formula_rec);
			} catch (Throwable th) {}

			// Undo refreshes the views but does not change the selected sheet.
			if (_excelViewer != null)
				_excelViewer.refreshViews();
		} catch (Throwable e) {
			if (_excelViewer != null)
				_excelViewer.showError(e);
		}
	}

	@Override
	public int getTypeId() {
		return 12;
	}

	@Override
	public void readState(ExcelViewer excelViewer, at workbook, RandomAccessFile ra)
	{
	    try 
        {
            final int sheetIdx = ra.readInt();
            // Only the index is read. deleteSheet captures the sheet, name and list again from
            // this workbook.
            deleteSheet(excelViewer, workbook, sheetIdx);
        } 
	    catch(IOException e)
	    {
	        throw sneakyThrow(e);
	    }
	}

	@Override
	public void writeState(RandomAccessFile ra)
	{
	    try 
        {
            ra.writeInt(_sheetIdx);
        } 
	    catch(IOException e)
	    {
	        throw sneakyThrow(e);
	    }
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
	{
	    throw (T) t;
	}

	int                     _sheetIdx;
	/**
	 * The removed sheet, kept so that undo can reinsert it.
	 */
	am      				_deletedSheet;
	String                  _name;
	/**
	 * Result of He for the deleted index, returned through a(...) on undo.
	 */
	ArrayList<Integer>      _ownNameRecords;
	at						_workBook;
	/**
	 * May be null, and every use of it checks for null first.
	 */
	ExcelViewer 			_excelViewer = null;
	boolean 				_onlyOneSelected;
	
}
