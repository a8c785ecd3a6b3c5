/*
 * Removes a chart from a sheet as an undoable command and puts it back on undo through sheet.s.
 * execute reads the chart's index with sheet.r before calling workBook.b, and only the sheet index
 * and that chart index are saved. load finds the chart again by that index and reruns execute,
 * doing nothing when the index is outside the sheet's chart count.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.excel.ExcelViewer;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.h;

public class DeleteChartCommand extends ExcelUndoCommand
{
	public DeleteChartCommand()
	{
	}

    an _workBook;
    int _sheetIdx;
    int _chartIdx;
    h _chart;

	public void execute(ExcelViewer activity, an workBook, int sheetIndex, h chart)
	{
		_workBook = workBook;
		_sheetIdx = sheetIndex;
		_chart = chart;
		aj sheet = workBook.FP(sheetIndex);
		_chartIdx = sheet.r(chart);
		workBook.b(sheetIndex, chart);
	}

	@Override
	public void load(ExcelViewer activity, an wb, RandomAccessFile in)
	throws IOException
	{
		int sheetIdx = in.readInt();
		int chartIdx = in.readInt();

		aj sheet = wb.FP(sheetIdx);

		if ( chartIdx >= 0 && chartIdx < sheet.getChartCount() ) {
			execute(activity, wb, sheetIdx, sheet.Bu(chartIdx));
		}
	}

	@Override
	public void save(RandomAccessFile out) throws IOException
	{
		out.writeInt(_sheetIdx);
		out.writeInt(_chartIdx);
	}

	@Override
	public void clear()
	{
		_workBook = null;
	}

	@Override
	public void undo()
	{
		aj sheet = _workBook.FP(_sheetIdx);
		sheet.s(_chart);
	}

	@Override
	public void redo()
	{
		_workBook.b(_sheetIdx, _chart);
	}

	@Override
	public int getCommandId()
	{
		return 17;
	}
}
