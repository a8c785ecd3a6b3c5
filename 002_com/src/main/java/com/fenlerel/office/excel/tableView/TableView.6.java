package com.fenlerel.office.excel.tableView;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.view.GestureDetector;
import com.fenlerel.office.excel.shapes.ShapeController;
import com.fenlerel.office.ui.BaseSheetView;
import com.fenlerel.office.ui.ListenerHolder;
import com.fenlerel.office.util.IntHolder;
import org.apache.poi.hssf.usermodel.ai;
import org.apache.poi.hssf.usermodel.ao;
import org.apache.poi.hssf.usermodel.at;

/**
 * Draws and measures the sheet grid. When isSheetProtected() holds,
 * sheetModel.getScrollX()/getScrollY() give the count of frozen columns/rows, which are placed
 * without _scrollX/_scrollY.
 */
public class TableView extends BaseSheetView implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, 
		ShapeController.ShapeSelectionListener, ShapeController.ShapeChangeListener, ListenerHolder.Listener, at.a {
	protected Selection _selection;
	public int _fr_scrollX = 0;
	public int _fr_scrollY = 0;
	protected ScreenMetrics renderer;
	protected TableViewHost sheetModel = new EmptyTableSheet();
	protected CellPainter cellRenderer;
	/**
	 * -1 means not yet measured; getHeadingRowHeightInPixels fills it from the cell text paint.
	 */
	int headingRowHeight = -1;
	int firstColumnX;
	/**
	 * -1 means not yet computed; the size getters fall back to getDefaultCharWidthInPixels, which
	 * caches it here.
	 */
	float cachedCharWidth = -1;
	IntHolder scratchPoint = new IntHolder();
	private int dragDelta = 0;
	/**
	 * Holds a row index for the row border being resized; -1 means no border was hit.
	 */
	private int dragEndCol = -2;
	private boolean bufferedFlag = true;
	protected Rect clipBounds2 = new Rect();
	protected int zoomPercent = 75;
	/**
	 * When null, row tops and heights are recomputed from the model on every call, which costs
	 * O(row) per lookup.
	 */
	protected int[] rowOffsets = null;
	protected int[] colOffsets = null;
	
	public interface TextListener {
		public void onNameSelected(String name);
	}
	
	public interface StatusListener {
		public void onSelectionChanged(String selection, String descr);
		public void onEditModeChanged(boolean active);
		public void onNameChanged(String name);
	}
	
	/**
	 * Draws one row and returns the y just below it. A row with zero pixel height is skipped and
	 * top is returned unchanged. rect is the cell without its 1px gap; rect2 is the clip, one
	 * pixel larger on each side and never above odheight.
	 */
	protected int drawRow(int minRow, Canvas canvas, Paint paint, 
			CellBounds clipBounds, int canvasRight, int offsetX1, int offsetX2, Rect rect,
			Rect rect2, int top, int odheight, int odwidth, boolean drawBlackColors) {
		int originalHeight = getRowPixelHeight(minRow);
		if (originalHeight == 0) {
			return top;
		}
		int ypos = top;
		top = top + (originalHeight - 1);

		rect.top = ypos;
		rect.bottom = top;
		rect2.top = ypos - 1;
		rect2.bottom = top + 1;
		if (rect2.top < odheight) {
			rect2.top = odheight;
		}

		// -1 when not protected, so every column counts as scrolled.
		int minFreCol = sheetModel.isSheetProtected() ? sheetModel.getScrollX() : -1;
		int col = clipBounds.rightEdge;
		org.apache.poi.hssf.usermodel.j cell2 = sheetModel.getCellAt(minRow, col);
		if (cell2 == null || cell2.bOC() == null) {
			// The clip was clamped to odheight, so a row lying wholly above it has nothing to
			// draw.
			if (rect2.bottom < odheight) {
				return ypos + originalHeight;
			}
		} else if (minRow == cell2.bOC().bDa()){
			col = cell2.bOC().bCd();
		}

		boolean hasNoldCol = false;
		boolean currentCellDrawn = !bufferedFlag && _selection.top == minRow ? true : false;
		int i;
		// Walks left while isCellInView holds, at most 80 columns and never below column 0, to
		// bound the cost per row.
		for (i =0; i < 80 && col > 0; i++) {
			if (sheetModel.isCellInView(minRow, col)) {
				col--;
			} else {
				break;
			}
		}
		int left;
		// With frozen columns, drawing starts at column 0 and ignores _scrollX until minFreCol is
		// reached.
		if (minFreCol > 0) {
			left = getColumnLeft(0) + offsetX2 + 2 - _fr_scrollX;

			col = 0;
			hasNoldCol = true;
		} else {
			left = getColumnLeft(col) - _scrollX - _fr_scrollX + offsetX2 + 2;
		}

		rect2.left = left;
		// Scrolled columns are never clipped left of odwidth, so they cannot paint over the frozen
		// area.
		if (col >= minFreCol && odwidth > rect2.left) {
			rect2.left = odwidth;
		}
		boolean shiftCell = false;
		int width;
		boolean morePartsAvailable = true;
		ai row = sheetModel.getMergedRegion(minRow);
		while (morePartsAvailable) {
			width = getColumnPixelWidth(col);
			morePartsAvailable = col <= clipBounds.bottomEdge;
			rect2.right = canvasRight;
			// REPLACE resets the clip for each cell before it is intersected with clipBounds2.
			// Without it the clips of earlier cells would pile up and shrink to nothing.
			canvas.clipRect(rect2, Region.Op.REPLACE);
			canvas.clipRect(clipBounds2);
			int nextCol = col + 1;
			int nextLeft = left + width;
			// cells merged into the current one
			for (; nextCol <= clipBounds.bottomEdge && sheetModel.isMergedAt(row, nextCol)
					&& (!hasNoldCol || nextCol < minFreCol); nextCol++) {
				// In the scrolled part, merged columns left of the view are skipped by jumping to
				// clipBounds.rightEdge.
				if (!hasNoldCol && nextCol < clipBounds.rightEdge) {
					nextCol = clipBounds.rightEdge;
					nextLeft = getColumnLeft(nextCol) - _scrollX - _fr_scrollX + offsetX2 + 2;
				}
				if (shiftCell) {
					break;
				}
				rect.left = nextLeft;
				rect.right = nextLeft + getColumnWidthNoGap(nextCol);
				if (rect.right >= 0 || rect.left < canvasRight) {
					// The selection's left cell in this row is skipped once, then the flag is
					// cleared so later columns draw normally.
					if (currentCellDrawn && nextCol == _selection.left) {
						currentCellDrawn = false;
					} else {
						CellContent cellRenderer = sheetModel.createCellDrawable(row, minRow, nextCol, this.cellRenderer, renderer, getDefaultCharWidthInPixels());
						if (cellRenderer != null) {
							if (drawBlackColors && this.isFilterColumn(nextCol)) {
								int bbsize0 = computeFilterButtonSize(originalHeight - 1);
								// The filter button is carved out only if it is narrower than the
								// cell; otherwise the cell keeps its full width.
								if (bbsize0 < rect.width()) {
									rect.right -= bbsize0;
								}
							}
							cellRenderer.draw(canvas, paint, rect, this);
						}
					}
				}
				// One pixel of gap separates adjacent cells.
				nextLeft = rect.right + 1;
			}
			rect.left = left;
			rect.right = left + width - 1;
			// The clip reaches to the end of the merged run, so the first cell's content may
			// spread over the merged columns.
			rect2.right = nextLeft;
			if (rect2.right >= rect2.left) {
				if (currentCellDrawn && col == _selection.left) {
					currentCellDrawn = false;
				} else {
					CellContent cellRenderer = sheetModel.createCellDrawable(row, minRow, col, this.cellRenderer, renderer, getDefaultCharWidthInPixels());
					if (cellRenderer != null) {
						canvas.clipRect(rect2, Region.Op.REPLACE);
						canvas.clipRect(clipBounds2);
						if (drawBlackColors && this.isFilterColumn(col)) {
							int bbsize0 = computeFilterButtonSize(originalHeight - 1);
							if (bbsize0 < rect.width()) {
								rect.right -= bbsize0;
							}
						}
						cellRenderer.draw(canvas, paint, rect, this);
					}
				}
			}
			// The next cell's clip starts on the last pixel of this one.
			rect2.left = left + width - 1;
			// shiftCell is set when the scrolled part began at a bCd() column left of the view.
			// After that cell, drawing resumes at the first column in view.
			if (shiftCell) {
				col = clipBounds.rightEdge;
				if (col < minFreCol) {
					col = minFreCol;
				}
				shiftCell = false;
				left = rect2.left = getColumnLeft(col) - _scrollX - _fr_scrollX + offsetX2 + 2;
			} else {
				left = nextLeft;
				col = nextCol;
			}

			// leaving the frozen columns: continue with the first scrolled column
			if (hasNoldCol && nextCol >= minFreCol) {
				col = clipBounds.rightEdge;
				if (col < minFreCol) {
					col = minFreCol;
				}
				org.apache.poi.hssf.usermodel.j currentCell = sheetModel.getCellAt(minRow, col);
				if (currentCell != null && currentCell.bOC() != null && minRow == currentCell.bOC().bDa()) {
					col = currentCell.bOC().bCd();
					shiftCell = true;
				}
				left = rect2.left = getColumnLeft(col) - _scrollX - _fr_scrollX + offsetX2 + 2;
				hasNoldCol = false;
			}
			if (col >= minFreCol && odwidth > rect2.left) {
				rect2.left = odwidth;
			}
		}
		// the first unmerged cell after the scanned range may still need to be drawn
		i = sheetModel.getFirstVisibleRow();
		// The scan is capped at 40 columns past the last one drawn.
		if (i > col + 40) {
			i = col + 40;
		}
		int newCol = col;
		for (; newCol <= i && sheetModel.isMergedAt(row, newCol); ++newCol) {
		}
		if (newCol <= i) {
			org.apache.poi.hssf.usermodel.j cell = sheetModel.getCellAt(minRow, newCol);
			if (cell != null) {
				org.apache.poi.hssf.usermodel.k style = cell.bOR();
				// Drawn only when ao.n(style) returns 3, and not when it is the selection cell
				// that this row skips.
				if (style != null && ao.n(style) == 3 && (!currentCellDrawn || newCol != _selection.left)) {
					rect.left = getColumnLeft(newCol) - _scrollX - _fr_scrollX + offsetX2 + 2;
					rect.right = rect.left + getColumnWidthNoGap(newCol);

					rect2.right = rect.right;
					rect2.left = clipBounds2.left + offsetX2 + 2;

					CellContent cellRenderer = sheetModel.createCellDrawable(row, minRow, newCol, this.cellRenderer, this.renderer, getDefaultCharWidthInPixels());
					if (cellRenderer != null && rect2.right >= rect2.left) {
						canvas.clipRect(rect2, Region.Op.REPLACE);
						canvas.clipRect(clipBounds2);
						if (drawBlackColors && this.isFilterColumn(newCol)) {
							int bbsize0 = computeFilterButtonSize(originalHeight - 1);
							if (bbsize0 < rect.width()) {
								rect.right -= bbsize0;
							}
						}
						cellRenderer.draw(canvas, paint, rect, this);
					}
				}
			}
		}
			
		return ypos + originalHeight;
	}

	protected String getRowLabel(int row) {
		return Integer.toString(row + 1);
	}

	/**
	 * Bijective base 26: there is no zero digit, hence the decrement after each division. Example:
	 * 27 gives 'B' (27 % 26 = 1), then 27 / 26 - 1 = 0 gives 'A', so "AB"; 26 gives "AA".
	 */
	protected String getColumnName(int col) {
		// A,B,... AA, AB, ...
		String name;
		if (col < 26) {
			name = Character.toString((char) ('A' + col));
		} else {
			StringBuilder builder = new StringBuilder();
			while (col >= 0) {
				char cc = (char) ('A' + col % 26);
				builder.insert(0, cc);
				col /= 26;
				--col;
			}
			name = builder.toString();
		}
		return name;
	}
	
	/**
	 * Returns the height of rows displayed in the heading
	 */
	protected int getHeadingRowHeightInPixels() {
		if (headingRowHeight == -1) {
			//read it from the font
			Paint paint = new Paint();
			cellRenderer.setTextPaint(paint);
			Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
			headingRowHeight =  metrics.bottom - metrics.top;
		}
		return headingRowHeight;
	}
	
	/**
	 * Leaves room for 2 to 5 digit widths depending on lastVisibleRow, plus 5 pixels. It also
	 * stores the width in firstColumnX, which getLastHeadingColumnWidth returns.
	 */
	protected int computeHeadingWidth(int lastVisibleRow) {
		if (lastVisibleRow < 100) {
			firstColumnX = (int)getDefaultCharWidthInPixels()*2;
		} else if (lastVisibleRow < 1000){
			firstColumnX = (int)getDefaultCharWidthInPixels()*3;
		} else if (lastVisibleRow < 10000){
			firstColumnX = (int)getDefaultCharWidthInPixels()*4;
		} else {
			firstColumnX = (int)getDefaultCharWidthInPixels()*5;
		}
		return firstColumnX + 5;
	}
	
	protected int getLastHeadingRowHeight() {
		return headingRowHeight;
	}
	
	protected int getLastHeadingColumnWidth() {
		return firstColumnX;
	}
	
	/**
	 * 0 when the sheet is not protected.
	 */
	public int getFreezeRow() {
		return this.sheetModel.isSheetProtected() ? this.sheetModel.getScrollY() : 0;
	}

	public int getFreezeCol() {
		return this.sheetModel.isSheetProtected() ? this.sheetModel.getScrollX() : 0;
	}

	public int getRowHeightInPixels(int row) {
		int rowTwips = sheetModel.getRowSize(row, true);
		return renderer.twipsToPixels(rowTwips);
	}
	
	/**
	 * Column sizes are in 1/256 of a character; +128 rounds to nearest. Example: size 2560 at 7 px
	 * per char gives (17920 + 128) / 256 = 70.
	 */
	public int getColumnWidthInPixels(int col) {
		float defaultCharSize = (float)this.getDefaultCharWidthInPixels() ;
		float columnSize = (float)sheetModel.getColumnSize(col, true);
		// in pixels = (colsize * defaultCharSize + 128) / 256
		return (int)((columnSize * defaultCharSize + 128f) / 256f);
	}
	
	/**
	 * Gets the max height of the filter button in pixels
	 * @return int the height in pixels
	 */
	public int getMaxFilterButtonHeight() {
		return renderer.doubleToPixels(14);
	}

	/**
	 * Converts a distance in EMU units to pixels in cellviews coordinates
	 */
	public int emuToPixels(int emus) {
		// Without a renderer, 914400 EMU per inch map to 144 pixels, so 914400 gives 144.
		return this.renderer == null ? (int) ((emus * 144) / 914400.0f) : this.renderer.pixelsToTwips(emus);
	}
	
	/**
	 * Converts a distance in pixels to EMU units in cellviews coordinates
	 */
	public int pixelsToEmu(int pixels) {
		return (this.renderer == null ? (int) (((pixels * 914400.0f)) / 144.0f) : this.renderer.pixelsToEmu(pixels));
	}
	
	/**
	 * @param rownum
	 * @return pixel height of a row, trimming the hidden rows
	 */
	public int getRowHeightNoGap(int rownum) {
		// rowOffsets[r] is the top of row r, so the difference minus the 1px gap is the height.
		// Rows from length - 2 on fall back to the model.
		if(rowOffsets == null)
			return renderer.twipsToPixels(sheetModel.getRowSize(rownum, true));
		else
		if(rownum < 0)
			return 0;
		if(rownum >= rowOffsets.length - 2)
			return renderer.twipsToPixels(sheetModel.getRowSize(rownum, true));
		else
			return rowOffsets[rownum + 1] - rowOffsets[rownum] - 1;
	}
	
	/**
	 * @param rownum
	 * @return pixel height of a row, including the gap between the rows
	 */
	public int getRowPixelHeight(int rownum) {
		// Hidden rows (size 0) get 0 with no gap, so they take no space; drawRow relies on this.
		if(rowOffsets == null) {
			int rpixelTwips = sheetModel.getRowSize(rownum, true);
			if(rpixelTwips > 0)
				return renderer.twipsToPixels(rpixelTwips) + 1;
			else
				return 0;
		}
		if(rownum < 0)
			return 0;
		else
		if(rownum >= rowOffsets.length - 2) {
			int rpixelTwips = sheetModel.getRowSize(rownum, true);
			if(rpixelTwips > 0)
				return renderer.twipsToPixels(rpixelTwips) + 1;
			else
				return 0;
		}
		else
			return rowOffsets[rownum + 1] - rowOffsets[rownum];
	}
	
	public int getDefaultRowHeightInPixels() {
		return renderer.twipsToPixels(sheetModel.getLastVisibleColumn());
	}
	
	public int getDefaultColWidthInPixels() {
		float cachedCharWidth = this.cachedCharWidth < 0 ? this.getDefaultCharWidthInPixels() : this.cachedCharWidth;
		return (int)((sheetModel.getZoomLevel()*cachedCharWidth + 128f) / 256f); 
	}
	
	/**
	 * @param colnum
	 * @return pixel width of a column, not including the gaps between the columns
	 */
	public int getColumnWidthNoGap(int colnum) {
		if(colOffsets == null) {
			float cachedCharWidth = this.cachedCharWidth < 0 ? this.getDefaultCharWidthInPixels() : this.cachedCharWidth;
			// in pixels = (colsize * defaultCharSize + 128) / 256
			return (int)((cachedCharWidth * (sheetModel.getColumnSize(colnum, true) ) + 128f) / 256f);
		}
		if(colnum < 0)
			return 0;
		
		if(colnum >= colOffsets.length - 2) {
			float cachedCharWidth = this.cachedCharWidth < 0 ? this.getDefaultCharWidthInPixels() : this.cachedCharWidth;
			return (int)((cachedCharWidth * (sheetModel.getColumnSize(colnum, true)) + 128f) / 256f);
		}
		
		else
			return colOffsets[colnum + 1] - colOffsets[colnum] - 1;
	}
	
	/**
	 * @param colnum
	 * @return pixel width of a column, including the gaps between the columns
	 */
	public int getColumnPixelWidth(int colnum) {
		if (colOffsets == null) {
			float cachedCharWidth = this.cachedCharWidth < 0 ? this.getDefaultCharWidthInPixels() : this.cachedCharWidth;
			// in pixels = (colsize * defaultCharSize + 128) / 256
			int pixw = (int)((cachedCharWidth * sheetModel.getColumnSize(colnum, true) + 128f) / 256f);
			// Zero-width columns get no gap pixel.
			return (pixw <= 0) ? pixw : pixw + 1; 
		}
		if (colnum < 0) {
			return 0;
		}
		
		if (colnum >= colOffsets.length - 2) {
			float cachedCharWidth = this.cachedCharWidth < 0 ? this.getDefaultCharWidthInPixels() : this.cachedCharWidth;
			int pixw = (int)((cachedCharWidth * sheetModel.getColumnSize(colnum, true) + 128f) / 256f);
			return (pixw <= 0) ? pixw : pixw + 1; 
		} else {
			return colOffsets[colnum + 1] - colOffsets[colnum];
		}
	}

	/**
	 * Gets the default char width in pixels
	 * @return float the char width in pixels
	 */
	public float getDefaultCharWidthInPixels() {
		if(this.cachedCharWidth < 0)
			this.cachedCharWidth = renderer.doubleFloat(6.1023F);
		return this.cachedCharWidth;
	}
	
	public int getColumnScreenLeft(int col) {
		int columnLeft = getColumnLeft(col);
		int minFreCol = this.sheetModel.isSheetProtected() ? this.sheetModel.getScrollX() : -1;
		int scrollLeft = _scrollX + _fr_scrollX;
		int scrollTop = _scrollY + _fr_scrollY;
		int computeHeadingWidth = computeHeadingWidth(getLastVisibleRow(
				new Rect(scrollLeft, scrollTop, getWidth() + scrollLeft, getHeight() + scrollTop)));
		if (minFreCol > col) {
			columnLeft += computeHeadingWidth + 2 - _fr_scrollX;
		} else {
			columnLeft += computeHeadingWidth - _scrollX - _fr_scrollX + 2;
		}
		return columnLeft;
	}
	
	public int getColumnScreenRight(int col) {
		int columnLeft = getColumnLeft(col);
		int scrollLeft = _scrollX + _fr_scrollX;
		int scrollTop = _scrollY + _fr_scrollY;
		int computeHeadingWidth = computeHeadingWidth(getLastVisibleRow(
				new Rect(scrollLeft, scrollTop, getWidth() + scrollLeft, getHeight() + scrollTop))) - _scrollX - _fr_scrollX + 2;
		columnLeft += computeHeadingWidth;
		return columnLeft;
	}
	/**
	 * Keeps the content under (viewXCenter, viewYCenter) fixed. The cell under that point and the
	 * offset within it must be read before setZoom and the rebuild, because afterwards positions
	 * are in the new zoom. colY is a row index. previousZoom must not be 0.
	 */
	private void applyZoom(int previousZoom, int realNewZoom, int viewXCenter, int viewYCenter) {
		int logicalPixelX = _scrollX + _fr_scrollX + viewXCenter;
		int logicalPixelY = _scrollY + _fr_scrollY + viewYCenter;
		int colX = columnAtPixel(logicalPixelX, scratchPoint);
		int pixelXShiftLeft = logicalPixelX - scratchPoint._value;
		int colY = this.rowIndexAt(logicalPixelY, scratchPoint);
		int pixelYShiftLeft = logicalPixelY - scratchPoint._value;
			
		int frXshifted = (_fr_scrollX * 100) / previousZoom;
		int frYshifted = (_fr_scrollY * 100) / previousZoom;
		_fr_scrollX = (frXshifted * realNewZoom) / 100;
		_fr_scrollY = (frYshifted * realNewZoom) / 100;
			
		this.zoomPercent = realNewZoom;
		renderer.setZoom(this.zoomPercent);
		
		resetAllSizes();
		rebuildRowOffsets();
		rebuildColOffsets();
	
		// Scales with rounding. Example: offset 30 from zoom 75 to 150 gives (4500 + 37) / 75 =
		// 60.
		pixelXShiftLeft = (pixelXShiftLeft * realNewZoom + previousZoom / 2) / previousZoom;
		pixelYShiftLeft = (pixelYShiftLeft * realNewZoom + previousZoom / 2) / previousZoom;
		_scrollX = pixelXShiftLeft + (getColumnLeft(colX) - _fr_scrollX) - viewXCenter;
		_scrollY = getRowTop(colY) - _fr_scrollY + pixelYShiftLeft - viewYCenter;
		this.onScrollPositionChanged();
		
	}
	
	public int getColumnScreenEnd(int col) {
		int columnLeft = getColumnLeft(col);
		int scrollLeft = _scrollX + _fr_scrollX;
		int scrollTop = _scrollY + _fr_scrollY;
		int computeHeadingWidth = computeHeadingWidth(getLastVisibleRow(
				new Rect(scrollLeft, scrollTop, getWidth() + scrollLeft, getHeight() + scrollTop))) + 2 - _fr_scrollX;
		columnLeft += computeHeadingWidth;
		return columnLeft;
	}
	
	public int getRowScreenTop(int row) {
		int rowTop = getRowTop(row);
		int minFreRow = this.sheetModel.isSheetProtected() ? this.sheetModel.getScrollY() : -1;
		int lastHeadingRowHeight = this.getHeadingRowHeightInPixels();
		// Rows above the frozen count ignore _scrollY.
		if (minFreRow > row) {
			rowTop += lastHeadingRowHeight + 2 - _fr_scrollY;
		} else {
			rowTop += lastHeadingRowHeight + 2 - _scrollY - _fr_scrollY;
		}
		return rowTop;
	}
	
	public int getRowScreenBottom(int row) {
		int rowperc = this.getHeadingRowHeightInPixels() + 2 - _scrollY - _fr_scrollY;
		return getRowTop(row) + rowperc;
	}
	
	public int getRowScreenEnd(int row) {
		int rowperc = this.getHeadingRowHeightInPixels() + 2 - _fr_scrollY;
		return getRowTop(row) + rowperc;
	}
	

	public int getScrollOffsetY(){
		return _scrollY;
	}
	
	public int getScrollOffsetX(){
		return _scrollX;
	}
	
	/**
	 * Integer.MAX_VALUE passes through as a sentinel. Past the offsets table, each further row is
	 * taken at default height + 1. Example: a table of 10 and row 12 give rowOffsets[9] +
	 * height(9) + 2 * (default + 1).
	 */
	public int getRowTop(int row) {
		int result = Integer.MAX_VALUE;
		int leftEdge = result, minRow = 0;
		if(row == Integer.MAX_VALUE)
			leftEdge = Integer.MAX_VALUE;
		else
		if(rowOffsets == null) {
			leftEdge = 0;
			for(minRow = 0; minRow < row; minRow++)
				leftEdge += getRowPixelHeight(minRow);

		}
		else {
			if(row < 0)
				leftEdge = 0;
			else
			if(row >= rowOffsets.length) {
				int lastRow = rowOffsets.length - 1;
				leftEdge = rowOffsets[lastRow] + getRowPixelHeight(lastRow);
				lastRow++;
				if(row != lastRow)
					leftEdge += (row - lastRow)*(getDefaultRowHeightInPixels() + 1);
			}
			else
				leftEdge = rowOffsets[row];
		}
		result = leftEdge;
		
		return result;
	}
	
	public int getColumnLeft(int col) {
		int result = Integer.MAX_VALUE;
		int leftEdge = result, minCol = 0;
		if (col == Integer.MAX_VALUE)
			leftEdge = Integer.MAX_VALUE;
		else if (colOffsets == null) {
			leftEdge = 0;

			for (minCol = 0; minCol < col; minCol++)
				leftEdge += getColumnPixelWidth(minCol);

		} else {
			if (col < 0)
				leftEdge = 0;
			else if (col >= colOffsets.length) {
				int lastCol = colOffsets.length - 1;
				leftEdge = colOffsets[lastCol] + getColumnPixelWidth(lastCol);
				lastCol++;
				if (col != lastCol)
					leftEdge += (col - lastCol)
							* (getDefaultColWidthInPixels() + 1);
			} else
				leftEdge = colOffsets[col];
		}
		result = leftEdge;
		
		return result;
	}
	
	/**
	 * The loop stops once pos reaches topEdge, then steps back one. With 20px rows, 45 gives row
	 * 2, and 40, the exact top of row 2, gives row 1. When protected, the result is never before
	 * the frozen row count.
	 */
	public int getRowAtPixel(int topEdge) {
		int row, pos;
		if (!this.sheetModel.isSheetProtected()) {
			if (rowOffsets == null) {
				for (row = pos = 0; pos < topEdge; row++)
					pos += getRowPixelHeight(row);
				if (row != 0)
					row--;
			} else
				row = rowAtPixel(topEdge);
		} else {
			row = this.sheetModel.getScrollY();
			int rowTop = 0;
			if (rowOffsets == null) {
				for (int pos2 = 0; pos2 < row; pos2++)
					rowTop += getRowPixelHeight(pos2);
			} else{
				rowTop = this.getRowTop(row);
			}
			if (rowTop < topEdge) {
				if (rowOffsets == null) {
					for (pos = rowTop; pos < topEdge; row++)
						pos += getRowPixelHeight(row);
					if (row != 0)
						row--;
				} else
					row = rowAtPixel(topEdge);
			}
		}
		return row;
	}
	
	public int getRowAtOffset(int offset) {
		int row;
		
		if(rowOffsets == null) {	
			row = 0;
			int pos;
			for(pos = 0; pos < offset; row++){
				pos += getRowPixelHeight(row);
			}
			if(row != 0)
				row--;
		} else	{
			row = rowAtPixel(offset);
		}
			
		return row;
	}
	
	/**
	 * Finds the row at a logical y position; the holder receives the top of that row
	 */
	protected int findRowAt(int logicalY, IntHolder yOffsetHolder) {
		int rowStart = 0;
		int row;
		if(!this.sheetModel.isSheetProtected()) {
			if(rowOffsets == null)
			{
				row = 0;
				int newPos;
				for(int oldPos = 0; oldPos < logicalY; oldPos = newPos)
				{
					newPos = oldPos + getRowPixelHeight(row);
					row++;
					rowStart = oldPos;
				}

				if(yOffsetHolder != null)
					yOffsetHolder._value = rowStart;
				if(row != 0)
					row--;
			} else {
				row = rowIndexAt(logicalY, yOffsetHolder);
			}
		} else {
			row = sheetModel.getScrollY();
			int rowTop = 0;
			if (rowOffsets == null) {
				for (int pos2 = 0; pos2 < row; pos2++)
					rowTop += getRowPixelHeight(pos2);
			} else
				rowTop = getRowTop(row);
			if (rowTop >= logicalY) {
				if (yOffsetHolder != null) {
					yOffsetHolder._value = rowTop;
				}
			} else if (rowOffsets == null) {
				int newPos;
				for (; rowTop < logicalY; rowTop = newPos) {
					newPos = rowTop + getRowPixelHeight(row);
					row++;
					rowStart = rowTop;
				}

				if (yOffsetHolder != null)
					yOffsetHolder._value = rowStart;
				if (row != 0)
					row--;
			} else
				row = rowIndexAt(logicalY, yOffsetHolder);
		}
		return row;
		
	}
	
	/**
	 * Frozen rows are hit-tested in screen space plus _fr_scrollY. A y on a frozen row's bottom
	 * edge belongs to that row.
	 */
	protected int getRowAtScreenY(int y) {
		int row;
		if (sheetModel.isSheetProtected()) {
			int fs = y + _fr_scrollY;
			int minFire = sheetModel.getScrollY();
			int longPos = 0;
			for (row = 0; row < minFire; row++) {
				longPos += getRowPixelHeight(row);
				if (longPos >= fs) {
					return row;
				}
			}
			row = getRowAtPixel(_scrollY + fs); 
		} else {
			row = getRowAtPixel(_scrollY + _fr_scrollY + y);
		}
		
		return row;
	}
	
	/**
	 * Selects the row border within half a row height of y. In the upper half of a row it is the
	 * border above (row - 1) with a positive dragDelta; otherwise it is the row's own bottom with
	 * a negative dragDelta. A y exactly on a row top leaves dragEndCol at -1.
	 */
	protected void setRowToResizeByYScrollAware(int y) {
		IntHolder tmpPoint = new IntHolder();
		int row;
		dragEndCol = -1;
		if (this.sheetModel.isSheetProtected()) {
			int fs = y + _fr_scrollY;
			int minFire = this.sheetModel.getScrollY();
			int longPos = 0;
			for (row = 0; row < minFire; row++) {	
				int h1 = getRowPixelHeight(row);
				int h2 = getRowPixelHeight(row + 1);
				if (fs > longPos) {
					if ((fs - longPos) < h2 / 2) {
						this.dragDelta = fs - longPos;
						dragEndCol = row;
						return;
					}
				} else {
					if ((longPos - fs) < h1 / 2) {
						this.dragDelta = fs - longPos;
						dragEndCol = row;
						return;
					}
				} 
				longPos += h1;
				if (fs > longPos) {
					if ((fs - longPos) < h2 / 2) {
						this.dragDelta = fs - longPos;
						dragEndCol = row;
						return;
					}
				} else {
					if ((longPos - fs) < h1 / 2) {
						this.dragDelta = fs - longPos;
						dragEndCol = row;
						return;
					}
				} 
				if (longPos >= fs) {
					return;
				}
			}
			fs = fs + _scrollY;
			row = findRowAt(fs, tmpPoint);
			longPos = tmpPoint._value;
			if (fs > longPos) {
				int h = getRowPixelHeight(row);
				if (fs - longPos < h / 2) {
					this.dragDelta = fs - longPos;
					this.dragEndCol = row - 1;
				} else {
					this.dragDelta = fs - longPos - h;
					this.dragEndCol = row;
				}
			}
		} else {
			y = y + _scrollY;
			y = y + _fr_scrollY;
			row = findRowAt(y, tmpPoint);
			int longPos = tmpPoint._value;

			if (y > longPos) {
				int h = getRowPixelHeight(row);
				if (y - longPos < h / 2) {
					this.dragDelta = y - longPos;
					this.dragEndCol = row - 1;
				} else {
					this.dragDelta = y - longPos - h;
					this.dragEndCol = row;
				}
			}
		}
	}
	
	/**
	 * Same frozen-column rule as getRowAtScreenY, applied to columns.
	 */
	public int columnIndexForPixel(int x) {
		int col;
		if (this.sheetModel.isSheetProtected()) {
			int fs = x + _fr_scrollX;
			int minFire = this.sheetModel.getScrollX();
			int longPos = 0;
			for (col = 0; col < minFire; col++) {
				longPos += getColumnPixelWidth(col);
				if (longPos >= fs) {
					return col;
				}
			}
			col = getColumnAtPixel(_scrollX + fs); 
		} else {
			col = getColumnAtPixel(_scrollX + _fr_scrollX + x);
		}
		return col;
	}

	protected static class RowMetrics {
		protected int firstCol;
		protected int col;
		protected int colStart;
		protected int colEnd;
		protected int colSpan;
		protected int rowHeight;
	}
	
	/**
	 * Stores a sheet index, a row index and a column index
	 */
	protected static class CellPosition {
		/**
		 * the sheet index
		 */
		protected int _sheetIndex = 0;
		/**
		 * the row
		 */
		protected int _row = 0;
		/**
		 * the column
		 */
		protected int _col = 0;
		protected boolean active = false;
	}
}
