/*
 * Removes a chart shape from a sheet's shape selector together with its chart, as an undoable
 * command. setup stores the context and runs redo, which looks up the shape's current index and
 * its chart's index, removes both and repaints the table. undo puts the shape back at that index,
 * re-adds the chart at its index, selects the shape and repaints. Only the sheet and shape indices
 * are saved; load turns them back into a shape through the sheet's selector before calling setup.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.drawing.CellShape;
import com.fenlerel.office.excel.drawing.ShapeSelector;
import com.fenlerel.office.excel.drawing.SheetObjectView;
import com.fenlerel.office.exceptions.ErrorDialogs;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.h;

public class DeleteChartShapeCommand extends ExcelUndoCommand {

	protected an _workBook = null;
	protected int _sheetIdx = -1;
	protected int _shapeIndex = -1;
	protected SheetObjectView _shape = null;
	protected h _chart = null;
	protected int _chartIndex = -1;
	protected ExcelViewer _activity = null;
	protected ShapeSelector _shapesManager = null;
	protected boolean _shapesManagerRemoved = false;

	/**
	 * Exceptions raised during setup, including those from redo, are swallowed.
	 */
	public void setup(ExcelViewer activity, an workbook, int sheetIndex, SheetObjectView shape) {
		try {
			_workBook = workbook;
			_sheetIdx = sheetIndex;
			_activity = activity;
			_shape = shape;
			redo();
		} 
		catch (Throwable th){}
	}

	@Override
	public void load(ExcelViewer activity, an workbook, RandomAccessFile in) throws IOException {
		_sheetIdx = in.readInt();
		_shapeIndex = in.readInt();
		
		if (workbook != null) {
			aj sheet = workbook.FP(_sheetIdx);
			if (sheet != null) {
				_shapesManager = sheet.AN();
				if (_shapesManager != null) {
					CellShape shape = _shapesManager.getShape(_shapeIndex);
					// A missing shape, or one that is not a SheetObjectView, leaves _shape null,
					// so undo and redo then do nothing.
					if (shape != null && shape instanceof SheetObjectView) {
						setup(activity, workbook, _sheetIdx, (SheetObjectView)(shape));
					}
				}
			}
		}
	}

	@Override
	public void save(RandomAccessFile out) throws IOException {
		out.writeInt(_sheetIdx);
		out.writeInt(_shapeIndex);
	}

	@Override
	public void clear() {
		_workBook = null;
		_activity = null;
		_shape = null;
		_chart = null;
	}

	@Override
	public void undo() {
		try	{
			if (_shape != null) {
				aj sheet = _workBook.FP(_sheetIdx);
				// Undo acts only when redo recorded a chart and a non-negative chart index;
				// otherwise the shape is not reinserted either.
				if (sheet != null && _shapesManager != null && _chart != null && _chartIndex >= 0) {
					_shapesManager.insertShape(_shapeIndex, _shape);
					sheet.b(_chart, _chartIndex);
					_shapesManager.selectShape(_shapeIndex);
					if (_shapesManager.getSelectedShape() != null) {
						_activity.startActionMode2();
					}
					_activity.invalidateTable(); 
				}
			}
		}
		catch (Throwable th){
            if (_activity != null)
                ErrorDialogs.showError(_activity, th);
        }
	}

	@Override
	public void redo() {
		try	{
			if (_shape != null) {
				aj sheet = _workBook.FP(_sheetIdx);
				if (sheet != null) {
					_shapesManager = sheet.AN();
					if (_shapesManager != null) {
						// The index is looked up fresh each time and replaces the value read by
						// load; undo and save use the value found here.
						_shapeIndex = _shapesManager.indexOfShape(_shape);
						if (_shapeIndex >= 0) {
							// _chart comes from the shape's getSheet, and a null result sets
							// _chartIndex to -1, which later stops undo.
							_chart = _shape.getSheet();
							if (_chart != null)
								_chartIndex = sheet.r(_chart);
							else
								_chartIndex = -1;
							_shapesManager.removeShapeAt(_shapeIndex);
							sheet.v(_chart);
							_activity.invalidateTable();
						}
					}
				}
			} 
		}
		catch (Throwable th){}
	}

	@Override
	public int getCommandId() {
		return 33; 
	}

}
