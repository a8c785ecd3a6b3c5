package com.fenlerel.office.excel.tableView;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.GestureDetector;
import android.widget.Toast;
import com.fenlerel.office.R;
import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.commands.ResetImageCommand;
import com.fenlerel.office.excel.drawing.CellShape;
import com.fenlerel.office.excel.drawing.ImageCache;
import com.fenlerel.office.excel.drawing.ImageCell;
import com.fenlerel.office.excel.drawing.ShapeSelector;
import com.fenlerel.office.exceptions.ErrorDialogs;
import com.fenlerel.office.ui.ScaleGestureHelper;
import com.fenlerel.office.ui.ScrollView;
import java.text.DateFormat;
import org.apache.poi.hssf.usermodel.af;
import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.x;

public class TableView extends ScrollView implements GestureDetector.OnDoubleTapListener,
		GestureDetector.OnGestureListener, ShapeSelector.ShapeSelectionListener, ShapeSelector.ShapeClickListener,
        ScaleGestureHelper.ScaleListener, an.a
{

	private int activeRow = -1, activeColumn = -1;

	protected int prevCursorRow = 0;

	protected int prevCursorColumn = 0;

	protected int lastDrawnRow = 0;

	protected int lastDrawnCol = 0;

	protected boolean needsRedraw = false;

	private boolean isContextMenuPending = false;

	private int textHeight = 0;

	protected SelectionResizer cache = new SelectionResizer(20);

	public int _fr_scrollX = 0;
	public int _fr_scrollY = 0;
	private int anchorLeft = 0;
	private int lastTapX = -1;

	private ViewCallback listener;

	protected SheetModel sheetModel = new DefaultSheetModel();

	protected RenderOptions cellPaintStyle;

	protected ColumnModel columnModel;

	float columnUnit = -1;

	// SELECTION
	protected Selection _selection;

	protected ExcelViewer _activity;

	protected ShapeSelector _shapesManager = null;

	private int downX = -1;

	private int downY = -1;

	StatusListener statusListener = new StatusListener()
	{

		@Override
		public void onMessage(String key, String value)
		{
		}

		@Override
		public void onBusyChanged(boolean busy)
		{
		}

		@Override
		public void onTitleChanged(String title)
		{
		}

	};

	private SelectionManager cellEditor = null;

	public TableFilter cellEditor2 = null;

	protected an _workBook = null;

	public interface ViewCallback
	{
		void onScrollChanged(int scrollX, int scrollY);

		void onItemChanged(org.apache.poi.hssf.usermodel.h item);

		void onStateChanged(int state);

		void onProgressChanged(int progress);

		void onCountChanged(int count);

		void showMessage(String message);

		void onError(Throwable error);

		void onBeginUpdate();

		void onEndUpdate();

		DateFormat getDateFormat();
	}

	public interface StatusListener
	{
		void onMessage(String key, String value);

		void onBusyChanged(boolean busy);

		void onTitleChanged(String title);
	}

	public String getShapeFileName()
	{
		aj sh = sheetModel.getSheet();
		if (sh != null)
		{
			ShapeSelector s = sh.AN();
			if (s != null)
			{
				CellShape sel = s.getSelectedShape();
				if (sel instanceof ImageCell)
				{
					ImageCache.ImageEntry e = ((ImageCell) sel).getEntry();
					if (e != null)
						return e.getFileName();
				}
			}
		}
		return null;
	}

	public void resetPendingRefresh()
	{
		isContextMenuPending = false;
	}

	public int getDragRow()
	{
		return downX;
	}

	public int getDragCol()
	{
		return downY;
	}

	public boolean startTableFilter()
	{
		boolean result = false;
		if (cellEditor2 == null)
		{
			// Only one filter at a time, and only on a bounded selection.
			if (!_selection.isAllColumns() && !_selection.isAllRows())
			{
				aj sh = getActiveSheet();
				if (TableFilter.isBlocked(sh, _selection))
				{
					Toast.makeText(_activity, R.string.table_filter_not_allowed, Toast.LENGTH_LONG)
							.show();
				}
				else
				{
					result = true;
					cellEditor2 = new TableFilter(_activity, sh, _selection);
					cellEditor2.start();
					// While the filter runs, its resizer replaces the view's own.
					cache = cellEditor2.selectionResizer;
					_activity.setRefreshEnabled(false);
					postInvalidate();
				}
			}
		}
		return result;
	}

	public boolean isReadOnly()
	{
		org.apache.poi.hssf.usermodel.g es = getSelectedStyle();
		return org.apache.poi.hssf.usermodel.al.n(es);
	}

	public boolean hasAnchor()
	{
		org.apache.poi.hssf.usermodel.f entry = getActiveCell();
		return ((entry != null) && (entry.bic() != null));
	}

	public int getSelectionTop()
	{
		// While an editor or filter is active, the active cell is reported instead of the
		// selection corner.
		return ((cellEditor == null) && (cellEditor2 == null)) ? _selection.top
				: activeRow;
	}

	public int getSelectionLeft()
	{
		return ((cellEditor == null) && (cellEditor2 == null)) ? _selection.left
				: activeColumn;
	}

	public void insertSum()
	{
		// Whole-row or whole-column selections insert nothing. Any error below is swallowed.
		if (!_selection.isAllRows() && !_selection.isAllColumns())
		{
			try
			{
				if (_selection.isSingleCell())
				{
					// Single cell selected. Apply autosum.
					org.apache.poi.hssf.b.b ra = findMergedRowSpan(_selection.top,
							_selection.left, 0);
					if (ra == null)
						ra = findMergedColumnSpan(_selection.top,
								_selection.left, 0);

					// This stays as an empty SUM only when no adjacent range is found and there is
					// no activity to open the formula chooser.
					String txt = "=SUM()";
					if (ra == null)
					{
						if (_activity != null)
						{
							_activity.insertFormula("SUM");
							return;
						}
					}
					else
					{
						// When isRangeVisible returns true, SUBTOTAL with function 9 sums the
						// range instead of SUM.
						boolean filtered = isRangeVisible(ra);
						String rangeText = org.apache.poi.hssf.b.d.r(ra);
						if (!filtered)
						{
							txt = "=SUM(" + rangeText + ")";
						}
						else
						{
							txt = "=SUBTOTAL(9," + rangeText + ")";
						}
					}
					try
					{
						this.loadFile(_activity, txt);
					}
					catch (Throwable e)
					{
						ErrorDialogs.showError(_activity, e);
					}
					statusListener.onMessage(getSelectedText(true),
							getSelectionAddress());
				}
				else if (_selection.top != _selection.bottom)
				{
					// A range of cells on more than one row is selected: the sum
					// goes into the first column whose cell below the selection
					// is empty.
					int left = _selection.left;
					int right = _selection.right;
					int bottom = _selection.bottom;
					int top = _selection.top;
					for (int cv = left; cv <= right; cv++)
					{
						// Now iterate over columns
						org.apache.poi.hssf.usermodel.f entry = sheetModel.getCell(bottom + 1,
								cv);
						// A missing cell, or one whose big() is 3, counts as a free target for the
						// sum.
						boolean x = entry == null || entry.big() == 3;
						if (x)
						{
							org.apache.poi.hssf.b.b cra = findMergedRowSpan(bottom + 1, cv, top);
							if (cra != null)
							{
								String rangeText = org.apache.poi.hssf.b.d.r(cra);
								boolean filtered = isRangeVisible(cra);
								String sum = "";
								if (!filtered)
								{
									sum = "=SUM(" + rangeText + ")";
								}
								else
								{
									sum = "=SUBTOTAL(9," + rangeText + ")";
								}
								this.selectCell(bottom + 1, cv);
								this.loadFile(_activity, sum);
								statusListener.onMessage(getSelectedText(true),
										getSelectionAddress());
							}
							// Only the first free column is used; the method returns here even
							// when no range is found.
							return;
						}
					}
				}
				else
				{
					// A single row of cells is selected: the sum goes into the
					// cell right of the selection if it is empty.
					org.apache.poi.hssf.usermodel.f entry = sheetModel.getCell(_selection.top,
							_selection.right + 1);
					boolean x = entry == null || entry.big() == 3;
					if (x)
					{
						org.apache.poi.hssf.b.b cra = this.findMergedColumnSpan(
								_selection.top, _selection.right + 1, _selection.left);
						if (cra != null)
						{
							String rangeText = org.apache.poi.hssf.b.d.r(cra);
							boolean filtered = isRangeVisible(cra);
							String sum = "";
							if (!filtered)
							{
								sum = "=SUM(" + rangeText + ")";
							}
							else
							{
								sum = "=SUBTOTAL(9," + rangeText + ")";
							}
							this.selectCell(_selection.top, _selection.right + 1);
							this.loadFile(_activity, sum);
							statusListener.onMessage(getSelectedText(true),
									getSelectionAddress());
						}
					}
				}
			}
			catch (Throwable e)
			{
			}
		}
	}

	public void setCellStyle5()
	{
		try
		{
			org.apache.poi.hssf.usermodel.g es = _workBook.bmm();
			es.dl((short) 5);
			applyFormatting(es, null);
		}
		catch (Throwable e)
		{
		}
	}

	public void setCellStyle9()
	{
		try
		{
			org.apache.poi.hssf.usermodel.g es = _workBook.bmm();
			es.dl((short) 9);
			applyFormatting(es, null);
		}
		catch (Throwable e)
		{
		}
	}

	public void setCellStyle0()
	{
		try
		{
			org.apache.poi.hssf.usermodel.g es = _workBook.bmm();
			es.dl((short) 0);
			applyFormatting(es, null);
		}
		catch (Throwable e)
		{
		}
	}

	public void setWrapStyle()
	{
		try
		{
			org.apache.poi.hssf.usermodel.g es = _workBook.bmm();
			es.ds((short) 0);
			es.hs(true);
			applyFormatting(es, null);
		}
		catch (Throwable e)
		{
		}
	}

	public ColumnModel getZoom()
	{
		return columnModel;
	}

	public int getTextHeight()
	{
		return textHeight;
	}

	public int getSelectionScreenX()
	{
		return prevCursorRow;
	}

	public int getSelectionScreenY()
	{
		return prevCursorColumn;
	}

	public boolean hasSpanningSelection()
	{
		return needsRedraw;
	}

	public int getSelectionHeight()
	{
		return lastDrawnRow;
	}

	public int getSelectionWidth()
	{
		return lastDrawnCol;
	}

	public int getScrollAnchorX()
	{
		// The tap position is used only when one is recorded and anchorLeft differs from the
		// selection's left column.
		return ((lastTapX < 0) || (anchorLeft == _selection.left)) ? getSelectionScreenX()
				: lastTapX;
	}

	private int lastTapWidth = -1;

	public int getScrollAnchorY()
	{
		return ((lastTapWidth < 0) || (anchorLeft == _selection.left)) ? getSelectionWidth()
				: lastTapWidth;
	}

	public int getAnchorLeft()
	{
		return anchorLeft;
	}

	public int getSheetRowCount()
	{
		return sheetModel.getRowCount();
	}

	public void refreshShapes()
	{
		if (_shapesManager != null)
		{
			_shapesManager.cancelShapeLoading();
		}
	}

	public IntRect getVisibleRange()
	{
		Rect r = new Rect();
		// The visible range adds the frozen-pane offset to the scroll offset.
		int scrolllX = _scrollX + _fr_scrollX;
		int scrolllY = _scrollY + _fr_scrollY;
		r.set(scrolllX, scrolllY, getWidth() + scrolllX, getHeight()
				+ scrolllY);
		int top = getTopRow(r);
		int bottom = getBottomRow(r);
		int left = getLeftColumn(r);
		int right = getColumnAt(r);
		return new IntRect(top, bottom, left, right);
	}

	public int getScrollOffsetX()
	{
		return _scrollX + _fr_scrollX;
	}

	public int getScrollOffsetY()
	{
		return _scrollY + _fr_scrollY;
	}

	public void redrawShapes()
	{
		if (_shapesManager != null)
		{
			redrawShape(_shapesManager.getSelectedShape());
		}
	}

	public void resetImage()
	{
		try
		{
			if (_shapesManager != null)
			{
				CellShape shape = _shapesManager.getSelectedShape();
				if (shape != null && (shape instanceof ImageCell))
				{
					int sheetIdx = this.getActiveSheetIndex();
					// Update and edit brackets enclose the reset, so it is recorded as one
					// command.
					sheetModel.beginUpdate();
					beginEdit();
					ResetImageCommand cmd = new ResetImageCommand();
					cmd.setShape(_activity, _workBook, sheetIdx, (ImageCell) shape);
					sheetModel.addCommand(cmd);
					endEdit();
					sheetModel.endUpdate();
				}
			}
		}
		catch (Throwable e)
		{
			// Errors are printed and reported to the activity when one is attached.
			e.printStackTrace();
			if (_activity != null)
				_activity.reportError(e);
		}
	}

	@Override
	public void onScrolled(int scrollX, int scrollY)
	{
		if (listener != null)
			listener.onScrollChanged(scrollX, scrollY);
	}

	/**
	 * Returns 0 when the paint, the model, the cell or its formatted text is missing, or when the
	 * text is empty.
	 */
	public float measureColumnWidth(TextPaint ps, ColumnModel cm, int row, int column, boolean simulate)
	{
		float result = 0;
		if (ps == null)
		{
		}
		else if (sheetModel == null)
		{
		}
		else
		{
			org.apache.poi.hssf.usermodel.f cv = sheetModel.getCell(row, column);
			if (cv == null)
			{
			}
			else
			{
				String theText = formatCellValue(cv, simulate, false, false);
				if (theText == null)
				{
				}
				else
				{
					// Style lookup falls back from cell to row to column.
					org.apache.poi.hssf.usermodel.g es = cv.bis();
					if (es == null)
					{
						af r = sheetModel.getRow(row);
						if (r != null)
							es = r.blC();
						if (es == null)
							es = sheetModel.getColumnStyle(column);
					}
					if ((es != null) && (_workBook != null))
					{
						x f = org.apache.poi.hssf.usermodel.al.a(es, _workBook);
						// A weight of exactly 700 selects bold; any other weight draws as regular.
						// The italic flag picks the italic variant of either.
						ps.setTypeface(700 == f.bkS() ? (f.bkP() ? Typeface.create(f.oQ(), Typeface.BOLD_ITALIC)
								: Typeface.create(f.oQ(), Typeface.BOLD))
								: (f.bkP() ? Typeface.create(f.oQ(), Typeface.ITALIC)
										: Typeface.create(f.oQ(), Typeface.NORMAL)));
						ps.setTextSize(cm.scaleFontSize(f.bkO()));
					}
					else
					{
						ps.setTypeface(Typeface.DEFAULT);
						ps.setTextSize(12.0f);
					}
					int len = theText.length();
					Rect fr = new Rect();
					if (len <= 0)
					{
					}
					else
					{
						ps.getTextBounds(theText, 0, len, fr);
						float ds;
						// A negative columnUnit means none is set, so the default character width
						// is used.
						if (columnUnit < 0)
							ds = getDefaultCharWidth();
						else
							ds = columnUnit;
						float w = fr.width();
						if (es != null && es.biJ())
							w += es.biI() * 3.0f * ds;
						// width in 1/256 of a character unit
						result = (w + ds / 2) / ds * 256;
					}
				}
			}
		}
		return result;
	}

	protected static class CellBounds
	{
		protected int left, right;

		protected int top, bottom;

		protected int columnWidth;

		protected int rowHeight;
	}

	/**
	 * Draws one row and returns the top coordinate for the next row. A row of zero height draws
	 * nothing and returns top unchanged. A row whose clip ends above limitTop draws nothing but
	 * still advances top.
	 */
	protected int drawRow(int row, Canvas canvas, Paint paintIn, IntRect vr, int columnSeparatorSize,
			int rowSeparatorSize, int top, Rect r, Rect tempRect, int logicalWidth, int limitTop)
	{
		// draw a row
		int rowHeight = getColumnExtent(row);
		if (rowHeight != 0)
		{
			r.top = top;
			r.bottom = top + rowHeight - 1;

			// The clip extends two pixels above and one below the cell rectangle, so the row's
			// border lines fall inside it.
			tempRect.top = top - 1 - 1;
			tempRect.bottom = top + rowHeight + 1;
			if (tempRect.bottom >= limitTop)
			{
				// The clip is clamped so nothing draws above limitTop.
				if (tempRect.top < limitTop)
					tempRect.top = limitTop;

				int column = vr.left;
				boolean firstVisibleColumnReached = false;

				// Stays -1 without a split; a split at column 0 also takes the unfrozen path
				// because only values above 0 count.
				int split_column = -1;

				if (sheetModel.hasSplit())
					split_column = sheetModel.getSplitColumn();

				int cellLeft;
				if (split_column > 0)
				{
					// frozen columns start at column 0 and ignore the horizontal scroll
					cellLeft = getColumnOffset(0) + rowSeparatorSize + 2 - _fr_scrollX;
					column = 0;
					firstVisibleColumnReached = true;
				}
				else
				{
					cellLeft = getColumnOffset(column) - _scrollX + rowSeparatorSize + 2 - _fr_scrollX;
				}

				tempRect.left = cellLeft;
				tempRect.right = logicalWidth;
				af rw = sheetModel.getRow(row);

				int colBegin = column;
				org.apache.poi.hssf.usermodel.f cv = null;
				// On the selection's top row, the active cell's screen y and height are recorded.
				// For a merged cell spanning several rows, the heights of all merged rows are
				// summed.
				if (_selection.top == row)
				{
					prevCursorColumn = r.top;
					lastDrawnRow = rowHeight;

					cv = sheetModel.getCell(_selection.top, _selection.left);
					if (cv != null && cv.bic() != null)
					{

						int firstMergedRow = cv.bic().aXz();
						int lastMergedRow = cv.bic().aXA();
						// This flag lets the column pass below sum the widths of a merged region.
						needsRedraw = true;

						if (firstMergedRow != lastMergedRow)
						{
							lastDrawnRow = 0;
							for (int rowIndex = firstMergedRow; rowIndex <= lastMergedRow; ++rowIndex)
							{
								lastDrawnRow += getColumnExtent(rowIndex);
							}
						}
					}
				}
				while (column <= vr.right)
				{
					if (split_column > 0)
					{
						// leaving the frozen columns: continue with the scrolled ones
						if ((firstVisibleColumnReached) && (column >= split_column))
						{
							firstVisibleColumnReached = false;
							if (column < vr.left)
							{
								column = vr.left;
							}
							// The previous clip left edge marks the right edge of the frozen
							// columns.
							int frozenRight = tempRect.left;
							cellLeft = getColumnOffset(column) - _scrollX - _fr_scrollX + rowSeparatorSize + 2;
							int row_width = getRowExtent(column);
							// skip the columns hidden under the frozen area
							while (cellLeft + row_width < frozenRight && column <= vr.right)
							{
								// The cursor geometry is recorded even for a selected cell hidden
								// under the frozen area, so the selection rectangle still has a
								// position.
								if (_selection.top == row && _selection.left == column)
								{
									prevCursorRow = cellLeft;
									lastDrawnCol = row_width;
									if (this.needsRedraw && cv != null && cv.bic() != null)
									{
										int firstMergedCol = cv.bic().aWD();
										int lastMergedCol = cv.bic().aWE();
										if (firstMergedCol != lastMergedCol)
										{
											lastDrawnCol = 0;
											for (int i = firstMergedCol; i <= lastMergedCol; ++i)
											{
												lastDrawnCol += getRowExtent(i);
											}
										}
									}
								}
								cellLeft += row_width;
								column++;
								row_width = getRowExtent(column);
							}
							// When every remaining column is hidden, the row ends here; the caller
							// still gets top advanced by the row height.
							if (column > vr.right)
								break;
							tempRect.left = cellLeft;
							// The clip never starts left of the frozen edge, so scrolled cells
							// cannot paint over the frozen ones.
							if (frozenRight > tempRect.left)
								tempRect.left = frozenRight;
						}
					}

					// Each cell's clip runs from just left of its own edge to logicalWidth, so
					// text can spill right until a later cell replaces the clip and paints over
					// it.
					canvas.clipRect(tempRect, Region.Op.REPLACE);

					int row_width = getRowExtent(column);
					r.left = cellLeft;
					r.right = cellLeft + row_width - 1;
					CellRenderer pf = sheetModel.getCellRenderer(rw, row, column, cellPaintStyle,
							columnModel, getDefaultCharWidth());

					int textHeightCurrent = 0;
					if (pf != null)
					{
						textHeightCurrent = pf.draw(canvas, paintIn, r);
					}
					if (_selection.top == row)
					{
						// colBegin is not advanced by the skip loop, so if the selected cell lay
						// hidden under the frozen columns, the text height comes from the first
						// cell drawn after it.
						if ((colBegin <= _selection.left) && (column >= _selection.left))
							textHeight = textHeightCurrent;
						if (_selection.left == column)
						{
							prevCursorRow = cellLeft;
							lastDrawnCol = row_width;
							if (this.needsRedraw && cv != null && cv.bic() != null)
							{
								int firstMergedCol = cv.bic().aWD();
								int lastMergedCol = cv.bic().aWE();
								if (firstMergedCol != lastMergedCol)
								{
									lastDrawnCol = 0;
									for (int i = firstMergedCol; i <= lastMergedCol; ++i)
									{
										lastDrawnCol += getRowExtent(i);
									}
								}
							}
						}
					}
					tempRect.left = cellLeft + row_width - 1;
					cellLeft += row_width;
					column++;
					colBegin = column;

				}
				// Row drawing complete: increase top coordinate by the row height
				top += rowHeight;
				return top;
			}
			top += rowHeight;
		}
		return top;
	}
}
