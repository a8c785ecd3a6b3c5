/*
 * Resizes an image shape to fit the visible table and centres it there. setShape stores the
 * context and runs resetImagePosition, which reads the image size, records the shape's current
 * anchor as the old one, computes a target rectangle from the table view and its scroll offsets,
 * passes it to getShapeBounds and then reads the shape's anchor back as the new one. undo and redo
 * copy one of the two stored anchors onto the shape, call markLayoutStale and redraw the table.
 * save writes the sheet index, shape index and both anchors; load reads them, finds the shape by
 * index and applies the new anchor through redo.
 */
package com.fenlerel.office.excel.commands;

import android.graphics.Rect;

import com.fenlerel.office.exceptions.ErrorDialogs;
import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.drawing.BitmapLoader;
import com.fenlerel.office.excel.drawing.CellShape;
import com.fenlerel.office.excel.drawing.ImageCache;
import com.fenlerel.office.excel.drawing.ImageCell;
import com.fenlerel.office.excel.drawing.ShapeSelector;
import com.fenlerel.office.excel.tableView.TableView;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;

/**
 * Resizes an image and centres it in the visible table area. Both the previous and the new anchor
 * (cells plus offsets) are kept in memory and persisted.
 */
public class ResetImageCommand extends ExcelUndoCommand
{
	an _workBook = null;
	/**
	 * Stays -1 until setShape or load assigns a sheet index.
	 */
	int _sheetIdx = -1;
	ExcelViewer _activity = null;
	ImageCell _shape = null;
	/**
	 * Written by save so loadShape can find the shape again; reset from indexOfShape whenever the
	 * shape is found.
	 */
	int _shapeIndex = -1;

	int _topCell = 0;
	/**
	 * These defaults stand until resetImagePosition or load assigns the anchor.
	 */
	int _bottomCell = 4;
	int _leftCell = 0;
	int _rightCell = 3;

	int _leftOffset = 0;
	int _topOffset = 0;
	int _rightOffset = 0;
	int _bottomOffset = 0;

	int _oldtopCell = 0;
	int _oldbottomCell = 4;
	int _oldleftCell = 0;
	int _oldrightCell = 3;

	int _oldleftOffset = 0;
	int _oldtopOffset = 0;
	int _oldrightOffset = 0;
	int _oldbottomOffset = 0;

	/**
	 * Errors are dropped, and a missing sheet, selector or non-image shape leaves _shape unset, so
	 * undo and redo then change nothing.
	 */
	private void loadShape(ExcelViewer activity, an wb)
	{
		try
		{
			_workBook = wb;
			_activity = activity;
			aj sheet = _workBook.FP(_sheetIdx);

			if (sheet != null)
			{
				ShapeSelector shapeSelector = sheet.AN();

				if (shapeSelector != null)
				{
					// The lookup uses the persisted index, before _shapeIndex is reassigned from
					// the found shape.
					CellShape cell = shapeSelector.getShape(_shapeIndex);

					if (cell != null && cell instanceof ImageCell)
					{
						_shape = (ImageCell) cell;

						_shapeIndex = shapeSelector.indexOfShape(_shape);
						// After load only redo is applied; the old anchor read with it serves undo.
						redo();
					}
				}
			}
		}
		catch (Throwable e)
		{
		}
	}

	private void resetImagePosition()
	{
		try
		{
			if (_shape != null)
			{
				aj sheet = _workBook.FP(_sheetIdx);

				if (sheet != null)
				{
					ShapeSelector shapeSelector = sheet.AN();

					if (shapeSelector != null)
					{
						_shapeIndex = shapeSelector.indexOfShape(_shape);

						// A negative index means the selector no longer holds the shape, and
						// nothing is recorded.
						if (_shapeIndex >= 0)
						{
							ImageCache.ImageEntry imgEntry = _shape.getEntry();

							if (imgEntry != null)
							{
								ImageCache chartManager = _workBook.bmE();

								RandomAccessFile imgSource = null;

								Rect imageSize = null;

								try
								{
									// The source is closed in finally once the size is read, even
									// if readImageSize throws.
									imgSource = chartManager.rotatePdfAroundCenter(imgEntry);
									imageSize = BitmapLoader.readImageSize(imgSource, imgEntry.getMimeType());
								}
								finally
								{
									if (imgSource != null)
										imgSource.close();
								}

								// Taken before getShapeBounds is called; these are the values undo
								// writes back.
								_oldtopCell = _shape.getTopCell();
								_oldbottomCell = _shape.getBottomCell();
								_oldleftCell = _shape.getLeftCell();
								_oldrightCell = _shape.getRightCell();

								_oldleftOffset = _shape.getLeftScale();
								_oldtopOffset = _shape.getTopScale();
								_oldrightOffset = _shape.getRightScale();
								_oldbottomOffset = _shape.getBottomScale();

								// Without a viewer there is no view rectangle, so only the old
								// anchor is updated and the new anchor keeps its earlier values.
								if (_activity != null)
								{
									TableView tableView = _activity.getTableView();

									Rect viewRect = new Rect();

									tableView.getDrawingRect(viewRect);

									// give very small images a minimal size
									if (imageSize.width() <= 5)
									{
										imageSize.right = imageSize.left + viewRect.width() / 9;
									}

									if (imageSize.height() <= 5)
									{
										imageSize.bottom = imageSize.top + viewRect.width() / 9;
									}

									int w = imageSize.width();
									int h = imageSize.height();

									// if the image is too wide, fit it into the view
									if (w > viewRect.width())
									{
										int maxWidth = 4 * viewRect.width() / 5;

										imageSize.right = imageSize.left + maxWidth;
										imageSize.bottom = imageSize.top + ((h * maxWidth) / w);

										w = imageSize.width();
										h = imageSize.height();
									}

									// The image is centred in the scrolled view, but its top and
									// left never sit closer than one sixth of the view to the
									// scrolled edge; example: view height 600, scroll 0 and image
									// height 500 centre at 50, below minTop 100, so top becomes
									// 100.
									int minTop = viewRect.top + tableView.getScrollOffsetY() + viewRect.height() / 6;
									int minLeft = viewRect.left + tableView.getScrollOffsetX() + viewRect.width() / 6;

									imageSize.top = viewRect.top + tableView.getScrollOffsetY() + (viewRect.height() - h) / 2;

									if (imageSize.top < minTop)
										imageSize.top = minTop;

									imageSize.left = viewRect.left + tableView.getScrollOffsetX() + (viewRect.width() - w) / 2;

									if (imageSize.left < minLeft)
										imageSize.left = minLeft;

									// Right and bottom are set after clamping so the w by h size
									// is kept when top or left moved.
									imageSize.right = imageSize.left + w;
									imageSize.bottom = imageSize.top + h;

									shapeSelector.getShapeBounds(_shape, tableView, imageSize);

									shapeSelector.selectShape(_shapeIndex);

									// Read back after getShapeBounds and selectShape, so redo and
									// save reproduce this placement.
									_topCell = _shape.getTopCell();
									_bottomCell = _shape.getBottomCell();
									_leftCell = _shape.getLeftCell();
									_rightCell = _shape.getRightCell();

									_leftOffset = _shape.getLeftScale();
									_topOffset = _shape.getTopScale();
									_rightOffset = _shape.getRightScale();
									_bottomOffset = _shape.getBottomScale();

									if (_activity != null)
										_activity.invalidateTable();
								}
							}
						}
					}
				}
			}
		}
		catch (Throwable e)
		{
			if (_activity != null)
				ErrorDialogs.showError(_activity, e);
		}
	}

	public void setShape(ExcelViewer activity, an wb, int sheetIdx, ImageCell shape)
	{
		try
		{
			_workBook = wb;
			_sheetIdx = sheetIdx;
			_activity = activity;
			_shape = shape;

			// A null shape stores the context but skips positioning.
			if (_shape != null)
			{
				resetImagePosition();
			}
		}
		catch (Throwable e)
		{
			if (activity != null)
			{
				ErrorDialogs.showError(activity, e);
			}
		}
	}

	@Override
	public void load(ExcelViewer activity, an wb, RandomAccessFile in) throws IOException
	{
		_sheetIdx = in.readInt();

		_shapeIndex = in.readInt();

		_topCell = in.readInt();
		_bottomCell = in.readInt();
		_leftCell = in.readInt();
		_rightCell = in.readInt();
		_leftOffset = in.readInt();
		_topOffset = in.readInt();
		_rightOffset = in.readInt();
		_bottomOffset = in.readInt();
		_oldtopCell = in.readInt();
		_oldbottomCell = in.readInt();
		_oldleftCell = in.readInt();
		_oldrightCell = in.readInt();
		_oldleftOffset = in.readInt();
		_oldtopOffset = in.readInt();
		_oldrightOffset = in.readInt();
		_oldbottomOffset = in.readInt();

		// All fields are read before loadShape, because its redo call applies the loaded new
		// anchor.
		loadShape(activity, wb);
	}

	@Override
	public void save(RandomAccessFile fs) throws IOException
	{
		fs.writeInt(_sheetIdx);

		fs.writeInt(_shapeIndex);

		fs.writeInt(_topCell);
		fs.writeInt(_bottomCell);
		fs.writeInt(_leftCell);
		fs.writeInt(_rightCell);
		fs.writeInt(_leftOffset);
		fs.writeInt(_topOffset);
		fs.writeInt(_rightOffset);
		fs.writeInt(_bottomOffset);
		fs.writeInt(_oldtopCell);
		fs.writeInt(_oldbottomCell);
		fs.writeInt(_oldleftCell);
		fs.writeInt(_oldrightCell);
		fs.writeInt(_oldleftOffset);
		fs.writeInt(_oldtopOffset);
		fs.writeInt(_oldrightOffset);
		fs.writeInt(_oldbottomOffset);
	}

	@Override
	public void clear()
	{
		_workBook = null;
		_activity = null;
		_shape = null;
	}

	@Override
	public void undo()
	{
		try
		{
			if (_shape != null)
			{
				// Writes the old anchor taken in resetImagePosition or read by load; any error is
				// dropped.
				_shape.setTopCell(_oldtopCell);
				_shape.setBottomCell(_oldbottomCell);
				_shape.setLeftCell(_oldleftCell);
				_shape.setRightCell(_oldrightCell);

				_shape.setLeftScale(_oldleftOffset);
				_shape.setTopScale(_oldtopOffset);
				_shape.setRightScale(_oldrightOffset);
				_shape.setBottomScale(_oldbottomOffset);

				_shape.markLayoutStale();

				if (_activity != null)
					_activity.invalidateTable();
			}
		}
		catch (Throwable e)
		{
		}
	}

	@Override
	public void redo()
	{
		try
		{
			if (_shape != null)
			{
				// Writes the new anchor; loadShape also relies on this to reapply a loaded
				// command.
				_shape.setTopCell(_topCell);
				_shape.setBottomCell(_bottomCell);
				_shape.setLeftCell(_leftCell);
				_shape.setRightCell(_rightCell);

				_shape.setLeftScale(_leftOffset);
				_shape.setTopScale(_topOffset);
				_shape.setRightScale(_rightOffset);
				_shape.setBottomScale(_bottomOffset);

				_shape.markLayoutStale();

				if (_activity != null)
					_activity.invalidateTable();
			}
		}
		catch (Throwable e)
		{
		}
	}

	@Override
	public int getCommandId()
	{
		return 34;
	}
}
