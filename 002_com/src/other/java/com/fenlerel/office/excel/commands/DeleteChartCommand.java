/*
 * Undoable removal of a chart from a sheet. deleteChart records the chart's position with u, then
 * calls b on the workbook. redo repeats b with the kept chart, and undo hands that same chart
 * object to v on the sheet. writeState saves the sheet and chart indices, and readState reads them
 * back in the same order, looks up the chart by index and replays deleteChart.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.excel.ExcelViewer;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.at;
import org.apache.poi.hssf.usermodel.l;

public class DeleteChartCommand extends ExcelUndoCommand
{

	at _workBook;
	int _sheetIdx;
	int _chartIdx;
	l _chart;

	public DeleteChartCommand() 
	{
	}

	@Override
	public void clear()
	{
		// Only the workbook reference is dropped; the sheet index, chart index and chart object
		// stay set.
		_workBook = null;
	}

	public void deleteChart(ExcelViewer excelViewer, at workBook,
			int sheetIdx, l chart)
	{
		_workBook = workBook;
		_sheetIdx = sheetIdx;
		_chart = chart;
		// The index is taken before b runs, so the value saved by writeState is the chart's
		// position before removal.
		_chartIdx = workBook.LB(_sheetIdx).u(chart);
		workBook.b(_sheetIdx, chart);
	}
	
	
	@Override
	public void redo() 
	{
		_workBook.b(_sheetIdx, _chart);	
	}

	@Override
	public void undo() 
	{
		_workBook.LB(_sheetIdx).v(_chart);
	}
	
	@Override
	public int getTypeId() {
		return 17;
	}

	@Override
	public void readState(ExcelViewer excelViewer, at workBook,
			RandomAccessFile file) throws IOException
	{
		int sheetIdx = file.readInt();
		int chartIdx = file.readInt();
		
		am sheet = workBook.LB(sheetIdx); 
		// A stored index outside 0 to bSa()-1 is ignored, so no chart is deleted and the command
		// stays empty.
		if (chartIdx >= 0 && chartIdx < sheet.bSa())
		{
			deleteChart(excelViewer, workBook, sheetIdx, 
					sheet.GK(chartIdx));
		}
	}

	@Override
	public void writeState(RandomAccessFile file) throws IOException
	{
		file.writeInt(_sheetIdx);
		file.writeInt(_chartIdx);
	}

}
