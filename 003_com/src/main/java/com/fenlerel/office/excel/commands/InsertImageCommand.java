/*
 * Records adding an image from a temporary file to one sheet as an ImageCell, and replays,
 * reverses or serializes it. redo streams the file into the workbook's ImageCache and wraps the
 * returned entry in an ImageCell. It then lets the sheet accept or reject the records the cell
 * produces and places the cell from the visible range. When a viewer is present, redo also
 * re-centers the cell from the image's pixel size before saving its final anchors. load instead
 * restores those saved anchors through insertImageShape without recomputing them, and undo
 * releases the cache entry and removes the cell from the sheet and its ShapeSelector.
 */
package com.fenlerel.office.excel.commands;

import android.graphics.Rect;

import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.drawing.BitmapLoader;
import com.fenlerel.office.excel.drawing.ImageCache;
import com.fenlerel.office.excel.drawing.ImageCell;
import com.fenlerel.office.excel.drawing.ShapeSelector;
import com.fenlerel.office.excel.tableView.IntRect;
import com.fenlerel.office.excel.tableView.TableView;
import com.fenlerel.office.exceptions.ErrorDialogs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;

public class InsertImageCommand extends ExcelUndoCommand
{
	an				_workBook			= null;
	int				_sheetIdx			= -1;
	String			_imgTmpFile			= null;
	String			_imageName			= null;
	String			_mime				= null;
	ExcelViewer		_activity			= null;
	boolean			_bCreateShapesManager = false;
	ImageCell		_shape				= null;
	IntRect			_visibleRange		= null;

	/**
	 * Cell anchors and scale values of the placed shape; redo and insertImageShape keep them
	 * current so save writes the final placement.
	 */
	int				_topCell			= 0;
	int				_bottomCell			= 4;
	int				_leftCell			= 0;
	int				_rightCell			= 3;

	int				_leftOffset			= 0;
	int				_topOffset			= 0;
	int				_rightOffset		= 0;
	int				_bottomOffset		= 0;

	@Override
	public void load(ExcelViewer activity, an workBook, RandomAccessFile raf) throws IOException
	{
		// Read in the order save writes them: eight anchor ints, the visible range as right, left,
		// bottom, top, the sheet index, then file path, name and MIME type.
		_topCell = raf.readInt();
		_bottomCell = raf.readInt();
		_leftCell = raf.readInt();
		_rightCell = raf.readInt();
		_leftOffset = raf.readInt();
		_topOffset = raf.readInt();
		_rightOffset = raf.readInt();
		_bottomOffset = raf.readInt();
		if (_visibleRange == null)
			_visibleRange = new IntRect();
		_visibleRange.right = raf.readInt();
		_visibleRange.left = raf.readInt();
		_visibleRange.bottom = raf.readInt();
		_visibleRange.top = raf.readInt();
		_sheetIdx = raf.readInt();
		_imgTmpFile = raf.readUTF();
		_imageName = raf.readUTF();
		_mime = raf.readUTF();

		// Unlike insertImage, this path reuses the stored anchors instead of deriving them from
		// the range.
		insertImageShape(activity, workBook);
	}

	private void insertImageShape(ExcelViewer activity, an workBook)
	{
		try
		{
			_workBook = workBook;
			_activity = activity;
			ImageCache chartMgr = _workBook.bmE();
			Rect bounds = new Rect(0, 0, 200, 200);
			ImageCell cModel = null;
			FileInputStream is = null;
			int idx = -1;
			try
			{
				File file = new File(_imgTmpFile);
				is = new FileInputStream(file);
				// A negative index from addStream skips the rest, so nothing is placed.
				idx = chartMgr.addStream(is, _imageName, _mime, bounds);
			}
			finally
			{
				if (is != null)
					is.close();
			}
			if (idx >= 0)
			{
				aj s = _workBook.FP(_sheetIdx);
				ImageCache.ImageEntry entry = chartMgr.getEntry(idx);
				if (entry != null)
				{
					ImageCell shape = new ImageCell(entry);
					ArrayList<Record> addedRecords = null;
					// When b reports added records, s.b decides whether the shape is kept; a false
					// result leaves cModel null and no shape is attached.
					addedRecords = s.blU().b(shape);
					boolean doOverwrite = true;
					if (addedRecords != null && addedRecords.size() > 0)
						doOverwrite = s.b(addedRecords, s.blU().aSI());
					if (doOverwrite)
						cModel = shape;

					if (cModel != null)
					{
						cModel.setTopCell(_topCell);
						cModel.setBottomCell(_bottomCell);
						cModel.setLeftCell(_leftCell);
						cModel.setRightCell(_rightCell);

						cModel.setLeftScale(_leftOffset);
						cModel.setTopScale(_topOffset);
						cModel.setRightScale(_rightOffset);
						cModel.setBottomScale(_bottomOffset);

						_shape = cModel;
						_shape.setSelected(true);
						ShapeSelector shapesManager = s.AN();
						if (shapesManager == null)
						{
							_bCreateShapesManager = true;
							s.aSQ();
							shapesManager = s.AN();
						}
						int chartIdx = shapesManager.getShapeCount();
						shapesManager.addShape(cModel);
						shapesManager.attachToSheet(_shape, _workBook, _sheetIdx);
						shapesManager.selectShape(chartIdx);
						// Taken only once the shape is attached, and balanced by the release in
						// undo.
						chartMgr.retain(idx);
					}
				}
			}
		}
		catch (Throwable ex)
		{
			if (_activity != null)
				ErrorDialogs.showError(_activity, ex);
		}
	}

	public void insertImage(ExcelViewer activity, an workBook, String imgTmpFile, String imgName, String mime, int sheetIdx, IntRect visibleRange)
	{
		try
		{
			_workBook = workBook;
			_sheetIdx = sheetIdx;
			_activity = activity;
			_visibleRange = visibleRange;
			_imgTmpFile = imgTmpFile;
			_imageName = imgName;
			_shape = null;
			_mime = mime;

			// writeUTF throws NullPointerException on null, so a missing MIME type is stored as
			// empty to keep save working.
			if (mime == null)
				_mime = "";

			if (_visibleRange == null)
			{
				_visibleRange = new IntRect();
				_visibleRange.right = 0;
				_visibleRange.bottom = 11;
				_visibleRange.left = 0;
				_visibleRange.top = 35;
			}

			// redo performs the actual insertion, so the first apply and every later redo share
			// one path.
			redo();
		}
		catch (Throwable ex)
		{
		}
	}

	@Override
	public void save(RandomAccessFile ras) throws IOException
	{
		ras.writeInt(_topCell);
		ras.writeInt(_bottomCell);
		ras.writeInt(_leftCell);
		ras.writeInt(_rightCell);
		ras.writeInt(_leftOffset);
		ras.writeInt(_topOffset);
		ras.writeInt(_rightOffset);
		ras.writeInt(_bottomOffset);
		ras.writeInt(_visibleRange.right);
		ras.writeInt(_visibleRange.left);
		ras.writeInt(_visibleRange.bottom);
		ras.writeInt(_visibleRange.top);
		ras.writeInt(_sheetIdx);
		ras.writeUTF(_imgTmpFile);
		ras.writeUTF(_imageName);
		ras.writeUTF(_mime);
	}

	@Override
	public void clear()
	{
		_workBook = null;
		_activity = null;
	}

	@Override
	public void undo()
	{
		try
		{
			aj s = _workBook.FP(_sheetIdx);
			ImageCache manager = _workBook.bmE();
			// The cache index is looked up from the shape's entry at undo time, since the index
			// from the add is not stored.
			manager.release(manager.indexOf(_shape.getEntry()));
			s.blU().p(_shape);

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
			ImageCache chartMgr = _workBook.bmE();
			Rect bounds = new Rect(0, 0, 200, 200);
			FileInputStream is = null;
			int idx = -1;
			try
			{
				File file = new File(_imgTmpFile);
				is = new FileInputStream(file);
				idx = chartMgr.addStream(is, _imageName, _mime, bounds);
			}
			finally
			{
				if (is != null)
					is.close();
			}
			if (idx >= 0)
			{
				aj s = _workBook.FP(_sheetIdx);
				ImageCache.ImageEntry entry = chartMgr.getEntry(idx);
				if (entry != null)
				{
					ImageCell shape = new ImageCell(entry);
					ArrayList<Record> addedRecords = null;
					addedRecords = s.blU().b(shape);
					boolean doOverwrite = true;
					if (addedRecords != null && addedRecords.size() > 0)
						doOverwrite = s.b(addedRecords, s.blU().aSI());
					if (!doOverwrite)
						shape = null;

					if (shape != null)
					{
						// The file is read a second time here, for the pixel size that drives the
						// centering below.
						RandomAccessFile imgRaf = new RandomAccessFile(_imgTmpFile, "r");
						Rect imgSize;
						try
						{
							imgSize = BitmapLoader.readImageSize(imgRaf, _mime);
						}
						finally
						{
							imgRaf.close();
						}
						// Same inset as the chart command: a sixth of the horizontal span and a
						// fifth of the vertical one, pushed apart by one if the edges meet. These
						// anchors are what save writes when no viewer is present.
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

						shape.setLeftCell(leftCell);
						shape.setRightCell(rightCell);
						shape.setTopCell(topCell);
						shape.setBottomCell(bottomCell);
						_topCell = topCell;
						_bottomCell = bottomCell;
						_leftCell = leftCell;
						_rightCell = rightCell;
						_leftOffset = shape.getLeftScale();
						_topOffset = shape.getTopScale();
						_rightOffset = shape.getRightScale();
						_bottomOffset = shape.getBottomScale();
						_shape = shape;
						_shape.setSelected(true);
						ShapeSelector shapesManager = s.AN();
						if (shapesManager == null)
						{
							_bCreateShapesManager = true;
							s.aSQ();
							shapesManager = s.AN();
						}
						int chartIdx = shapesManager.getShapeCount();
						shapesManager.addShape(shape);
						shapesManager.attachToSheet(_shape, _workBook, _sheetIdx);
						shapesManager.selectShape(chartIdx);
						chartMgr.retain(idx);
						if (_activity != null)
						{
							TableView view = _activity.getTableView();
							Rect vr = new Rect();
							view.getDrawingRect(vr);
							// A size of 5 pixels or less in either direction is replaced by a
							// ninth of the view width; both fallbacks use the width.
							if (imgSize.width() <= 5)
								imgSize.right = imgSize.left + vr.width() / 9;
							if (imgSize.height() <= 5)
								imgSize.bottom = imgSize.top + vr.width() / 9;
							int iw = imgSize.width();
							int ih = imgSize.height();
							int nWidth, nHeight;
							// Images wider than the view are scaled to four fifths of its width,
							// keeping their aspect; e.g. a view 900 wide and an image of 2000 by
							// 1000 give 720 by 360.
							if (iw > vr.width())
							{
								nWidth = vr.width() * 4 / 5;
								nHeight = ih * nWidth / iw;
								imgSize.right = imgSize.left + nWidth;
								imgSize.bottom = imgSize.top + nHeight;
								iw = imgSize.width();
								ih = imgSize.height();
							}
							// The image is centered in the visible area, scroll offsets included,
							// but kept at least a sixth of the view from its top and left; e.g. a
							// view height of 1200 and an image height of 1000 center at 100, which
							// is raised to 200.
							int minTop = vr.top + view.getScrollOffsetY() + vr.height() / 6;
							int minLeft = vr.left + view.getScrollOffsetX() + vr.width() / 6;
							imgSize.top = vr.top + view.getScrollOffsetY() + (vr.height() - ih) / 2;
							if (imgSize.top < minTop)
								imgSize.top = minTop;
							imgSize.left = vr.left + view.getScrollOffsetX() + (vr.width() - iw) / 2;
							if (imgSize.left < minLeft)
								imgSize.left = minLeft;
							imgSize.right = imgSize.left + iw;
							imgSize.bottom = imgSize.top + ih;

							// Anchors are re-read from _shape after getShapeBounds so save records
							// the shape's placement at that point.
							shapesManager.getShapeBounds(_shape, view, imgSize);

							_topCell = _shape.getTopCell();
							_bottomCell = _shape.getBottomCell();
							_leftCell = _shape.getLeftCell();
							_rightCell = _shape.getRightCell();

							_leftOffset = _shape.getLeftScale();
							_topOffset = _shape.getTopScale();
							_rightOffset = _shape.getRightScale();
							_bottomOffset = _shape.getBottomScale();

							if (shapesManager.getSelectedShape() != null)
								_activity.startActionMode2();
							_activity.refreshTable();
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

	@Override
	public int getCommandId()
	{
		return 31;
	}
}
