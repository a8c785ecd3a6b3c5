package com.fenlerel.office.excel.tableView;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.PointF;
import android.view.GestureDetector;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.excel.shapes.ShapeController;
import com.fenlerel.office.ui.BaseSheetView;
import com.fenlerel.office.ui.ListenerHolder;
import com.fenlerel.office.util.ArrayUtils;
import com.fenlerel.office.util.IntHolder;
import java.text.DateFormat;
import java.util.TimerTask;

import org.apache.poi.hssf.usermodel.HSSFDataFormatter;
import org.apache.poi.hssf.usermodel.ab;
import org.apache.poi.hssf.usermodel.ai;
import org.apache.poi.hssf.usermodel.ao;
import org.apache.poi.hssf.usermodel.at;

public class TableView extends BaseSheetView
	implements
       GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener,
       ShapeController.ShapeSelectionListener,
       ShapeController.ShapeChangeListener,
       ListenerHolder.Listener,
       at.a
{

	public class DirtyFlags {
		public boolean dirtyRows = false;
		public boolean colsDirty = false;
	}

	/**
	 * run() is called on the Timer's thread, not on the UI thread.
	 */
	protected class RefreshTask extends TimerTask {
		@Override
		public void run() {
			onScrollTimer();
		}
	}

	public interface StatusListener {
		public void onSelectionChanged(String name, String formula);
		public void onEditModeChanged(boolean flag);
		public void onNameChanged(String name);
	}

	public interface TextListener {
		public void onNameSelected(String name);
	}

	protected ScreenMetrics renderer;
	public int _fr_scrollX = 0;
	public int _fr_scrollY = 0;
	protected TableViewHost sheetModel = new EmptyTableSheet();
	/**
	 * -1 means that no row is remembered.
	 */
	int lastRowSel = -1;
	int lastColSel = -1;
	private int dragDelta = 0;
	/**
	 * -2 means that no drag is in progress.
	 */
	private int dragStartCol = -2;
	private int dragEndCol = -2;
	private int headingColumnX = 0;
	private int headingRowY = 0;
	private boolean findNextFlag = false;
	private boolean replaceAllFlag = false;
	private int lastFrozenY; // px
	private ViewListener errorListener;
	private int headingColumnOffset;
	protected Selection _selection;
	/**
	 * Must stay within 25..150, the range changeZoom accepts.
	 */
	protected int zoomPercent = 75;
	protected at _workBook = null;

	/**
	 * Same as setZoom but without invalidate().
	 */
	public void setZoomForTumbnail(int zoomPercent) {
		changeZoom(zoomPercent);
		rebuildRowOffsets();
		rebuildColOffsets();
		onZoomChanged();
	}

	public void setZoom(int zoomPercent) {
		changeZoom(zoomPercent);
		rebuildRowOffsets();
		rebuildColOffsets();
		onZoomChanged();
		invalidate();
	}

	private void changeZoom(int zoom) {
		// Out-of-range zooms are ignored here, while clampAndApplyZoom clamps them to 25..150.
		if (zoom > 150 || zoom < 25) {
			return;
		}
		if (zoom == zoomPercent) {
			return;
		}

		int centerX = (this.getWidth() >> 1);
		int centerY = (this.getHeight() >> 1);
		// The content point under the view centre is measured at 100% before the zoom changes,
		// then mapped back so that it stays under the centre. For example, with centre 400,
		// _scrollX 200 and zoom 75, the point is 800. At zoom 150, _scrollX becomes
		// 800*150/100-400 = 800. Integer division can drift this by a pixel.
		int vpContentWidth = (centerX + _scrollX) * 100 / zoomPercent;
		int vpContentHeight = (centerY + _scrollY) * 100 / zoomPercent;
		// Frozen scroll has no centre offset, so it only scales with the zoom.
		int frContentWidth = _fr_scrollX * 100 / zoomPercent;
		int frContentHeight = _fr_scrollY * 100 / zoomPercent;
		// zoomPercent must change only after the four content values above use the old zoom, and
		// before renderer and sizes are reset.
		zoomPercent = zoom;
		renderer.setZoom(zoomPercent);
		resetAllSizes();
		_scrollX = vpContentWidth * zoomPercent / 100 - centerX;
		_scrollY = zoomPercent * vpContentHeight / 100 - centerY;
		_fr_scrollX = zoomPercent * frContentWidth / 100;
		_fr_scrollY = zoomPercent * frContentHeight / 100;
	}

	public void zoomAround(int newZoom, PointF centerPt) {
		clampAndApplyZoom(newZoom, centerPt);
		postInvalidate();
	}

	private void clampAndApplyZoom(int newZoom, PointF centerPt) {
		if (newZoom > 150) {
			newZoom = 150;
		}
		if (newZoom < 25) {
			newZoom = 25;
		}
		if (newZoom == zoomPercent) {
			return;
		}
		int x = (int) centerPt.x;
		int y = (int) centerPt.y;
		applyZoom(zoomPercent, newZoom, x, y);
	}

	// Checks the displayed text of a cell against the search text and records the match position.
	private boolean matchesCell(org.apache.poi.hssf.usermodel.j c, CellInfo cell) {
		int cellType = c.bOE();
		if (!cell.locked && cellType == 2)
			cellType = c.bOW();
		String str = null;
		switch (cellType) {
		case 2:
			str = c.bOH();
			break;
		case 0:
			if (HSSFDataFormatter.a(c, _workBook.bSH().byd()))
				str = cell.formatter.l(c);
			else
				str = cell.formatter.m(c);
			break;
		case 1:
			str = c.bON().toString();
			break;
		case 4:
			str = c.bOP() ? "true" : "false";
			break;
		case 5:
			str = org.apache.poi.hssf.record.formula.eval.j.getText(c.bOQ());
			break;
		case 3:
			// Cells of type 3 never match.
			return false;
		default:
			break;
		}

		String search = cell.text;
		// Without wrapText the comparison ignores case. The lowercased search text is cached in
		// cell.format, so cell.format must be set back to null whenever cell.text changes.
		if (!cell.wrapText) {
			str = str.toLowerCase();
			if (cell.format == null)
				cell.format = cell.text.toLowerCase();

			search = cell.format;
		}
		boolean found;
		// shrinkToFit demands that the whole text be equal. Otherwise height gets the position of
		// the first occurrence.
		if (cell.shrinkToFit) {
			found = search.equals(str);
			cell.height = 0;
		} else {
			cell.height = str.indexOf(search);
			found = cell.height != -1;
		}
		// width 1 is how callers see a match. The search methods set it to 0 when the search ends
		// without one.
		if (found)
			cell.width = 1;
		return found;
	}


	public void findNext(CellInfo cell, boolean wrap) {
		int columnIndex = cell._col;
		int rowIndex = cell._row;
		// A _col or _row of -1 starts the search at the selection's top-left cell.
		if (columnIndex == -1)
			columnIndex = _selection.left;
		if (rowIndex == -1)
			rowIndex = _selection.top;
		if (cell.formatter == null)
			cell.formatter = new HSSFDataFormatter();

		int currentRow;
		int currentColumn;
		int lastRow;
		int lastColumn;
		// For a limited range, the first column is read from mergeEndRow and the last row from
		// mergeStartColumn. Both bounds are then capped at the sheet's extent.
		if (cell.mergeStartRow != -1) {
			currentRow = cell.mergeStartRow;
			currentColumn = cell.mergeEndRow;
			int rangeLastColumn = cell.mergeEndColumn;
			int rangeLastRow = cell.mergeStartColumn;
			lastColumn = sheetModel.getFirstVisibleRow();
			lastRow = sheetModel.getLastVisibleRow();
			if (lastColumn >= rangeLastColumn)
				lastColumn = rangeLastColumn;

			if (lastRow >= rangeLastRow)
				lastRow = rangeLastRow;
		} else {
			lastColumn = sheetModel.getFirstVisibleRow();
			lastRow = sheetModel.getLastVisibleRow();
			currentColumn = 0;
			currentRow = 0;
		}

		setSearchFlag(true);
		findNextFlag = true;
		// The search includes the start cell itself, so callers must move _col forward before
		// searching again.
		for (int r = rowIndex; r <= lastRow; ++r) {
			for (int c = r == rowIndex ? columnIndex : currentColumn; c <= lastColumn; ++c) {
				// Clearing the search flag cancels the search between cells. It then ends as "not
				// found" and leaves _row and _col unchanged.
				if (!isSearchFlag()) {
					findNextFlag = false;
					cell.width = 0;
					return;
				}
				org.apache.poi.hssf.usermodel.j sheetCell = sheetModel.getCellAt(r, c);
				if ((sheetCell != null) && matchesCell(sheetCell, cell)) {
					cell._row = r;
					cell._col = c;
					findNextFlag = false;
					return;
				}
			}

		}

		if (wrap) {
			// continue from the start of the range up to the starting cell
			for (int r = currentRow; r <= rowIndex; ++r) {
				int endColumn = r == rowIndex ? columnIndex : lastColumn;
				for (int c = currentColumn; c <= endColumn; ++c) {
					if (!isSearchFlag()) {
						findNextFlag = false;
						cell.width = 0;
						return;
					}
					org.apache.poi.hssf.usermodel.j sheetCell = sheetModel.getCellAt(r, c);
					if ((sheetCell != null) && matchesCell(sheetCell, cell)) {
						cell._row = r;
						cell._col = c;
						findNextFlag = false;
						return;
					}
				}

			}

			findNextFlag = false;
			cell.width = 0;
			return;
		}
		findNextFlag = false;
		cell.width = 0;
	}

	public void findPrevious(CellInfo cellHolder) {
		int startCol = cellHolder._col;
		int row = cellHolder._row;
		if (startCol == -1)
			startCol = _selection.left;
		if (row == -1)
			row = _selection.top;
		if (cellHolder.formatter == null)
			cellHolder.formatter = new HSSFDataFormatter();

		int firstRow;
		int lastRow;
		int firstColumn;
		int lastColumn;
		if (cellHolder.mergeStartRow != -1) {
			lastRow = cellHolder.mergeStartColumn;
			firstColumn = cellHolder.mergeEndRow;
			firstRow = cellHolder.mergeStartRow;
			int rangeLastColumn = cellHolder.mergeEndColumn;
			lastColumn = sheetModel.getFirstVisibleRow();
			if (lastColumn >= rangeLastColumn)
				lastColumn = rangeLastColumn;

		} else {
			lastColumn = sheetModel.getFirstVisibleRow();
			lastRow = sheetModel.getLastVisibleRow();
			firstRow = 0;
			firstColumn = 0;
		}

		setSearchFlag(true);
		findNextFlag = true;
		for (int r = row; r >= firstRow; --r) {
			for (int c = r == row ? startCol : lastColumn; c >= firstColumn; --c) {
				if (!isSearchFlag()) {
					findNextFlag = false;
					cellHolder.width = 0;
					return;
				}
				org.apache.poi.hssf.usermodel.j cell = sheetModel.getCellAt(r, c);
				if ((cell != null) && matchesCell(cell, cellHolder)) {
					cellHolder._row = r;
					cellHolder._col = c;
					findNextFlag = false;
					return;
				}
			}

		}

		// continue from the end of the range back to the starting cell
		for (int r = lastRow; r >= row; --r) {
			int endColumn = r == row ? startCol : firstColumn;
			for (int c = lastColumn; c >= endColumn; --c) {
				if (!isSearchFlag()) {
					findNextFlag = false;
					cellHolder.width = 0;
					return;
				}
				org.apache.poi.hssf.usermodel.j cell = sheetModel.getCellAt(r, c);
				if ((cell != null) && matchesCell(cell, cellHolder)) {
					cellHolder._row = r;
					cellHolder._col = c;
					findNextFlag = false;
					return;
				}
			}

		}

		findNextFlag = false;
		cellHolder.width = 0;
	}

	public void replaceAll(Context context, CellInfo cellHolder) {
		try {
			sheetModel.scrollToBottom();
			captureStateBefore();
			// replacedCount is not reset here. A CellInfo that is used again must be zeroed first,
			// or earlier counts pass the > 0 check.
			replaceAllInternal(context, cellHolder);
			if (cellHolder.replacedCount > 0) {
				captureStateAfter();
				sheetModel.scrollToLeft();
			} else {
				sheetModel.invalidateSelection();
			}

		} catch (Throwable t) {
			sheetModel.invalidateSelection();
			throw new RuntimeException(t);
		}
	}

	public void replaceAllInternal(Context context, CellInfo cell) {
		setReplaceFlag(true);
		replaceAllFlag = true;
		// The loop stops when a search reports no match (width 0) or when the replace flag is
		// cleared.
		while (isReplaceFlag()) {
			// Without wrapping, each search only moves forward, so the loop ends at the end of the
			// range.
			findNext(cell, false);
			if (cell.width == 1) {
				replaceInCell(context, cell);
				// Moving past the replaced cell stops findNext from matching the same cell again
				// when the new text still contains the search text. Without it, the loop would
				// never end.
				++cell._col;
			}
			if (cell.width != 1)
				break;
		}

		replaceAllFlag = false;
	}

	public void replace(Context context, CellInfo cell) {

		try {
			sheetModel.scrollToBottom();
			captureStateBefore();
			cell.replacedCount = 0;
			replaceInCell(context, cell);
			if (cell.replacedCount > 0) {
				captureStateAfter();
				sheetModel.scrollToLeft();
			} else {
				sheetModel.invalidateSelection();
			}
		} catch (Throwable t) {
			sheetModel.invalidateSelection();
			throw new RuntimeException(t);
		}

		refreshView();
	}

	private void replaceInCell(Context context, CellInfo cell) {
		org.apache.poi.hssf.usermodel.j cellObj = sheetModel.getCellAt(cell._row,
				cell._col);
		// With no cell or no formatted text, nothing is replaced and the count is unchanged.
		if (cellObj != null) {
			String text = formatCellValue(cellObj, false, false, false);
			if (text != null) {
				IntHolder replacedCount = new IntHolder();
				String textAfter = ArrayUtils.replace(text, cell.text,
						cell.displayText, cell.wrapText, replacedCount);
				// The context's locale date format is passed on with the new text.
				DateFormat format = android.text.format.DateFormat.getDateFormat(context);
				sheetModel.showDateCell(cell._row, cell._col, textAfter, format);
				cell.replacedCount += replacedCount._value;
			}
		}
	}

	public boolean isSheetProtected() {
		return sheetModel.isSheetProtected();
	}
	
	public void showSelectedRow() {
		sheetModel.showRow(_selection.top);
	}

	public void hideSelectedColumn() {
		sheetModel.hideRow(_selection.left);
	}

	public void setColumnWidth(int colIndex, int position) {
		int w = getColumnWidthNoGap(colIndex);
		lastRowSel = -1;
		int delta = position - dragDelta;
		int newWidth = w + delta;
		int wMinMax = (int) (2 * getDefaultCharWidthInPixels());
		// A column cannot be narrower than two default characters. delta is clamped too, so the
		// offsets shift by the width actually applied.
		if (newWidth <= wMinMax) {
			delta = wMinMax - w;
		} else {
			wMinMax = newWidth;
		}

		// Widths are stored in 1/256 of a default character. For example, with 7 px characters, a
		// width of 70 px gives 70*256/7 = 2560.
		int sizeInChars = (int) ((wMinMax * 256) / getDefaultCharWidthInPixels());
		sheetModel.moveSelectionBy(colIndex, sizeInChars);
		shiftColOffsets(colIndex, delta);
		headingColumnX = getColumnLeft(dragStartCol + 1);
		if (sheetModel.isSheetProtected() && sheetModel.getScrollX() > dragStartCol)
			headingColumnX -= this._fr_scrollX;
		else
			headingColumnX -= this._scrollX
					+ this._fr_scrollX;
		headingColumnX += 2;
		headingColumnX += headingColumnOffset;
	}

	public void setRowHeight(int rowIndex, int position) {
		int h = getRowHeightNoGap(rowIndex);
		lastColSel = -1;
		int delta = position - dragDelta;
		int newHeight = h + delta;
		// A row cannot be lower than the heading row.
		if (newHeight <= getHeadingRowHeightInPixels()) {
			newHeight = getHeadingRowHeightInPixels();
			delta = newHeight - h;
		}
		sheetModel.extendSelectionTo(rowIndex, renderer.pixelsToTwipsRounded(newHeight));
		shiftRowOffsets(dragEndCol, delta);
		headingRowY = getRowTop(dragEndCol + 1);
		if (sheetModel.isSheetProtected() && sheetModel.getScrollY() > dragEndCol)
			headingRowY -= this._fr_scrollY;
		else
			headingRowY -= this._scrollY + this._fr_scrollY;
		headingRowY += 2;
		headingRowY += getHeadingRowHeightInPixels();
	}

	public void scrollToSelection() {
		sheetModel.scrollBy(_selection.top, _selection.left);
		invalidate();
	}

	public void scrollToTop() {
		sheetModel.scrollToTop();
	}

	@Override
	public void onFlagsChanged(boolean isFrozen, boolean freezeHoriz, boolean freezeVert) {
		
		// Freezing moves the current scroll into the frozen offset and restarts the main scroll at
		// 0. Unfreezing adds the frozen offset back, so the total stays the same. For example,
		// _scrollY 300 becomes _fr_scrollY 300 and then _scrollY 300 again.
		if (isFrozen) {
			if (freezeHoriz) {
				_fr_scrollY = this._scrollY;
				this._scrollY = 0;
			}

			if (freezeVert) {
				_fr_scrollX = this._scrollX;
				this._scrollX = 0;
			}
		} else {
			this._scrollX += _fr_scrollX;
			this._scrollY += _fr_scrollY;
			_fr_scrollX = 0;
			_fr_scrollY = 0;
		}

		invalidate();
	}

	@Override
	public void onBeginEdit() {
		// Cached sizes must be reset before the offsets are rebuilt from them.
		resetCachedSizes();
		postInvalidate();
		rebuildRowOffsets();
		rebuildColOffsets();
		updateFreezeScroll();
	}

	@Override
	public void onEndEdit() {
		rebuildRowOffsets();
		rebuildColOffsets();
		postInvalidate();
		updateFreezeScroll();
	}

	private void notifyError(Throwable e) {
		if (errorListener != null) {
			errorListener.onError(e);
		}
	}

	/**
	 * synchronized only covers starting the task, not the fitting itself.
	 */
	public synchronized void autoFitColumn(Context context) {
		// The dialog cannot be cancelled. It is shown on the calling thread, and the fitting runs
		// on a new thread.
		ProgressDialog dialog = new ProgressDialog(context, 0);
		dialog.setTitle(context.getText(AppResources.string.please_wait));
		dialog.setCancelable(false);
		dialog.setMessage(context.getText(AppResources.string.fitting_column));
		dialog.show();
		Thread thread = new Thread(new AutoFitColumnTask(dialog));
		thread.start();
	}


	@Override
	public void onFormatChanged(boolean rowFormatChanged, int rowOrCol, short newSizeInPoints) {

		if (rowFormatChanged) {
			lastColSel = -1;
			// For rows, the size is converted as twips.
			int newHeightPx = renderer.twipsToPixels(newSizeInPoints);
			shiftRowOffsets(rowOrCol, (short) newHeightPx);
			headingRowY = getRowTop(rowOrCol + 1);
			if (sheetModel.isSheetProtected() && sheetModel.getScrollY() > rowOrCol)
				headingRowY -= this._fr_scrollY;
			else
				headingRowY -= this._scrollY
						+ this._fr_scrollY;
			headingRowY += 2;
			headingRowY += getHeadingRowHeightInPixels();
		} else {
			// Here newSizeInPoints is in 1/256 of a character. For example, 2560 with 7 px
			// characters gives 70 px.
			short newWidth = (short) ((newSizeInPoints * getDefaultCharWidthInPixels()) / (float) 256);
			lastRowSel = -1;
			shiftColOffsets(rowOrCol, newWidth);
			headingColumnX = getColumnLeft(rowOrCol + 1);
			if (sheetModel.isSheetProtected() && sheetModel.getScrollX() > rowOrCol)
				headingColumnX -= this._fr_scrollX;
			else
				headingColumnX -= this._scrollX
						+ this._fr_scrollX;
			headingColumnX += 2;
			headingColumnX += headingColumnOffset;
		}
		postInvalidate();
	}

	public boolean canExpandSelection(boolean verticals) {
		boolean retVal = false;
		if (verticals) {
			// Expansion is possible unless the selection already reaches index 0 and row 65534 (or
			// column 254).
			if (_selection.top > 0 || _selection.bottom < 65534) {
				retVal = true;
			}
		} else {
			if (_selection.left > 0 || _selection.right < 254) {
				retVal = true;
			}
		}
		return retVal;
	}

	public void expandSelection(boolean direction, boolean verticals) {
		sheetModel.scrollToBottom();
		captureStateBefore();
		int startCol = verticals ? _selection.top : _selection.left;
		int endCol;
		if (verticals) {
			endCol = _selection.bottom;
			int lastVisRow = sheetModel.getLastVisibleRow();
			// The end is bounded by the last visible index, but never below 256. For example, with
			// bottom 1000 and last visible row 100, the end becomes 256.
			if (lastVisRow < 256)
				lastVisRow = 256;

			if (endCol <= lastVisRow)
				lastVisRow = endCol;

			endCol = lastVisRow;
		} else {
			endCol = _selection.right;
			int firstVisRow = sheetModel.getFirstVisibleRow();
			if (firstVisRow < 256)
				firstVisRow = 256;

			if (endCol <= firstVisRow)
				firstVisRow = endCol;

			endCol = firstVisRow;
		}
		sheetModel.selectRange(startCol, endCol, direction, verticals);
		captureStateAfter();
		sheetModel.scrollToLeft();
		if (verticals)
			rebuildRowOffsets();
		else
			rebuildColOffsets();

		refreshView();
	}

	public org.apache.poi.hssf.usermodel.j getCellAt(int row, int column) {
		return sheetModel.getCellAt(row, column);
	}

	public Selection getSelection() {
		return this._selection;
	}

	public org.apache.poi.hssf.usermodel.k getSelectionStyle() {
		int rowIndex = this._selection.top;
		int columnIndex = this._selection.left;
		org.apache.poi.hssf.usermodel.k format;
		// Negative selection indices are treated as 0.
		if (rowIndex < 0)
			rowIndex = 0;
		if (columnIndex < 0)
			columnIndex = 0;

		// A whole-column selection uses the column's style and a whole-row selection uses the
		// row's. Otherwise the top-left cell's style is used, with _workBook.dQ(q.byl()) as the
		// fallback.
		if (this._selection.spansAllRows()) {
			format = sheetModel.getCellStyleAt(columnIndex);
			if (format == null)
				format = this._workBook.dQ(org.apache.poi.hssf.a.q.byl());

		} else if (this._selection.spansAllColumns()) {
			ai row = sheetModel.getMergedRegion(rowIndex);
			if (row == null)
				format = this._workBook.dQ(org.apache.poi.hssf.a.q.byl());
			else
				format = row.bRN();
			if (format == null)
				format = this._workBook.dQ(org.apache.poi.hssf.a.q.byl());

		} else {
			if (this.isValidCell(rowIndex, columnIndex)) {
				org.apache.poi.hssf.usermodel.j cell = sheetModel.getCellAt(rowIndex, columnIndex);
				if (cell != null)
					return cell.bOR();

			}
			format = this._workBook.dQ(org.apache.poi.hssf.a.q.byl());
		}

		return format;
	}

	// Collects the fonts of the selected styles into the filter; returns the first style found.
	public org.apache.poi.hssf.usermodel.k getSelectionStyle(org.apache.poi.hssf.usermodel.g filter) {
		// With no filter, only the single-style overload runs and nothing is collected.
		if (filter == null)
			return getSelectionStyle();

		filter.clear();
		int firstRowIndex = this._selection.top;
		int firstColIndex = this._selection.left;
		int lastColIndex = this._selection.right;
		int lastRowIndex = this._selection.bottom;
		int lastVisColIndex = this.sheetModel.getFirstVisibleRow();
		int lastVisRowIndex = this.sheetModel.getLastVisibleRow();
		// A negative right or bottom leaves the scan bounded by the sheet's extent.
		if (lastColIndex >= 0 && lastColIndex <= lastVisColIndex) {
			lastVisColIndex = lastColIndex;
		}

		if (lastRowIndex >= 0 && lastRowIndex <= lastVisRowIndex) {
			lastVisRowIndex = lastRowIndex;
		}

		if (firstRowIndex < 0) {
			firstRowIndex = 0;
		}

		if (firstColIndex < 0) {
			firstColIndex = 0;
		}

		int recentlyUsedFonts[] = new int[8];
		int usedStyleCount = 0;
		org.apache.poi.hssf.usermodel.k firstStyle = null;
		org.apache.poi.hssf.usermodel.k style = null;

		for (int m = 0; m < recentlyUsedFonts.length; m++) {
			recentlyUsedFonts[m] = -1;
		}

		boolean limitExceeded = false;

		if (this._selection.spansAllRows()) {
			for (int colIndex = firstColIndex; colIndex <= lastVisColIndex && !limitExceeded; colIndex++) {
				style = this.sheetModel.getCellStyleAt(colIndex);
				if (style != null) {
					addFontToFilter(style, filter, recentlyUsedFonts);
					if (firstStyle == null) {
						firstStyle = style;
					}

					// The scan stops after more than 100 styles. The filter is then cleared and
					// the last style seen is returned instead of the first.
					if (++usedStyleCount > 100) {
						limitExceeded = true;
					}
				}
			}
		}

		if (!limitExceeded && this._selection.spansAllColumns()) {
			for (int rowIndex = firstRowIndex; rowIndex <= lastVisRowIndex && !limitExceeded; rowIndex++) {
				ai row = this.sheetModel.getMergedRegion(rowIndex);
				style = row != null ? row.bRN() : null;
				if (style != null) {
					addFontToFilter(style, filter, recentlyUsedFonts);
					if (firstStyle == null) {
						firstStyle = style;
					}

					if (++usedStyleCount > 100) {
						limitExceeded = true;
					}
				}
			}
		}

		for (int rowIndex = firstRowIndex; rowIndex <= lastVisRowIndex && !limitExceeded; rowIndex++) {
			ai row = this.sheetModel.getMergedRegion(rowIndex);
			if (row != null)
				for (int colIndex = firstColIndex; colIndex <= lastVisColIndex; colIndex++) {
					org.apache.poi.hssf.usermodel.j cell = row.Ln(colIndex);
					if (cell != null) {
						style = cell.bOR();
						if (style != null) {
							addFontToFilter(style, filter, recentlyUsedFonts);
							if (firstStyle == null) {
								firstStyle = style;
							}

							if (++usedStyleCount > 100) {
								limitExceeded = true;
								break;
							}
						}
					}
				}
		}

		if (limitExceeded) {
			filter.clear();
			if (style == null) {
				return this._workBook.dQ(org.apache.poi.hssf.a.q.byl());
			}
			return style;
		}

		// With nothing found, the fallback style's font is still put in the filter, so it is never
		// left empty.
		if (firstStyle == null) {
			firstStyle = this._workBook.dQ(org.apache.poi.hssf.a.q.byl());
			addFontToFilter(firstStyle, filter, recentlyUsedFonts);
		}
		return firstStyle;
	}

	// Adds the style's font to the filter unless it is among the fonts already recorded.
	private void addFontToFilter(org.apache.poi.hssf.usermodel.k style, org.apache.poi.hssf.usermodel.g filter, int recentlyUsedFonts[]) {
		short fontCode = ao.k(style);
		ab font = this._workBook.dO(fontCode);
		if (font != null) {
			// Only eight distinct fonts are remembered (-1 marks a free slot). Once all are used,
			// later fonts are added to the filter even if they were added before.
			int maxUsedFonts = recentlyUsedFonts.length;
			int fontsCount = 0;

			for (; fontsCount < maxUsedFonts; fontsCount++) {
				if (recentlyUsedFonts[fontsCount] < 0) {
					break;
				}
				if (recentlyUsedFonts[fontsCount] == fontCode) {
					return;
				}
			}
			filter.c(font);
			if (fontsCount < maxUsedFonts) {
				recentlyUsedFonts[fontsCount] = fontCode;
			}

		}
	}

	public DirtyFlags getDirtyFlags() {
		DirtyFlags df = new DirtyFlags();
		int colRange = this._selection.right;
		int rowRange = this._selection.bottom;
		int lastRowIndex = this.sheetModel.getLastVisibleRow();
		int lastColIndex = this.sheetModel.getFirstVisibleRow();
		if (colRange > lastColIndex) {
			colRange = lastColIndex;
		}

		if (rowRange <= lastRowIndex) {
			lastRowIndex = rowRange;
		}

		for (int rowIndex = this._selection.top; rowIndex <= lastRowIndex; rowIndex++) {
			for (int colIndex = this._selection.left; colIndex <= colRange; colIndex++) {
				org.apache.poi.hssf.usermodel.j cell = this.sheetModel.getCellAt(rowIndex, colIndex);
				// dirtyRows means some cell has a non-null bOC(). colsDirty means some cell is
				// missing or has none. Both can be true, and both stay false when the clipped
				// range is empty.
				if (cell != null && cell.bOC() != null) {
					df.dirtyRows = true;
				} else {
					df.colsDirty = true;
				}
			}
		}

		return df;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resetCachedSizes();
		updateFreezeScroll();
		scrollSelectionIntoView(h, w);
		invalidate();
		adjustAdVisibility();
	}

	public void scrollPageDown() {
		try {
			// The selection keeps its screen position across the page scroll. A selection above
			// the frozen line counts as just below it.
			int sel = getRowScreenTop(_selection.top);
			if (sel < lastFrozenY)
				sel = lastFrozenY + 2;

			int headingY = getHeadingRowHeightInPixels();
			// One page is the height below the frozen area and heading, minus a 2 px gap. For
			// example, 800-100-20-2 = 678.
			scrollBy(0, getHeight() - lastFrozenY - headingY - 2);
			sel = getRowAtScreenY(sel - (headingY + 2));
			onSelectionGesture(sel, _selection.left);
		} catch (Throwable e) {
		}
	}

	public void scrollPageUp() {
		try {
			int sel = getRowScreenTop(_selection.top);
			if (sel < lastFrozenY)
				sel = lastFrozenY + 2;

			int headingY = getHeadingRowHeightInPixels();
			scrollBy(0, -(getHeight() - lastFrozenY - headingY - 2));
			sel = getRowAtScreenY(sel - (headingY + 2));
			onSelectionGesture(sel, _selection.left);
		} catch (Throwable e) {
		}
	}

	protected static class CellPosition {
		protected int _sheetIndex = 0;
		protected int _row = 0;
		protected int _col = 0;
		protected boolean active = false;
	}

	protected static class RowMetrics {
		protected int bottom;
		protected int firstCol;
		protected int colEnd;
		protected int colStart;
		protected int colSpan;
		protected int rowHeight;
	}
	
}
