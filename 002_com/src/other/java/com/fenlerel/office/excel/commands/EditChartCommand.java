/*
 * Replaces one chart object with another on a sheet as an undoable step. applyChartChange stores
 * both charts and calls b(sheet, old, new). redo repeats that call, and undo calls b with the two
 * charts swapped. After each call, a viewer, if present, selects the sheet and refreshes its views
 * and charts. The state is the sheet index followed by the old chart and then the new chart,
 * written and read through InsertChartCommand helpers.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.exceptions.ExceptionReporter;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hssf.usermodel.at;
import org.apache.poi.hssf.usermodel.l;

public class EditChartCommand extends ExcelUndoCommand
{

	@Override
	public void clear() {
		// Only these three fields are cleared. The viewer reference and the sheet index stay set.
		_workBook = null;
		_oldChart = null;
		_newChart = null;
	}

	public void applyChartChange(ExcelViewer excelViewer, at workbook, int sheetIdx, l oldChart, l newChart) {
		_workBook = workbook;
		_newChart = newChart;
		_oldChart = oldChart;
		_sheetIdx = sheetIdx;
		_excelViewer = excelViewer;
		try {
			// Here, errors go to ExceptionReporter. redo and undo swallow theirs silently.
			workbook.b(_sheetIdx, oldChart, newChart);
			if (_excelViewer != null) {
				_excelViewer.selectSheet(_sheetIdx);
				_excelViewer.refreshViews();
				_excelViewer.refreshCharts();
			}
		} catch (Throwable e) {
			ExceptionReporter.handleException(excelViewer, e);
		}
	}

	@Override
	public void redo() {
		try {
			// Same argument order as applyChartChange: old chart first, new chart second.
			_workBook.b(_sheetIdx, _oldChart, _newChart);
			if (_excelViewer != null) {
				_excelViewer.selectSheet(_sheetIdx);
				_excelViewer.refreshViews();
				_excelViewer.refreshCharts();
			}
		} catch (Throwable e) {
		}
	}

	@Override
	public void undo() {
		try {
			// The swapped pair puts the old chart back in place of the new one.
			_workBook.b(_sheetIdx, _newChart, _oldChart);
			if (_excelViewer != null) {
				_excelViewer.selectSheet(_sheetIdx);
				_excelViewer.refreshViews();
				_excelViewer.refreshCharts();
			}
		} catch (Throwable e) {
		}
	}

	@Override
	public int getTypeId() {
	    return 23;
	}

    @Override
    public void readState(ExcelViewer excelViewer, at workbook, RandomAccessFile ra)
    {
        try 
        {   
            int sheetIdx = ra.readInt();
            // Both charts are read in the order that writeState wrote them, then applied again as
            // a fresh change.
            l oldChart = InsertChartCommand.readChart(ra, workbook);
            l newChart = InsertChartCommand.readChart(ra, workbook);
            applyChartChange(excelViewer, workbook, sheetIdx, oldChart, newChart);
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
            
            // The old chart is written before the new one, which readState relies on.
            InsertChartCommand.writeChart(_oldChart, ra, _workBook);
            InsertChartCommand.writeChart(_newChart, ra, _workBook);
            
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

	at						_workBook;
	ExcelViewer 			_excelViewer = null;
	int                     _sheetIdx;
	/**
	 * Chart present before the change. undo restores it.
	 */
	l						_oldChart;
	l						_newChart;
	
}
