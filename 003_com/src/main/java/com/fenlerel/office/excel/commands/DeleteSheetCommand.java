/*
 * Undoable deletion of a whole sheet. deleteSheet keeps the removed sheet object, its name, the BJ
 * result for that index and the _onlyOneSelected flag, then calls ad. undo passes all of these to
 * the workbook's a method at the same index, and redo calls ad again without capturing anything
 * new. Each path sets eJu, runs the bmu check with a recalc_errors toast and refreshes the sheet
 * tabs when an activity is set. load replays a deletion from the sheet index that save writes.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.excel.ExcelViewer;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;

public class DeleteSheetCommand extends ExcelUndoCommand {
  an         _workBook;
  int        _sheetIdx;
  String     _name;
  aj         _deletedSheet;
  boolean    _onlyOneSelected; // only one sheet is selected = one tab is active
  ArrayList<Integer> _ownNameRecords;
  ExcelViewer _activity = null;
  
  public void deleteSheet(ExcelViewer activity, an xlb, int sheetIdx) {
    try {
      _workBook = xlb;
      _sheetIdx = sheetIdx;
      _activity = activity;
      // The sheet object, name and BJ result must be read before ad is called, because undo passes
      // only these values to a.
      _deletedSheet = xlb.FP(sheetIdx);
      _name = _workBook.fz(sheetIdx);
      
      _ownNameRecords = xlb.bmp().BJ(sheetIdx);
      // Only a bfh() count of exactly 1 stores true.
      _onlyOneSelected = xlb.bmp().aTT().bfh() == 1;
      
      xlb.ad(sheetIdx, true);
      xlb.eJu = true;
      xlb.bmJ();
      
      try {
        // A failure inside this check is swallowed, so the sheet tabs below are still refreshed.
        if (xlb.bmu() != 0) {
          if (activity != null) {
            activity.showToastLater(AppResources.AppStrings.recalc_errors);
          }
        }
      } catch (Throwable th2) { }

      if (_activity != null)
        _activity.refreshSheetTabs2();       
    }
    catch (Throwable th) {
      // Errors here go through the activity's own showError rather than ErrorDialogs.
      if (_activity != null)
        _activity.showError(th);
    }
  }

  @Override
  public void load(ExcelViewer activity, an wb, RandomAccessFile raf) throws IOException {
    int sIdx = raf.readInt();
    deleteSheet(activity, wb, sIdx );
  }

  @Override
  public void save(RandomAccessFile raf) throws IOException {
    raf.writeInt(_sheetIdx);
  }

  @Override
  public void clear() {
    // Only the workbook reference is dropped; _deletedSheet and _activity are kept.
    _workBook = null;
  }

  @Override
  public void undo() {
    try {
      _workBook.a(_sheetIdx, _name, _deletedSheet, _onlyOneSelected, _ownNameRecords);
      // After a, undo calls aTa, where deleteSheet and redo call bmJ instead.
      _workBook.aTa();
      _workBook.eJu = true;

      try {
        if (_workBook.bmu() != 0) {
          if (_activity != null) {
            _activity.showToastLater(AppResources.AppStrings.recalc_errors);
          }
        }
      } catch (Throwable th) { }

      if (_activity != null)
        _activity.refreshSheetTabs2();        
    }
    catch (Throwable th) {
      if (_activity != null)
        _activity.showError(th);
    }  
  }

  @Override
  public void redo() {
    try {
      // Redo reuses _sheetIdx and does not capture the sheet again, so a later undo restores the
      // sheet object from the first deletion.
      _workBook.ad(_sheetIdx, true);
      _workBook.eJu = true;
      _workBook.bmJ();

      try {
        if (_workBook.bmu() != 0) {
          if (_activity != null) {
            _activity.showToastLater(AppResources.AppStrings.recalc_errors);
          }
        }
      } catch (Throwable th) { }

      if (_activity != null)
        _activity.refreshSheetTabs2();        
    }
    catch (Throwable th) {
      if (_activity != null)
        _activity.showError(th);
    }
  }

  @Override
  public int getCommandId() {
    return 12;
  }

}
