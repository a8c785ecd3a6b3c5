/*
 * Undoable chart edit that keeps both the old and the new chart objects. It calls the workbook's a
 * method with them in one order to apply the change and in the reverse order to undo it. save
 * writes the sheet index and then both charts through InsertChartCommand.saveChart, old first, and
 * load reads them back in that order before replaying editChart. The table is refreshed after each
 * successful step when an activity is set.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.exceptions.ErrorDialogs;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.h;

public class EditChartCommand extends ExcelUndoCommand {
  
  an         _workBook;
  int        _sheetIdx;
  h          _newChart;
  h          _oldChart;
  ExcelViewer _activity = null;
  
  /**
   * The fields are set before the try block, so save, undo and redo have their data even if
   * applying the change throws.
   */
  public void editChart(ExcelViewer activity, an xlb, int sheetIdx, h oldChart, h data) {
    _workBook = xlb;
    _newChart = data;
    _oldChart = oldChart;
    _sheetIdx = sheetIdx;
    _activity = activity;
    try {
      xlb.a(sheetIdx, oldChart, data);
      if (_activity != null) {
        _activity.refreshTable();
      }
    }
    catch (Throwable th) {
      ErrorDialogs.showError(activity, th);
    }

  }

  @Override
  public void load(ExcelViewer activity, an wb, RandomAccessFile raf) throws IOException {
    int sheetIdx = raf.readInt();

    // The old chart comes before the new one in the stream, matching save.
    h oldChart = InsertChartCommand.loadChart(raf, wb);

    h newChart = InsertChartCommand.loadChart(raf, wb);
    
    editChart(activity, wb, sheetIdx, oldChart, newChart);    
  }


  @Override
  public void save(RandomAccessFile raf) throws IOException {
    raf.writeInt(_sheetIdx);
    InsertChartCommand.saveChart(_oldChart, raf, _workBook);
    InsertChartCommand.saveChart(_newChart, raf, _workBook);
  }

  @Override
  public void clear() {
    _workBook = null;
    _oldChart = null;
    _newChart = null;
  }

  @Override
  public void undo() {
    try {
      // Swapping the arguments turns the edit back: the new chart is passed first and the old
      // chart second.
      _workBook.a(_sheetIdx, _newChart, _oldChart);
      if (_activity != null) {
        _activity.refreshTable();
      }
    }
    catch (Throwable th) {
      ErrorDialogs.showError(_activity, th);
    }
  }

  @Override
  public void redo() {
    try {
      // Redo repeats the argument order used in editChart.
      _workBook.a(_sheetIdx, _oldChart, _newChart);
      if (_activity != null) {
        _activity.refreshTable();
      }
    }
    catch (Throwable th) {
      ErrorDialogs.showError(_activity, th);
    }
  }

  @Override
  public int getCommandId() {
    return 23;
  }
}
