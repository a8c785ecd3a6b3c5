package com.fenlerel.office.excel.tableView;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.commands.AddConditionalFormattingZoneWithRuleCommand;
import com.fenlerel.office.excel.commands.ClearConditionalFormattingCommand;
import com.fenlerel.office.excel.commands.RemoveConditionalFormattingZoneCommand;
import com.fenlerel.office.excel.shapes.ShapeController;
import com.fenlerel.office.ui.BaseSheetView;
import com.fenlerel.office.ui.ListenerHolder;
import java.util.Timer;
import java.util.TimerTask;
import org.apache.poi.hssf.usermodel.ai;
import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.ao;
import org.apache.poi.hssf.usermodel.at;

public class TableView extends BaseSheetView implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener,
		ShapeController.ShapeSelectionListener, ShapeController.ShapeChangeListener, ListenerHolder.Listener, at.a {

	public class DirtyFlags {
		public boolean dirtyRows = false;
		public boolean colsDirty = false;
	}

	protected class RefreshTask extends TimerTask {
		@Override
		public void run() {
			onScrollTimer();
		}
	}

	protected static class RowMetrics {
		protected int colSpan;
		protected int colStart;
		protected int colEnd;
		protected int firstCol;
		protected int rowHeight;
		protected int bottom;
	}

	public static interface StatusListener {
		public void onSelectionChanged(String sheetName, String cellPos);
		public void onEditModeChanged(boolean isEditing);
		public void onNameChanged(final String selectedName);
	}

	public static interface TextListener {
		public void onNameSelected(String name);
	}

	protected static class CellPosition {
		protected int _sheetIndex = 0;
		protected int _row = 0;
		protected int _col = 0;
		protected boolean active = false;
	}

	protected ExcelViewer _excelViewer;
	protected Selection _selection;
	private ViewSnapshot dragState = null;
	public int _fr_scrollX = 0;
	public int _fr_scrollY = 0;
	protected TableViewHost sheetModel = new EmptyTableSheet();
	private int dragDelta = 0;
	private int dragStartCol = -2;
	private int dragEndCol = -2;
	private int headingColumnX = 0;
	private int headingRowY = 0;
	private int _originalSize = -1;
	private int headerWidth = 0;
	private boolean drawGrid = true;
	private CellPosition activeCell = null;
	private boolean fillDragging = false;
	private boolean firstResizeMove = false;
	protected Rect clipBounds2 = new Rect();
	protected at _workBook = null;
	private long lastTapTime = -1;
	private Timer refreshTimer = null;
	private int anchorRow2;
	private int anchorCol2;
	private int headingColumnOffset;
	protected ScreenMetrics renderer;
	protected CellPainter cellRenderer;

	private static Rect tempRect;

	/**
	 * The new zone covers the current _selection as it is when this is called, on the active
	 * sheet.
	 */
	public void addConditionalFormatting(final int[] spreadsheetPalette, final int[] hueRange)	{
		sheetModel.scrollToBottom();
		// The command is pushed between captureStateBefore() and captureStateAfter(), so both
		// snapshots bracket exactly this one change.
		captureStateBefore();

		final int activeSheetIdx = getActiveSheetIdx();
		org.apache.poi.hssf.b.b range = new org.apache.poi.hssf.b.b(_selection);

		AddConditionalFormattingZoneWithRuleCommand cmd = new AddConditionalFormattingZoneWithRuleCommand();
		AddConditionalFormattingZoneWithRuleCommand.RangePairRuleData rulesData = new AddConditionalFormattingZoneWithRuleCommand.RangePairRuleData(spreadsheetPalette, hueRange);
		cmd.initialize(_excelViewer, _workBook, activeSheetIdx, range, rulesData);

		sheetModel.pushUndoCommand(cmd);

		captureStateAfter();
		sheetModel.scrollToLeft();
	}

	public void clearConditionalFormatting()	{
		sheetModel.scrollToBottom();
	    ClearConditionalFormattingCommand cmd = new ClearConditionalFormattingCommand();
	    am activeSheet = getActiveSheet();
	    cmd.initialize(_excelViewer, activeSheet);
	    sheetModel.pushUndoCommand(cmd);

		sheetModel.scrollToLeft();
	}

	public void removeConditionalFormattingZone(final int zoneIndex)	{
		sheetModel.scrollToBottom();

		RemoveConditionalFormattingZoneCommand cmd = new RemoveConditionalFormattingZoneCommand();
	    am activeSheet = getActiveSheet();
	    cmd.setup(_excelViewer, activeSheet, zoneIndex);

	    sheetModel.pushUndoCommand(cmd);

		sheetModel.scrollToLeft();
	}

	/**
	 * Only the first call records a cell; further calls keep the original sheet, row and column
	 * until endFunctionEdit().
	 */
	public void beginFunctionEdit() {
		if (activeCell == null)
			activeCell = new CellPosition();

		if (!activeCell.active) {
			activeCell.active = true;
			activeCell._sheetIndex = getActiveSheetIdx();
			activeCell._col = getActiveCellColumn();
			activeCell._row = getActiveCellRow();
		}
	}

	public boolean isFunctionEditActive() {
		return activeCell == null ? false : activeCell.active;
	}

	public void endFunctionEdit() {
		if (activeCell != null)
			activeCell.active = false;
	}

	/**
	 * These getters fall back to the live active cell only while no edit has ever begun; after
	 * endFunctionEdit() they still return the last recorded position.
	 */
	public int getFunctionEditInfoSheetIndex() {
		return activeCell == null ? getActiveSheetIdx() : activeCell._sheetIndex;
	}

	public int getFunctionEditInfoCol() {
		return activeCell == null ? getActiveCellColumn() : activeCell._col;
	}

	public int getFunctionEditInfoRow() {
		return activeCell == null ? getActiveCellRow() : activeCell._row;
	}

	public void restoreFunctionEditSelection() {
		if (activeCell == null)
			return;

		final int row = activeCell._row;
		final int col = activeCell._col;
		_selection.select(row, col);
		anchorRow2 = row;
		anchorCol2 = col;
		// A row or column of -1 means there is no cell, so the merged-range widening is skipped.
		if (row != -1 && col != -1) {
			org.apache.poi.hssf.usermodel.j cell = sheetModel.getCellAt(row, col);
			if (cell != null) {
				org.apache.poi.hssf.b.b range = cell.bOC();
				if (range != null) {
					// The selection widens to the whole bOC() range of the cell, while selRow and
					// selCol stay on the recorded cell.
					_selection.setRange(range.bDa(), range.bCd(), range.bDb(), range.bCe(), row, col);
					_selection.selRow = row;
					_selection.selCol = col;
				}
			}
		}
	}

	/**
	 * Any pending task is cancelled first, so at most one onScrollTimer() is ever scheduled; it
	 * fires once, 200 ms later.
	 */
	public void startScrollTimer() {
		try {
			cancelScrollTimer();
			refreshTimer = new Timer();
			RefreshTask refreshTask = new RefreshTask();
			refreshTimer.schedule(refreshTask, 200);
		} catch (Throwable t) {
			// If the timer cannot be created, no task runs and cancelScrollTimer() has nothing to
			// cancel.
			refreshTimer = null;
		}
	}

	public void cancelScrollTimer() {
		if (refreshTimer != null) {
			try {
				lastTapTime = -1;
				refreshTimer.cancel();
				refreshTimer.purge();
				refreshTimer = null;
			}
			catch (Throwable t) {
			}
		}
	}

	/**
	 * This runs on the Timer thread, not the UI thread, which is why it ends with
	 * postInvalidate(). Any exception is swallowed.
	 */
	protected void onScrollTimer() {
		try {
			cancelScrollTimer();

			// Resize detection happens only when no resize is already under way (headerWidth == 0)
			// and no row or column has been picked yet.
			if ((headerWidth == 0) && (dragStartCol <= 0) && (dragEndCol <= 0))
			{
				if (fillDragging) {
					int heading2 = getHeadingRowHeightInPixels();

					int cornerX = _scrollX + _fr_scrollX;
					int cornerY = _scrollY + _fr_scrollY;
					tempRect.set(cornerX, cornerY, cornerX + getWidth(), cornerY + getHeight());
					int botRow = bottomRowOfRect(tempRect);

					int heading1 = computeHeadingWidth(botRow);

					dragEndCol = -2;
					dragStartCol = -2;
					int newDragCol = 0;
					int newDragRow = 0;
					if ((headingColumnX >= 0) && (headingColumnX <= heading1))
					{
						// heading column clicked
						if (headingRowY > heading2)
						{
							newDragRow = headingRowY - getLastHeadingRowHeight();
							setRowToResizeByYScrollAware(newDragRow);
							fillDragging = true;
						}
					}
					else if ((headingRowY >= 0) && (headingRowY <= heading2))
					{
						// heading row clicked
						newDragCol = headingColumnX - getLastHeadingColumnWidth();
						setColumnToResizeByXScrollAware(newDragCol);
						fillDragging = true;
					}

					dragDelta = 0;

					if (dragEndCol >= 0)
					{
						headingRowY = 0;
						headingRowY = getRowTop(dragEndCol + 1);
						int scrollY;
						// Rows before sheetModel.getScrollY() on a sheet where isSheetProtected()
						// is true are placed using _fr_scrollY alone, so _scrollY does not move
						// them.
						if (sheetModel.isSheetProtected() && (sheetModel.getScrollY() > dragEndCol))	{
							scrollY = _fr_scrollY;
						}
						else	{
							scrollY = _scrollY + _fr_scrollY;
						}
						headingRowY -= scrollY;
						headingRowY += 2;

						headingRowY += heading2;
						headerWidth = 1;	// row height resize
						drawGrid = false;

						_originalSize = getRowHeightNoGap(dragEndCol);
						// The row's pixel height is kept in twips as the starting size of the
						// resize.
						_originalSize = renderer.pixelsToTwipsRounded(_originalSize);
					}
					else if (dragStartCol >= 0)
					{
						headingColumnX = 0;
						headingColumnX = getColumnLeft(dragStartCol + 1);
						int scrollX;
						if (sheetModel.isSheetProtected() && (sheetModel.getScrollX() > dragStartCol))	{
							scrollX = _fr_scrollX;
						}
						else	{
							scrollX = _scrollX + _fr_scrollX;
						}

						headingColumnX -= scrollX;
						headingColumnX += 2;

						headingColumnOffset = heading1;

						headingColumnX += headingColumnOffset;
						headerWidth = 2;	// column width resize
						drawGrid = false;

						_originalSize = getColumnWidthNoGap(dragStartCol);
						// pixels to 1/256 of a character width
						_originalSize = (int)(_originalSize * 256 / getDefaultCharWidthInPixels());
					}

					// Lets the first move event of the resize know that it is the first one.
					firstResizeMove = true;
					postInvalidate();
				}
			}
		} catch (Throwable e)	{
		}
	}

	public void drawDragOverlay(Canvas canvas) {
		if (dragState == null)
			return;

		int save = canvas.save();
		try {
			int cornerX;
			int cornerY;
			Rect temp = new Rect();
			getDrawingRect(temp);

			// scrollOffsetX/Y keep the touch point's original offset inside the block, so the
			// overlay follows the finger without jumping to it.
			cornerX = temp.left - (dragState.rectX - dragState.scrollOffsetX);
			cornerY = temp.top - (dragState.rectY - dragState.scrollOffsetY);

			// The overlay origin is clamped so it never starts left of or above the view.
			if (cornerY < 0)
				cornerY = 0;
			if (cornerX < 0)
				cornerX = 0;

			int rowTop = getRowTop(dragState.savedLeft);
			int colLeft = getColumnLeft(dragState.savedTop);

			Rect innerDrawing = temp;
			temp.set(cornerX + colLeft, cornerY + rowTop, cornerX + colLeft + dragState.visibleRect.width(),
				cornerY + rowTop + dragState.visibleRect.height());

			Rect clipRect = new Rect();
			int firstRow = topRowOfRectLower(innerDrawing);
			int colCount = bottomRowOfRectLower(innerDrawing);
			int firstCol = leftColumnOfRectNoOffset(innerDrawing);
			int rowCount = rightColumnOfRectNoOffset(innerDrawing);
			// The visible row and column ranges are cut back to the selection's last column
			// (savedBottom) and last row (savedRight).
			rowCount = rowCount > dragState.savedBottom ? dragState.savedBottom : rowCount;
			colCount = colCount > dragState.savedRight ? dragState.savedRight : colCount;
			// The drawing methods read leftEdge..topEdge as the row span and rightEdge..bottomEdge
			// as the column span.
			CellBounds cells = new CellBounds(firstRow, colCount, firstCol, rowCount);

			Paint paint = dragState.highlightPaint;
			paint.reset();
			paint.setFlags(0);
			paint.setShader(null);
			paint.setStyle(Paint.Style.FILL);
			// Translucent white (alpha 0x99) covers the block before grid and cells are drawn on
			// top of it.
			paint.setColor(0x99ffffff);

			innerDrawing.offset(-colLeft, -rowTop);

			canvas.clipRect(dragState.visibleRect);

			canvas.drawRect(dragState.visibleRect, paint);

			drawGridLines(canvas, paint, cells, colLeft, rowTop);
			drawCells(canvas, paint, cells, colLeft, rowTop);
			drawColumns(canvas, paint, cells, colLeft, rowTop);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		// Restoring outside the try keeps the canvas save count balanced even when drawing throws.
		canvas.restoreToCount(save);
	}

	protected void drawGridLines(Canvas canvas, Paint paint, CellBounds range, int offsetX, int offsetY) {
		// Grid lines are drawn only while the sheet model reports that it is editing.
		if (sheetModel != null && !sheetModel.isEditing())
			return;

		int top = dragState.visibleRect.top;
		int left = dragState.visibleRect.left;

		cellRenderer.setErrorPaint(paint);
		canvas.drawLine(dragState.visibleRect.left, top, dragState.visibleRect.right, top, paint);
		canvas.drawLine(left, dragState.visibleRect.top, left, dragState.visibleRect.bottom, paint);

		// draw horizontal lines
		int firstRow = range.leftEdge;
		int firstColumn = range.rightEdge;
		int rowPos = dragState.visibleRect.top + getRowTop(firstRow) - offsetY;
		for (int row = firstRow; row <= range.topEdge; row++) {
			int rowy = getRowPixelHeight(row);
			// Zero-height rows are hidden rows; they add no line and do not advance the position.
			if(rowy != 0) {
				rowPos += rowy;
				if(rowPos >= top) {
					// Each line sits on the last pixel of its row, one pixel above the next row's
					// top.
					canvas.drawLine(dragState.visibleRect.left, rowPos-1, dragState.visibleRect.right, rowPos-1, paint);
				}
			}
		}

		// draw vertical lines
		int colPos = dragState.visibleRect.left + getColumnLeft(firstColumn) - offsetX;
		// Columns are not skipped when their width is zero, so a hidden column redraws the
		// previous line.
		for (int column = firstColumn; column <= range.bottomEdge; column++) {
			int width = getColumnPixelWidth(column);
			colPos += width;
			cellRenderer.setErrorPaint(paint);
			if(colPos >= left) {
				canvas.drawLine(colPos - 1, dragState.visibleRect.top, colPos - 1, dragState.visibleRect.bottom, paint);
			}
		}
	}

	protected void drawCells(Canvas canvas, Paint paint, CellBounds range, int offsetX, int offsetY) {
		int firstRow;
		int rowCount;
		int rowY;
		Rect clipRect;
		Rect region;

		if (dragState.model == null)
			return;

		clipRect = new Rect();
		region = new Rect();

		int save = canvas.save();

		Rect rect = clipRect;
		Rect rect1 = region;

		rect.left = rect.right = dragState.visibleRect.left;
		int top = dragState.visibleRect.top;
		firstRow = range.leftEdge;
		rowY = dragState.visibleRect.top + (getRowTop(firstRow) - offsetY);
		rowCount = range.topEdge;
		int rowNo;
		for (rowNo = firstRow; rowNo <= rowCount; rowNo++) {
			rowY = drawRow(rowNo, canvas, paint, range, rowY, rect, rect1, offsetX);
		}

		canvas.restoreToCount(save);
	}

	protected int drawRow(int row, Canvas canvas, Paint paint, CellBounds range, int rowY, Rect rect, Rect rect1, int offsetX) {
		int rowHeight = getRowPixelHeight(row);
		if(rowHeight == 0)
			return rowY;

		rect.top = rowY;
		rect.bottom = (rowY + rowHeight) - 1;
		// rect1 reaches past the row by two pixels above and one below, so the clip does not cut
		// off the cell's edges.
		rect1.top = (rowY - 1) - 1;
		rect1.bottom = (rowY + rowHeight) + 1;
		int rowColumn = range.rightEdge;
		int columnX = rect1.left = dragState.visibleRect.left + getColumnLeft(rowColumn) - offsetX;
		rect1.right = dragState.visibleRect.right;
		ai data = dragState.model.getMergedRegion(row);
		for (; rowColumn <= range.bottomEdge; rowColumn++) {
			// The clip is replaced for every column and then intersected with the overlay, so one
			// cell's clip never carries over to the next.
			canvas.clipRect(rect1, Region.Op.REPLACE);
			canvas.clipRect(dragState.visibleRect);
			int columnWidth = getColumnPixelWidth(rowColumn);
			rect.left = columnX;
			rect.right = (columnX + columnWidth) - 1;
			CellContent cell = dragState.model.createCellDrawable(data, row, rowColumn, this.cellRenderer, this.renderer, getDefaultCharWidthInPixels());
			if (cell != null) {
				// This pass only measures; the cells are drawn later in drawColumns().
				cell.measureHeight(canvas, paint, rect);
			}
			rect1.left = (columnX + columnWidth) - 1;
			columnX += columnWidth;
		}

		return (rowY + rowHeight);
	}


	protected void drawColumns(Canvas canvas, Paint paint, CellBounds range, int offsetX, int offsetY) {
		int rowY;
		int topY;
		Rect clipRect;
		Rect region;
		int rowCount;

		TableViewHost data = dragState.model;
		if (data == null)
			return;

		int width = getWidth();
		topY = dragState.visibleRect.top;
		clipRect = new Rect();
		region = new Rect();

		rowCount = range.topEdge;
		int row = range.leftEdge;
		// When the first visible cell lies in a range from bOC(), drawing starts at that range's
		// bDa() row. Without this, a block that starts above the visible rows would be left out.
		org.apache.poi.hssf.usermodel.j firstCell = data.getCellAt(row, range.rightEdge);
		if (firstCell != null) {
			org.apache.poi.hssf.b.b cellRange = firstCell.bOC();
			if (cellRange != null) {
				row = cellRange.bDa();
			}
		}

		rowY = dragState.visibleRect.top + getRowTop(row) - offsetY;
		for (int nRow = row; nRow <= rowCount; nRow++) {
			rowY = drawColumn(nRow, canvas, paint, range, width, clipRect, region, rowY, offsetX, offsetY);
		}

		// Resets the clip to clipBounds2 so later drawing is not limited to the last cell's clip.
		canvas.clipRect(clipBounds2, Region.Op.REPLACE);
	}


	protected int drawColumn(int row, Canvas canvas, Paint paint, CellBounds range, int viewWidth, Rect clipRect,
		Rect cellBounds, int cellHeight, int offsetX, int offsetY) {
		int rowHeight = getRowPixelHeight(row);
		// A hidden row draws nothing and returns the same y, so the next row starts at the same
		// place.
		if (rowHeight == 0)
			return cellHeight;

		clipRect.top = cellHeight;
		clipRect.bottom = cellHeight + rowHeight - 1;
		cellBounds.top = cellHeight - 1;
		cellBounds.bottom = (cellHeight + rowHeight);

		int col = range.rightEdge;
		org.apache.poi.hssf.usermodel.j firstCol = dragState.model.getCellAt(row, col);
		if (firstCol != null) {
			org.apache.poi.hssf.b.b debug = firstCol.bOC();
			if (debug != null && row == debug.bDa()) {
				col = debug.bCd();
			}
		}

		// walk left over at most 80 columns
		int i = 0;
		// Steps left by at most 80 columns while isCellInView() holds, so content that starts left
		// of the block is still drawn. The cap bounds the cost per row.
		for (; (col > 0) && dragState.model.isCellInView(row, col) && (i < 80); col--, i++) {
		}

		int x = cellBounds.left = dragState.visibleRect.left + getColumnLeft(col) - offsetX;
		boolean isCellDrawablePossible = true;
		ai rowHeader = dragState.model.getMergedRegion(row);
		while (isCellDrawablePossible) {
			int colWidth = getColumnPixelWidth(col);

			isCellDrawablePossible = col <= range.bottomEdge;

			cellBounds.right = viewWidth;
			canvas.clipRect(cellBounds, Region.Op.REPLACE);
			canvas.clipRect(dragState.visibleRect);
			int column = col + 1;
			int columnX = x + colWidth;
			// Columns that isMergedAt() reports as merged with the current one are drawn here, and
			// the outer cell's clip grows to cover them.
			while ((column <= range.bottomEdge) && (dragState.model.isMergedAt(rowHeader, column))) {
				if (column < range.rightEdge) {
					column = range.rightEdge;
					columnX = dragState.visibleRect.left + getColumnLeft(column) - offsetX;
				}
				clipRect.left = columnX;
				int cellWidth = getColumnWidthNoGap(column);
				clipRect.right = columnX + cellWidth;

				if ((clipRect.right >= 0) || (clipRect.left < viewWidth)) {

					CellContent mergedCell = dragState.model.createCellDrawable(rowHeader, row, column, this.cellRenderer, this.renderer, getDefaultCharWidthInPixels());
					if (mergedCell != null) {
						mergedCell.draw(canvas, paint, clipRect, this);
					}
				}

				columnX = clipRect.right + 1;
				column++;
			}
			clipRect.left = x;
			clipRect.right = (x + colWidth) - 1;

			cellBounds.right = columnX;
			if (cellBounds.right >= cellBounds.left) {
				CellContent cell = dragState.model.createCellDrawable(rowHeader, row, col, this.cellRenderer, this.renderer, getDefaultCharWidthInPixels());
				if (cell != null) {
					canvas.clipRect(cellBounds, Region.Op.REPLACE);
					canvas.clipRect(dragState.visibleRect);
					cell.draw(canvas, paint, clipRect, this);
				}
			}

			cellBounds.left = (x + colWidth) - 1;
			col = column;

			x = columnX;
		}

		int startCol;
		// The forward scan for the first column not covered by a merge stops at
		// getFirstVisibleRow() or at col + 40, whichever is smaller.
		startCol = dragState.model.getFirstVisibleRow();
		if(startCol > col + 40) {
			startCol = col + 40;
		}
		for (; col <= startCol; col++) {
			if (!dragState.model.isMergedAt(rowHeader, col)) break;
		}

		if (col <= startCol) {
			org.apache.poi.hssf.usermodel.j cell = dragState.model.getCellAt(row, col);
			if (cell != null) {
				org.apache.poi.hssf.usermodel.k style = cell.bOR();
				if ((style != null) && (ao.n(style) == 3)) {
					clipRect.right = (clipRect.left = dragState.visibleRect.left + getColumnLeft(col) - offsetX) + getColumnWidthNoGap(col);
					cellBounds.right = clipRect.right;
					// This cell may draw over everything from clipBounds2.left on, but never left
					// of the overlay.
					cellBounds.left = clipBounds2.left;
					if(dragState.visibleRect.left > cellBounds.left) {
						cellBounds.left = dragState.visibleRect.left;
					}
					CellContent cellDrawable = dragState.model.createCellDrawable(rowHeader, row, col, this.cellRenderer, this.renderer, getDefaultCharWidthInPixels());
					if ((cellDrawable != null) && (cellBounds.right >= cellBounds.left)) {
						canvas.clipRect(cellBounds, Region.Op.REPLACE);
						canvas.clipRect(dragState.visibleRect);
						cellDrawable.draw(canvas, paint, clipRect, this);
					}
				}
			}
		}
		return (cellHeight + rowHeight);
	}

	private void clearDragState() {
		if (dragState != null)
			dragState = null;
	}

	private void startSelectionDrag() {
		int top = -1;
		clearDragState();
		// Whole-row and whole-column selections cannot be dragged; no drag state is created for
		// them.
		if (_selection == null || _selection.spansAllRows() || _selection.spansAllColumns())
			return;

		dragState = new ViewSnapshot();
		dragState.rectX = headingColumnX;
		dragState.rectY = headingRowY;
		dragState.pendingY = getColumnAtScreenX(dragState.rectX - getLastHeadingColumnWidth());
		dragState.pendingX = getRowAtScreenY(dragState.rectY - getLastHeadingRowHeight());
		// The row bounds of the selection go to savedLeft/savedRight and the column bounds to
		// savedTop/savedBottom. pendingX holds a row and pendingY a column.
		dragState.savedLeft = _selection.top;
		dragState.savedRight = _selection.bottom;
		dragState.savedTop = _selection.left;
		dragState.savedBottom = _selection.right;
		dragState.currentLeft = _selection.top;
		dragState.currentRight = _selection.bottom;
		dragState.currentTop = _selection.left;
		dragState.currentBottom = _selection.right;
		dragState._selection = new Selection();
		dragState._selection.setRange(dragState.currentLeft, dragState.currentTop, dragState.currentRight, dragState.currentBottom, dragState.currentLeft, dragState.currentTop);

		int left;
		if (sheetModel.isSheetProtected()) {
			top = sheetModel.getScrollX();
			left = sheetModel.getScrollY();
		} else {
			left = -1;
		}

		int savedScrollX = _scrollX;
		int savedScrollY = _scrollY;

		// cells inside the frozen area are measured without scrolling
		if (dragState.pendingX < left) {
			_scrollY = 0;
		}

		if (dragState.pendingY < top) {
			_scrollX = 0;
		}

		// The block is drawn 5 dp left of and 8 dp above the selection's own screen position.
		int offsetY = renderer.dpiToPixels(8);
		int offsetX = renderer.dpiToPixels(5);
		dragState.visibleRect.top = getRowScreenBottom(dragState.savedLeft) - offsetY;
		dragState.visibleRect.bottom = getRowScreenBottom(dragState.savedRight + 1) - offsetY;
		dragState.visibleRect.left = getColumnScreenRight(dragState.savedTop) - offsetX;
		dragState.visibleRect.right = getColumnScreenRight(dragState.savedBottom + 1) - offsetX;

		_scrollY = savedScrollY;
		_scrollX = savedScrollX;

		dragState.scrollOffsetX = dragState.rectX - dragState.visibleRect.left;
		dragState.scrollOffsetY = dragState.rectY - dragState.visibleRect.top;
		dragState.model = sheetModel;
	}

	public boolean handleTouchEvent(MotionEvent ev) {
		if (dragState == null)
			return false;
		try {
			int action = ev.getAction();

			int pointerCount = ev.getPointerCount();

			int x = (int) ev.getX();
			int y = (int) ev.getY();

			int indexAction = action & MotionEvent.ACTION_MASK;
			switch(indexAction) {

			// A fresh DOWN leaves the switch and clears any stale drag state.
			case MotionEvent.ACTION_DOWN:
				break;

			case MotionEvent.ACTION_UP:
				// The pending move is applied before the drag state is dropped; CANCEL drops it
				// without applying.
				startFling();
				applyPendingChange();
				clearDragState();
				postInvalidate();
				return true;

			case MotionEvent.ACTION_CANCEL:
				startFling();
				clearDragState();
				postInvalidate();
				return true;

			case MotionEvent.ACTION_POINTER_UP:
				// Only lifting the pointer that scrolls the sheet ends the two-finger scroll.
				if(dragState.lastHitIndex < 0)
					return true;

				try {
					int xxActId = ev.getAction() & MotionEvent.ACTION_POINTER_ID_MASK;
					if (ev.getPointerId(xxActId >> MotionEvent.ACTION_POINTER_ID_SHIFT) == dragState.lastHitIndex) {
						if (velocityTracker != null)
							velocityTracker.addMovement(ev);

						dragState.lastHitIndex = -1;
						startFling();
					}
				} catch (Throwable t) {
				}
				return true;

			case MotionEvent.ACTION_MOVE:
				// scroll with the second pointer
				if (dragState.lastHitIndex >= 0) {
					int downPointerCount = ev.getPointerCount();
					for (int i = 0; i < downPointerCount; i++) {
						if (ev.getPointerId(i) == dragState.lastHitIndex)	{
							if (velocityTracker != null) {
								velocityTracker.addMovement(ev);
							}
							int newTouchY = (int) ev.getY(i);
							int newTouchX = (int) ev.getX(i);
							int dy = (int) (lastTouchY - newTouchY);
							lastTouchY = newTouchY;

							int dx = (int) (lastTouchX - newTouchX);
							lastTouchX = newTouchX;
							scrollBy(dx, dy);
						}
					}
				}

				dragState.setRectOrigin(x, y);

				int newY = getColumnAtScreenX(x - getLastHeadingColumnWidth());
				int newX = getRowAtScreenY(y - getLastHeadingRowHeight());
				// calculate row and col rect deltas
				int diffY = newY - dragState.pendingY;
				int diffX = newX - dragState.pendingX;

				// Clamps the move so the block never goes above row 0 or left of column 0.
				// Example: currentLeft 2 and diffX -5 give diffX -2.
				if (dragState.currentLeft + diffX < 0)
					diffX = -dragState.currentLeft;
				if (dragState.currentTop + diffY < 0)
					diffY = -dragState.currentTop;

				dragState.pendingY += diffY;
				dragState.pendingX += diffX;

				// update _selection
				dragState.currentLeft += diffX;
				dragState.currentRight += diffX;
				dragState.currentTop += diffY;
				dragState.currentBottom += diffY;
				dragState._selection.setRange(dragState.currentLeft, dragState.currentTop, dragState.currentRight,
					dragState.currentBottom, dragState.currentLeft, dragState.currentTop);

				postInvalidate();
				return false;

			case MotionEvent.ACTION_POINTER_DOWN:
				if (pointerCount < 2)
					return true;

				// A second scroll pointer is ignored while one is already tracked.
				if (dragState.lastHitIndex >= 0)
					return true;

				    try {
				    	int xxVal = (ev.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
				        final int index = xxVal;
				        final int id = ev.getPointerId(index);
				        dragState.lastHitIndex = id;

						// stop scrolling
				        if (!scroller.isFinished())
				            scroller.abortAnimation();

				        if (velocityTracker == null) {
				            velocityTracker = VelocityTracker.obtain();
				        }
				        velocityTracker.addMovement(ev);
				        lastTouchY = (int) ev.getY(index);
				        lastTouchX = (int) ev.getX(index);
					    return true;

					} catch (Throwable t) {
					}
				// If reading the pointer fails, control falls through and clears the drag.
				break;

			default:
				return false;
			}
			clearDragState();
			return false;
		} catch (Throwable t) {
			return false;
		}
	}

}
