/*
 * Records a drawing shape's anchor (four cells, four fractions) and its rotation before and after
 * a transform, so undo and redo can apply either set. The caller runs captureOldState before the
 * change, captureNewState after it, and init to bind workbook, sheet index and viewer. redo and
 * undo reach the sheet's ShapeController through LB and Ub and look the shape up by index. They
 * set all eight anchor values, set rotation only on a visible shape, then select the shape and
 * clear the controller cache. readState reads what writeState stored and calls redo to reapply the
 * new state.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.shapes.CellShape;
import com.fenlerel.office.excel.shapes.DrawingShape;
import com.fenlerel.office.excel.shapes.ShapeController;
import com.fenlerel.office.excel.tableView.TableView;

import java.io.RandomAccessFile;

import org.apache.poi.hssf.usermodel.at;

public class ShapeTransformCommand extends ExcelUndoCommand
{
	at _workBook;
	int _sheetIdx;

	/**
	 * Stays -1 until captureOldState or readState sets the index that redo and undo pass to
	 * getShape.
	 */
	int _shapeIndex = -1;

	int top_cell = 0;
	int left_cell = 0;
	int bottom_cell = 0;
	int right_cell = 0;
	int top_offset = 0;
	int left_offset = 0;
	int bottom_offset = 0;
	int right_offset = 0;
	int rotation = 0;

	int old_top_cell = 0;
	int old_left_cell = 0;
	int old_bottom_cell = 0;
	int old_right_cell = 0;
	int old_top_offset = 0;
	int old_left_offset = 0;
	int old_bottom_offset = 0;
	int old_right_offset = 0;
	int old_rotation = 0;

	/**
	 * Any Throwable from redo or undo is handed to its showError; when this is null such failures
	 * are dropped.
	 */
	ExcelViewer _excelViewer = null;

	/**
	 * Set only by captureOldState; readState leaves it null.
	 */
	TableView _tableView = null;
	
	public ShapeTransformCommand()
	{
	}
	
	/**
	 * computeFractions runs first so the fraction getters reflect the table view, which is kept
	 * for captureNewState.
	 */
	public void captureOldState(DrawingShape shape, int shapeIndex, TableView tableView)
	{
		shape.computeFractions(tableView);
		_tableView = tableView;

		old_top_cell = shape.getTopCell();
		old_left_cell = shape.getLeftCell();
		old_bottom_cell = shape.getBottomCell();
		old_right_cell = shape.getRightCell();
		old_top_offset = shape.getTopFraction();
		old_left_offset = shape.getLeftFraction();
		old_bottom_offset = shape.getBottomFraction();
		old_right_offset = shape.getRightFraction();
		old_rotation = shape.getRotation();

		this._shapeIndex = shapeIndex;
	}
	
	public void captureNewState(DrawingShape shape)
	{
		// Without a prior captureOldState the fractions are read as they stand, not recomputed.
		if (_tableView != null)
			shape.computeFractions(_tableView);

		top_cell = shape.getTopCell();
		left_cell = shape.getLeftCell();
		bottom_cell = shape.getBottomCell();
		right_cell = shape.getRightCell();
		top_offset = shape.getTopFraction();
		left_offset= shape.getLeftFraction();
		bottom_offset = shape.getBottomFraction();
		right_offset = shape.getRightFraction();
		rotation = shape.getRotation();
	}

	@Override
	public void clear()
	{
		// Only the workbook is dropped; a later redo or undo then fails on LB and the exception
		// goes to showError.
		_workBook = null;
	}
	
	public void init(ExcelViewer excelViewer, at workBook, int sheetIdx)
	{
		this._workBook = workBook;
		this._sheetIdx = sheetIdx;
		_excelViewer = excelViewer;
	}
	
	@Override
	public void redo()
	{		
		try
		{
			ShapeController shapeController = _workBook.LB(_sheetIdx).Ub();

			// With no controller, redo changes nothing and reports nothing.
			if(shapeController != null)
			{
				CellShape shape = null;

				shape = shapeController.getShape(_shapeIndex);
				shape.setTopCell(top_cell);
				shape.setLeftCell(left_cell);
				shape.setBottomCell(bottom_cell); 
				shape.setRightCell(right_cell);
				shape.setTopFraction(top_offset); 
				shape.setLeftFraction(left_offset); 
				shape.setBottomFraction(bottom_offset); 
				shape.setRightFraction(right_offset);

				// An invisible shape keeps its current rotation while its cells and fractions are
				// still applied.
				if(shape.isVisible())
					shape.setRotation(rotation);
				shapeController.selectShape(_shapeIndex);

				shapeController.clearCache();
			}
		} catch (Throwable thr)
		{
			if (_excelViewer != null)
				_excelViewer.showError(thr);
		}
	}

	@Override
	public void undo()
	{
		try
		{
			ShapeController shapeController = _workBook.LB(_sheetIdx).Ub();

			if(shapeController != null)
			{
				CellShape shape = null;

				shape = shapeController.getShape(_shapeIndex);
				
				shape.setTopCell(old_top_cell);
				shape.setLeftCell(old_left_cell);
				shape.setBottomCell(old_bottom_cell); 
				shape.setRightCell(old_right_cell);
				shape.setTopFraction(old_top_offset); 
				shape.setLeftFraction(old_left_offset); 
				shape.setBottomFraction(old_bottom_offset); 
				shape.setRightFraction(old_right_offset);

				if (shape.isVisible())
					shape.setRotation(old_rotation);
				
				shapeController.selectShape(_shapeIndex);

				shapeController.clearCache();
				
			}
		} catch (Throwable t)
		{
			// Undo reports failures through the viewer, as redo does.
			if (_excelViewer != null)
				_excelViewer.showError(t); 
		}
	}
	
	@Override
	public int getTypeId()
	{
		return 29;
	}

	@Override
	public void readState(ExcelViewer parent, at workbook, RandomAccessFile rfile)
	{
		try
		{
			// The new state, then the old one, in writeState's order.
			_sheetIdx = rfile.readInt();
			_shapeIndex = rfile.readInt();
			
			top_cell = rfile.readInt();
			left_cell = rfile.readInt();
			bottom_cell = rfile.readInt(); 
			right_cell = rfile.readInt();
			top_offset = rfile.readInt(); 
			left_offset = rfile.readInt(); 
			bottom_offset = rfile.readInt(); 
			right_offset = rfile.readInt();
			rotation = rfile.readInt();
			old_top_cell = rfile.readInt();
			old_left_cell = rfile.readInt();
			old_bottom_cell = rfile.readInt();
			old_right_cell = rfile.readInt();
			old_top_offset = rfile.readInt();
			old_left_offset = rfile.readInt();
			old_bottom_offset = rfile.readInt();
			old_right_offset = rfile.readInt();
			old_rotation = rfile.readInt();
			
			this._excelViewer = parent;

			init(parent, workbook, _sheetIdx);

			// Loading therefore puts the shape where it stood after the transform, with the old
			// values kept for undo.
			redo();
		} catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	@Override
	public void writeState(RandomAccessFile rfile)
	{
		try
		{
			// Twenty ints, 80 bytes: sheet index, shape index, nine new values, then nine old
			// ones. Each group of nine is ordered top, left, bottom, right cells, the same four
			// fractions, then rotation.
			rfile.writeInt(_sheetIdx);
			rfile.writeInt(_shapeIndex);	
			rfile.writeInt(top_cell);
			rfile.writeInt(left_cell);
			rfile.writeInt(bottom_cell); 
			rfile.writeInt(right_cell);
			rfile.writeInt(top_offset); 
			rfile.writeInt(left_offset); 
			rfile.writeInt(bottom_offset); 
			rfile.writeInt(right_offset);
			rfile.writeInt(rotation);
			rfile.writeInt(old_top_cell);
			rfile.writeInt(old_left_cell);
			rfile.writeInt(old_bottom_cell);
			rfile.writeInt(old_right_cell);
			rfile.writeInt(old_top_offset);
			rfile.writeInt(old_left_offset);
			rfile.writeInt(old_bottom_offset);
			rfile.writeInt(old_right_offset);
			rfile.writeInt(old_rotation);
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	// rethrows any exception, checked ones included, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
