/*
 * Records placing an h object on one sheet as a SheetObjectView, and replays, reverses or
 * serializes that placement. insertChart adds the object to the aj sheet and sizes its view from a
 * visible cell range. It then registers the view with the sheet's ShapeSelector, creating one
 * through aSQ when AN returns null, and selects it; redo performs the same sequence from the
 * stored fields. undo removes the chart by the index captured before the add and drops the view
 * from the selector. The saved form is the visible range, the sheet index and then the block
 * written by InsertChartCommand.saveChart, and load reads it back in that order.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.drawing.ShapeSelector;
import com.fenlerel.office.excel.drawing.SheetObjectView;
import com.fenlerel.office.excel.tableView.IntRect;
import com.fenlerel.office.exceptions.ErrorDialogs;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.h;

public class InsertChartInSheetCommand extends ExcelUndoCommand
{
	an					_workBook		= null;
	h					_chart			= null;
	int					_sheetIdx		= -1;
	int					_chartIndex		= -1;
	ExcelViewer			_activity		= null;
	boolean				_bCreateShapesManager = false;
	SheetObjectView		_shape			= null;
	IntRect				_visibleRange	= null;

	@Override
	public void load(ExcelViewer activity, an workBook, RandomAccessFile raf) throws IOException
	{
		if (_visibleRange == null)
			_visibleRange = new IntRect();
		// Read in the order save writes them: right, left, bottom, top, then the sheet index and
		// the chart block.
		_visibleRange.right = raf.readInt();
		_visibleRange.left = raf.readInt();
		_visibleRange.bottom = raf.readInt();
		_visibleRange.top = raf.readInt();
		_sheetIdx = raf.readInt();
		h model = InsertChartCommand.loadChart(raf, workBook);
		insertChart(activity, workBook, model, _sheetIdx, _visibleRange);
	}

	public void insertChart(ExcelViewer activity, an fs, h model, int sheetIdx, IntRect visibleRange)
	{
		try
		{
			_workBook = fs;
			_chart = model;
			_sheetIdx = sheetIdx;
			_activity = activity;
			_visibleRange = visibleRange;
			// With no range given, a default of right 0, bottom 11, left 0, top 35 is used; here
			// right and bottom bound the horizontal span and left and top bound the vertical one.
			if (_visibleRange == null)
			{
				_visibleRange = new IntRect();
				_visibleRange.right = 0;
				_visibleRange.bottom = 11;
				_visibleRange.left = 0;
				_visibleRange.top = 35;
			}
			aj sheet = fs.FP(_sheetIdx);
			// Taken before s adds the model, so undo can pass this position to Bt.
			_chartIndex = sheet.getChartCount();
			sheet.s(model);
			SheetObjectView view = new SheetObjectView(model);
			// The view is inset by a sixth of the horizontal span on each side and a fifth of the
			// vertical one; for the default range this gives columns 1 to 10 (11/6 = 1) and rows 7
			// to 28 (35/5 = 7). When the span is too small, e.g. right 5 and bottom 5, the far
			// edge is pushed one past the near edge so the view never has zero size.
			int horScroll = (_visibleRange.bottom - _visibleRange.right) / 6;
			int leftCell = _visibleRange.right + horScroll;
			int rightCell = _visibleRange.bottom - horScroll;
			if (rightCell <= leftCell)
				rightCell = leftCell + 1;
			int verScroll = (_visibleRange.top - _visibleRange.left) / 5;
			int topCell = _visibleRange.left + verScroll;
			int bottomCell = _visibleRange.top - verScroll;
			if (bottomCell <= topCell)
				bottomCell = topCell + 1;
			view.setLeftCell(leftCell);
			view.setRightCell(rightCell);
			view.setTopCell(topCell);
			view.setBottomCell(bottomCell);
			_shape = view;
			_shape.setSelected(true);
			ShapeSelector shapesManager = sheet.AN();
			// The selector is created on first use, and _bCreateShapesManager notes that this
			// command created it.
			if (shapesManager == null)
			{
				_bCreateShapesManager = true;
				sheet.aSQ();
				shapesManager = sheet.AN();
			}
			// The count read before addShape is the index passed to selectShape.
			int chartIdx = shapesManager.getShapeCount();
			shapesManager.addShape(view);
			shapesManager.attachToSheet(_shape, _workBook, _sheetIdx);
			shapesManager.selectShape(chartIdx);

			sheet.blU().a(model, view);

			if (activity != null)
			{
				// Action mode starts only when the selector reports a selected shape after the
				// add.
				if (shapesManager.getSelectedShape() != null)
					_activity.startActionMode2();
				activity.refreshTable();
			}
		}
		catch (Throwable ex)
		{
			// Any failure, including from the sheet lookup, is shown only when a viewer is
			// present; otherwise it is dropped.
			if (_activity != null)
				ErrorDialogs.showError(_activity, ex);
		}
	}

	@Override
	public void save(RandomAccessFile ras) throws IOException
	{
		ras.writeInt(_visibleRange.right);
		ras.writeInt(_visibleRange.left);
		ras.writeInt(_visibleRange.bottom);
		ras.writeInt(_visibleRange.top);
		ras.writeInt(_sheetIdx);
		InsertChartCommand.saveChart(_chart, ras, _workBook);
	}

	@Override
	public void clear()
	{
		_workBook = null;
		_chart = null;
		_activity = null;
	}

	@Override
	public void undo()
	{
		try
		{
			aj s = _workBook.FP(_sheetIdx);
			// Removes the chart at the index recorded by insertChart or the last redo; the view is
			// then dropped from the selector if one exists.
			s.Bt(_chartIndex);
			ShapeSelector shapesManager = s.AN();

			if (shapesManager != null)
				shapesManager.removeObject(_shape);

		}
		catch (Throwable e)
		{
			if (_activity != null)
				ErrorDialogs.showError(_activity, e);
		}
	}

	@Override
	public void redo()
	{
		try
		{
			aj s = _workBook.FP(_sheetIdx);
			// Recomputed on every redo so that undo removes the position this add actually used.
			_chartIndex = s.getChartCount();
			s.s(_chart);
			SheetObjectView view = new SheetObjectView(_chart);
			if (_visibleRange == null)
			{
				_visibleRange = new IntRect();
				_visibleRange.right = 0;
				_visibleRange.bottom = 11;
				_visibleRange.left = 0;
				_visibleRange.top = 35;
			}
			int horScroll = (_visibleRange.bottom - _visibleRange.right) / 6;
			int leftCell = _visibleRange.right + horScroll;
			int rightCell = _visibleRange.bottom - horScroll;
			if (rightCell <= leftCell)
				rightCell = leftCell + 1;
			int verScroll = (_visibleRange.top - _visibleRange.left) / 5;
			int topCell = _visibleRange.left + verScroll;
			int bottomCell = _visibleRange.top - verScroll;
			if (bottomCell <= topCell)
				bottomCell = topCell + 1;
			view.setLeftCell(leftCell);
			view.setRightCell(rightCell);
			view.setTopCell(topCell);
			view.setBottomCell(bottomCell);
			_shape = view;
			_shape.setSelected(true);
			ShapeSelector shapesManager = s.AN();
			if (shapesManager == null)
			{
				_bCreateShapesManager = true;
				s.aSQ();
				shapesManager = s.AN();
			}
			int chartIdx = shapesManager.getShapeCount();
			shapesManager.addShape(view);
			shapesManager.attachToSheet(_shape, _workBook, _sheetIdx);
			shapesManager.selectShape(chartIdx);

			s.blU().a(_chart, view);

			if (_activity != null)
			{
				if (shapesManager.getSelectedShape() != null)
					_activity.startActionMode2();
				_activity.refreshTable();
			}
		}
		catch (Throwable e)
		{
			if (_activity != null)
				ErrorDialogs.showError(_activity, e);
		}
	}

	@Override
	public int getCommandId()
	{
		return 30;
	}
}
