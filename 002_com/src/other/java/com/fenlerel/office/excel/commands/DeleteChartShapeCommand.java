/*
 * Undoable deletion of a chart drawable from a sheet's ShapeController, together with its chart
 * object. deleteChartShape stores the target and delegates to redo. redo finds the shape's index
 * in the manager, records it and the chart's index from u, removes the shape, calls y with the
 * chart and refreshes the grid. undo reinserts the shape and the chart at the recorded indices,
 * then selects the shape. Only the sheet and shape indices are persisted; readState finds the
 * shape again by index and replays the deletion.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.shapes.CellShape;
import com.fenlerel.office.excel.shapes.ChartDrawable;
import com.fenlerel.office.excel.shapes.ShapeController;
import com.fenlerel.office.exceptions.ExceptionReporter;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.at;
import org.apache.poi.hssf.usermodel.l;

public class DeleteChartShapeCommand extends ExcelUndoCommand
{

	protected at _workBook;
	protected int _sheetIdx;
	protected ChartDrawable _shape;
	protected l _chart;
	protected int _chartIndex;
	protected int _shapeIndex;
	protected ExcelViewer _excelViewer;
	protected ShapeController _shapesManager;
	protected boolean _shapesManagerRemoved;
	
	public DeleteChartShapeCommand()
	{
		super();
		_workBook = null;
		_sheetIdx = -1;
		_shapeIndex = -1;
		_shape = null;
		_chart = null;
		_chartIndex = -1;
		_excelViewer = null;
		_shapesManager = null;
		_shapesManagerRemoved = false;
	}
	
	@Override
	public void clear() 
	{
		_workBook = null;
		_excelViewer = null;
		_shape = null;
		_chart = null;
	}
	
	public void deleteChartShape(ExcelViewer excelViewer, at wb, 
			int sheetIdx, ChartDrawable shape)
	{
		try
		{
			_workBook = wb;
			_sheetIdx = sheetIdx;
			_excelViewer = excelViewer;
			_shape = shape;
			// redo swallows its own failures, so this call gives no sign of whether anything was
			// removed.
			redo();
		}
		catch (Throwable e) {}
	}

	@Override
	public void redo()
	{
		try
		{
			if (_shape != null)
			{
				am sheet = _workBook.LB(_sheetIdx);
				if (sheet != null)
				{
					_shapesManager = sheet.Ub();
					if (_shapesManager != null)
					{
						// The index is looked up again on every redo, so the stored value matches
						// the list at removal time. A negative result means the shape is not in
						// the manager and nothing changes.
						_shapeIndex = _shapesManager.indexOfShape(_shape);
						if (_shapeIndex >= 0)
						{
							_chart = _shape.getChart();
							// The chart position is captured before removal so undo can restore it
							// there. -1 marks a shape with no chart, which makes undo skip the
							// whole restore.
							if (_chart != null)
								_chartIndex = sheet.u(_chart);
							else
								_chartIndex = -1;
							_shapesManager.removeShapeAt(_shapeIndex);
							
							sheet.y(_chart);
							_excelViewer.refreshGrid();
						}
					}
				}
			}
		}
		catch (Throwable e)
		{
		}
	}

	@Override
	public void undo()
	{
		try
		{
			if (_shape != null)
			{
				am sheet = _workBook.LB(_sheetIdx);
				// Undo needs redo to have recorded a manager, a chart and a non-negative chart
				// index; otherwise it does nothing.
				if (sheet != null && _shapesManager != null && _chart != null && 
					_chartIndex >= 0)
				{
					// The shape is reinserted before it is selected by the same index, so
					// selectShape targets the restored shape.
					_shapesManager.insertShape(_shapeIndex, _shape);					
					sheet.b(_chart, _chartIndex);
					_shapesManager.selectShape(_shapeIndex);
					if (_shapesManager.getActiveShape() != null)
					{
						_excelViewer.showShapeSelection();
					}
					_excelViewer.refreshGrid();
				}	
			}
		}
		catch (Throwable e)
		{
			// Failures are reported only when a viewer was set, because ExceptionReporter needs
			// one.
			if (_excelViewer != null)
			{
				ExceptionReporter.report(_excelViewer, e);
			}
		}
	}

	@Override
	public int getTypeId()
	{
		return 33;
	}

	@Override
	public void readState(ExcelViewer excelViewer, at wb,
			RandomAccessFile f) throws IOException
	{
		_sheetIdx = f.readInt();
		// The shape index is read only to find the shape now; redo derives the index again from
		// the live list.
		_shapeIndex = f.readInt();
		if (wb != null)
		{
			
			am sheet = wb.LB(_sheetIdx);
			if (sheet != null)
			{
				_shapesManager = sheet.Ub();
				if (_shapesManager != null)
				{
					CellShape shape = _shapesManager.getShape(_shapeIndex);
					// Any non-chart shape found at that index is ignored, and the command stays
					// empty.
					if (shape != null && shape instanceof ChartDrawable)
						deleteChartShape(excelViewer, wb, _sheetIdx, (ChartDrawable) shape);
				}
			}				
		}
	}

	@Override
	public void writeState(RandomAccessFile f) throws IOException
	{
		f.writeInt(_sheetIdx);		
		f.writeInt(_shapeIndex);
	}

}
