package com.fenlerel.office.excel.tableView;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.view.GestureDetector;
import com.fenlerel.office.excel.shapes.ShapesManager;
import com.fenlerel.office.ui.BaseSheetView;
import com.fenlerel.office.ui.ListenerHolder;
import java.text.DateFormat;
import java.util.TimerTask;
import org.apache.poi.hssf.usermodel.at;

/**
 * Renders the sheet's shapes, selection, fill handle and formula-reference ranges on top of the
 * cell grid, and handles freeze panes by splitting each drawing into up to four clipped panes.
 */
public class TableView extends BaseSheetView
                               implements
                               GestureDetector.OnDoubleTapListener,
                               GestureDetector.OnGestureListener,
                               ShapesManager.ShapeSelectionListener,
                               ShapesManager.ShapeChangeListener,
                               ListenerHolder.Listener,
                               at.a {
    protected Selection _selection;
    protected CellRenderer cellRenderer;
    private DragState dragState = null;
    public int _fr_scrollX = 0;
    public int _fr_scrollY = 0;
    protected SheetModel sheetModel = new DefaultSheetModel();
    private boolean bufferedFlag = true;
    protected CellCache cellCache = new CellCache(20);
    protected Rect clipRect = new Rect();
    protected ShapesManager _shapesManager = null;
    private int lastHandleX = -1;
    private int lastHandleY = -1;
    private CellPosition activeCell = null;
    private CellEditor cellEditor = null;
    private RowMetrics cellBounds = new RowMetrics();
    public AutoFillState auxSelection = null;
    boolean autoScroll = true;
    protected Rect drawingRect = new Rect();
    protected boolean longPressActive = false;

    public class BooleanPair {
        public boolean first = false;
        public boolean second = false;
    }

    protected class ViewTimerTask extends TimerTask {
        @Override
        public void run() {
            TableView.this.onTimer();
        }
    }

    public interface TableViewListener {
        void onBeginUpdate();

        void onEndUpdate();

        void onWorkbookItem(org.apache.poi.hssf.usermodel.l item);

        void onPositionChanged(int row, int col);

        void onStatusText(String text);

        DateFormat getDefaultDateFormat();

        void onSheetChanged(int value);

        void onRowChanged(int value);

        void onColumnChanged(int value);

        void onError(Throwable error);
    }

    public interface InputListener {
        void onValues(String key, String value);

        void onStateChanged(boolean enabled);

        void onText(String text);
    }

    public interface MessageListener {
        void onMessage(String message);
    }

    protected static class CellPosition {
        protected int _sheetIndex = 0;
        protected int _row = 0;
        protected int _col = 0;
        protected boolean valid = false;
    }

    /**
     * Draws shapes inside the cell area only, with the headings clipped off. With freeze panes,
     * each pane is drawn separately with its own clip, its own scroll offset and a temporarily
     * narrowed bounds. Every branch must leave bounds exactly as it found it, because the caller
     * keeps using it after this returns.
     */
    protected void drawShapes(Canvas canvas, Paint paint, CellBounds bounds) {
        if (_shapesManager != null) {
            refreshShapes();
            int rowPosY = getHeadingRowHeightInPixels();
            int colPosX = computeHeadingWidth(bounds.topEdge);
            // Start from the drawing rect and inset past the column and row headings so shapes
            // never paint over them.
            clipRect.set(drawingRect);
            clipRect.left += colPosX + 2;
            clipRect.top += rowPosY + 2;
            int save = canvas.save();
            // REPLACE discards any earlier clip, so every pane below must set all four sides of
            // clipRect itself.
            canvas.clipRect(clipRect, Region.Op.REPLACE);
            boolean protect = sheetModel.isSheetProtected();
            int colfmin;
            int rowfmin;
            // On a protected sheet, getScrollY/getScrollX give the number of frozen rows and
            // columns. Otherwise both are 0 and the single unsplit draw is used.
            if (protect) {
                rowfmin = sheetModel.getScrollY();
                colfmin = sheetModel.getScrollX();
            } else {
                colfmin = 0;
                rowfmin = 0;
            }
            if (!protect) {
                _shapesManager.draw(canvas, this, bounds, colPosX + 1 - _scrollX - _fr_scrollX,
                        rowPosY + 1 - _scrollY - _fr_scrollY);
            } else {
                // for freeze panes: each pane is drawn with its own clip and visible range
                int top = clipRect.top;
                int left = clipRect.left;
                // Turn the frozen row and column counts into pixel split lines below and right of
                // the headings.
                if (rowfmin > 0) {
                    top += getRowTop(rowfmin);
                }
                if (colfmin > 0) {
                    left += getColumnLeft(colfmin);
                }
                // Here leftEdge/topEdge bound rows and rightEdge/bottomEdge bound columns. They
                // are overwritten per pane and restored from these copies.
                int savedRightEdge = bounds.rightEdge;
                int savedLeftEdge = bounds.leftEdge;
                int savedBottomEdge = bounds.bottomEdge;
                int savedTopEdge = bounds.topEdge;
                if (rowfmin > 0) {
                    if (colfmin > 0) {
                        // Top-left pane: frozen rows by frozen columns. No _scrollX/_scrollY is
                        // applied because this pane never scrolls.
                        clipRect.right = left - _fr_scrollX;
                        clipRect.bottom = top - _fr_scrollY;
                        canvas.clipRect(clipRect, Region.Op.REPLACE);
                        bounds.rightEdge = 0;
                        bounds.leftEdge = 0;
                        bounds.bottomEdge = colfmin;
                        bounds.topEdge = rowfmin;
                        _shapesManager.draw(canvas, this, bounds, colPosX + 1 - _fr_scrollX,
                                rowPosY + 1 - _fr_scrollY);
                        // Top-right pane: frozen rows, scrolled columns. Only the horizontal
                        // scroll is applied.
                        clipRect.left = left - _fr_scrollX;
                        clipRect.right = drawingRect.right;
                        canvas.clipRect(clipRect, Region.Op.REPLACE);
                        bounds.rightEdge = savedRightEdge;
                        bounds.bottomEdge = savedBottomEdge;
                        _shapesManager.draw(canvas, this, bounds, colPosX + 1 - _scrollX - _fr_scrollX,
                                rowPosY + 1 - _fr_scrollY);
                        // Bottom-left pane: scrolled rows, frozen columns. Only the vertical
                        // scroll is applied.
                        clipRect.left = drawingRect.left + colPosX + 2;
                        clipRect.right = left - _fr_scrollX;
                        clipRect.top = top - _fr_scrollY;
                        clipRect.bottom = drawingRect.bottom;
                        canvas.clipRect(clipRect, Region.Op.REPLACE);
                        bounds.rightEdge = 0;
                        bounds.bottomEdge = colfmin;
                        bounds.topEdge = savedTopEdge;
                        bounds.leftEdge = savedLeftEdge;
                        _shapesManager.draw(canvas, this, bounds, colPosX + 1 - _fr_scrollX,
                                rowPosY + 1 - _scrollY - _fr_scrollY);
                        // Bottom-right pane: both directions scroll. All four bounds are back to
                        // their saved values after this draw.
                        clipRect.left = left - _fr_scrollX;
                        clipRect.right = drawingRect.right;
                        canvas.clipRect(clipRect, Region.Op.REPLACE);
                        bounds.bottomEdge = savedBottomEdge;
                        bounds.rightEdge = savedRightEdge;
                        _shapesManager.draw(canvas, this, bounds, colPosX + 1 - _scrollX - _fr_scrollX,
                                rowPosY + 1 - _scrollY - _fr_scrollY);
                    } else {
                        // Only rows are frozen: a top band without vertical scroll, then the
                        // scrolling remainder. leftEdge and topEdge are restored before the second
                        // draw.
                        clipRect.bottom = top - _fr_scrollY;
                        clipRect.left = left;
                        clipRect.right = drawingRect.right;
                        canvas.clipRect(clipRect, Region.Op.REPLACE);
                        bounds.leftEdge = 0;
                        bounds.topEdge = rowfmin;
                        _shapesManager.draw(canvas, this, bounds, colPosX + 1 - _scrollX - _fr_scrollX,
                                rowPosY + 1 - _fr_scrollY);
                        clipRect.left = left;
                        clipRect.top = top - _fr_scrollY;
                        clipRect.bottom = drawingRect.bottom;
                        canvas.clipRect(clipRect, Region.Op.REPLACE);
                        bounds.leftEdge = savedLeftEdge;
                        bounds.topEdge = savedTopEdge;
                        _shapesManager.draw(canvas, this, bounds, colPosX + 1 - _scrollX - _fr_scrollX,
                                rowPosY + 1 - _scrollY - _fr_scrollY);
                    }
                } else if (colfmin > 0) {
                    // Only columns are frozen: a left band without horizontal scroll, then the
                    // rest. rightEdge and bottomEdge are restored afterwards.
                    clipRect.right = left - _fr_scrollX;
                    canvas.clipRect(clipRect, Region.Op.REPLACE);
                    bounds.rightEdge = 0;
                    bounds.bottomEdge = colfmin;
                    _shapesManager.draw(canvas, this, bounds, colPosX + 1 - _fr_scrollX,
                            rowPosY + 1 - _scrollY - _fr_scrollY);
                    clipRect.right = drawingRect.right;
                    clipRect.left = left - _fr_scrollX;
                    canvas.clipRect(clipRect, Region.Op.REPLACE);
                    bounds.rightEdge = savedRightEdge;
                    bounds.bottomEdge = savedBottomEdge;
                    _shapesManager.draw(canvas, this, bounds, colPosX + 1 - _scrollX - _fr_scrollX,
                            rowPosY + 1 - _scrollY - _fr_scrollY);
                } else {
                    _shapesManager.draw(canvas, this, bounds, colPosX + 1 - _scrollX - _fr_scrollX,
                            rowPosY + 1 - _scrollY - _fr_scrollY);
                }
            }
            // Undoes both the save and every REPLACE clip applied above.
            canvas.restoreToCount(save);
        }
    }

    // computeVisibleBounds
    private boolean computeVisibleBounds(CellBounds bounds, com.fenlerel.office.excel.tableView.Selection rect) {
        // Converts a cell range into pixel offsets stored in cellBounds and returns false when the
        // range cannot be on screen. cellBounds is written only when this returns true, so callers
        // must not read it after a false result.
        boolean hit = true;
        boolean protect = sheetModel.isSheetProtected();

        int rowfmin = 0;
        int colfmin = 0;
        if (protect) {
            rowfmin = sheetModel.getScrollY();
            colfmin = sheetModel.getScrollX();
        }
        
        // Clamp the start to one cell before the visible range so huge selections stay cheap. A
        // start inside the frozen rows or columns is kept, because those cells are always shown.
        int rowmin = rect.top;
        if (!protect || rowmin >= rowfmin) {
        	rowmin = Math.max(rowmin, bounds.leftEdge - 1);
        }
        int colmin = rect.left;
        if (!protect || colmin >= colfmin) {
        	colmin = Math.max(colmin, bounds.rightEdge - 1);
        }

        // The end is clamped to one cell past the visible range in every case.
        int rowmax = rect.bottom;
        rowmax = Math.min(rowmax, bounds.topEdge + 1);
        int colmax = rect.right;
        colmax = Math.min(colmax, bounds.bottomEdge + 1);

        // A range outside the scrolled window may still show through a frozen pane. It counts as a
        // hit if it starts in the frozen columns or rows and overlaps the visible range in the
        // other direction.
        if (!rect.intersects(bounds)) {
        	// for freeze panes
            boolean checkRows = protect && rect.left < colfmin && (bounds.leftEdge <= rect.bottom && rect.top <= bounds.topEdge || rect.top < rowfmin);
            boolean checkCols = rect.top < rowfmin && (bounds.rightEdge <= rect.right && rect.left <= bounds.bottomEdge || rect.left < colfmin);

            if (!checkRows && !checkCols) {
            	hit = false;
            }
        }
        if (hit) {
	        int rowPosY = getHeadingRowHeightInPixels();
	        int colPosX = computeHeadingWidth(bounds.topEdge);
	
	        // Height and width of the last row and column. Added to the end offsets they give the
	        // range's bottom and right pixel edges.
	        int heightSpan = getRowHeightNoGap(rect.bottom);
	        int widthSpan = getColumnWidthNoGap(rect.right);
	        int offsetColStart;
	        int offsetColEnd;
	        int offsetRowStart;
	        int offsetRowEnd;
	        
	        if (protect) {
	        	// for freeze panes
	            int frColPos;
	            int frRowPos;
	
	            // Columns left of the split are placed without _scrollX. Columns right of it are
	            // shifted by the horizontal scroll.
	            if (rect.left < colfmin) {
	                offsetColStart = getColumnLeft(colmin) + colPosX + 2;
	                offsetColStart -= _fr_scrollX;
	            } else {
	                offsetColStart = getColumnLeft(colmin) - _scrollX - _fr_scrollX + colPosX + 2;
	            }
	
	            // Pixel x of the frozen split line.
	            frColPos = getColumnLeft(colfmin) + colPosX + 2 - _fr_scrollX;
	
	            if (rect.right < colfmin) {
	                offsetColEnd = getColumnLeft(colmax) + colPosX + 2;
	                offsetColEnd -= _fr_scrollX;
	            } else {
	                offsetColEnd = getColumnLeft(colmax) - _scrollX - _fr_scrollX + colPosX + 2;
	                
	                // A range that crosses the split but whose scrolled end lies under the frozen
	                // pane is trimmed to the split while keeping its right edge. For example, with
	                // frColPos=100, offsetColEnd=80 and widthSpan=50, the width becomes 30 and the
	                // end 100, so the edge stays at 130. If the width would go negative, it
	                // collapses to 0 at the split.
	                if (offsetColEnd < frColPos && rect.left < colfmin) {
	                    widthSpan = widthSpan + offsetColEnd - frColPos;
	                    if (widthSpan < 0) {
	                    	widthSpan = 0;
	                    }
	                    offsetColEnd = frColPos;
	                }
	            }
	            
	            // The scrolled part is hidden entirely behind the frozen pane, so it gets no
	            // width.
	            if (rect.right >= colfmin && frColPos > offsetColEnd + widthSpan) {
	            	widthSpan = 0;
	            }
	            
	            // A range that starts right of the split must not be drawn over the frozen
	            // columns, so its start is pinned to the split line.
	            if (rect.left >= colfmin && frColPos > offsetColStart) {
	            	offsetColStart = frColPos;
	            }
	            
	            // The rows follow the same rules as the columns above, using the split line at
	            // frRowPos.
	            frRowPos = getRowTop(rowfmin) + rowPosY + 2 - _fr_scrollY;
	
	            if (rect.top < rowfmin) {
	                offsetRowStart = getRowTop(rowmin) + rowPosY + 2;
	                offsetRowStart -= _fr_scrollY;
	            } else {
	                offsetRowStart = getRowTop(rowmin) - _scrollY + rowPosY + 2 - _fr_scrollY;
	            }
	
	            if (rect.bottom < rowfmin) {
	                offsetRowEnd = getRowTop(rowmax) + rowPosY + 2;
	                offsetRowEnd -= _fr_scrollY;
	            } else {
	                offsetRowEnd = getRowTop(rowmax) - _scrollY + rowPosY + 2 - _fr_scrollY;
	                
	                if (offsetRowEnd < frRowPos && rect.top < rowfmin) {
		                heightSpan = heightSpan + offsetRowEnd - frRowPos;
		                if (heightSpan < 0) {
		                	heightSpan = 0;
		                }
		                offsetRowEnd = frRowPos;
	                }
	            }
	
	            if (rect.bottom >= rowfmin && frRowPos > offsetRowEnd + heightSpan) {
	            	heightSpan = 0;
	            }
	
	            if (rect.top >= rowfmin && frRowPos > offsetRowStart) {
	            	offsetRowStart = frRowPos;
	            }
	        } else {
	            offsetColStart = getColumnLeft(colmin) - _scrollX - _fr_scrollX;
	            offsetRowStart = getRowTop(rowmin) - _scrollY - _fr_scrollY;
	            offsetColEnd = getColumnLeft(colmax) - _scrollX - _fr_scrollX;
	            offsetRowEnd = getRowTop(rowmax) - _scrollY - _fr_scrollY;
	            offsetColStart += colPosX + 2;
	            offsetRowStart += rowPosY + 2;
	            offsetColEnd += colPosX + 2;
	            offsetRowEnd += rowPosY + 2;
	        }
	        
	        cellBounds.colStart = offsetRowStart;      // y-offset of top row
	        cellBounds.colEnd = offsetRowEnd;          // y-offset of bottom row
	        cellBounds.rowHeight = heightSpan;         // height of the bottom row
	        cellBounds.firstCol = offsetColStart;      // x-offset of first column
	        cellBounds.bottom = offsetColEnd;          // x-offset of last column
	        cellBounds.colSpan = widthSpan;            // width of the last column
	    }
        return hit;
    }

    /**
     * Priority order: an auto-fill drag first, then formula-editing reference ranges, then the
     * ordinary selection. A single-cell selection is drawn only when bufferedFlag is set.
     */
    protected void drawSelection(Canvas canvas, Paint paint, CellBounds bounds) {
        if (autoScroll) {
        	if (auxSelection != null) {
	        	drawFillHandle(canvas, paint, bounds);
	        } else if (cellEditor != null) {
	        	drawMultiSelection(canvas, paint, bounds);
	        } else if (bufferedFlag || !_selection.isSingleCell()) {
	        	// Touch on the selection is switched off first and re-enabled only once a visible
	        	// rectangle is drawn, so an off-screen selection keeps no stale hit rect.
	        	cellCache.setTouchActive(false);
	        	if (computeVisibleBounds(bounds, _selection)) {
		            int y1 = cellBounds.colStart;
		            int y2 = cellBounds.colEnd;
		            int hh = cellBounds.rowHeight;
		            int x1 = cellBounds.firstCol;
		            int x2 = cellBounds.bottom;
		            int ww = cellBounds.colSpan;
		
		            // Skips ranges whose computed width or height is zero or negative.
		            if ((y1 < y2 + hh) && (x1 < x2 + ww)) {
		            	cellRenderer.setLinkPaint(paint);
		                // The fill reaches one pixel past each side of the outline rect, so it
		                // covers the grid lines under the border.
		                int left = x1 - 1;
		                int top = y1 - 1;
		                int right = x2 + ww;
		                int bottom = y2 + hh;
		                cellCache.setTouchActive(true);
		                cellCache.setSelectionRect(left, top, right, bottom);
		                canvas.drawRect(left, top, right + 1, bottom + 1, paint);
		                if (longPressActive) {
			                float orig = paint.getStrokeWidth();
			                cellRenderer.setHighlightPaint(paint);
			                paint.setStrokeWidth(3);
			                canvas.drawRect(left, top, right, bottom, paint);
			                paint.setStrokeWidth(orig);
		                } else {
			                cellRenderer.setFilterPaint(paint);
			                canvas.drawRect(left, top, right, bottom, paint);
			                // Records the midpoint of the top edge, e.g. left 10 and right 50 give
			                // 30. This is only updated when no long press is active.
			                lastHandleX = (left + right) / 2;
			                lastHandleY = top;
		                }
		            }
	        	}
	        }
        }
    }
    
    /**
     * Requires dragState to be set. Draws dragState's selection as a translucent fill with a 2px
     * outline.
     */
    protected void drawOtherViewSelection(Canvas canvas, Paint paint, CellBounds bounds) {
        if (autoScroll) {
        	if (computeVisibleBounds(bounds, dragState._selection)) {
	            int y1 = cellBounds.colStart;
	            int y2 = cellBounds.colEnd;
	            int hh = cellBounds.rowHeight;
	            int x1 = cellBounds.firstCol;
	            int x2 = cellBounds.bottom;
	            int ww = cellBounds.colSpan;
	
	            if ((y1 < y2 + hh) && (x1 < x2 + ww)) {
		            paint.setFlags(0);
		            paint.setShader(null);
		            paint.setStyle(Paint.Style.FILL);
	                paint.setColor(0x33c6e5f7);
                    int left = x1 - 1;
                    int top = y1 - 1;
                    int right = x2 + ww;
                    int bottom = y2 + hh;
	                canvas.drawRect(left, top, right + 1, bottom + 1, paint);
	
	                float orig = paint.getStrokeWidth();
	                paint.setStyle(Paint.Style.STROKE);
	                paint.setColor(0x990547ff);
	                paint.setStrokeWidth(2);
	                canvas.drawRect(left, top, right + 1, bottom + 1, paint);
	                paint.setStrokeWidth(orig);
	            }
        	}
        }
    }

    protected void drawSameSheetSelection(Canvas canvas, Paint paint, CellBounds bounds) {
        // Runs only when the drag comes from this same sheet model (reference equality).
        if (autoScroll && sheetModel == dragState.model) {
        	cellCache.setTouchActive(false);
        	if (computeVisibleBounds(bounds, _selection)) {
	            int y1 = cellBounds.colStart;
	            int y2 = cellBounds.colEnd;
	            int hh = cellBounds.rowHeight;
	            int x1 = cellBounds.firstCol;
	            int x2 = cellBounds.bottom;
	            int ww = cellBounds.colSpan;
	
	            if ((y1 < y2 + hh) && (x1 < x2 + ww)) {
		            paint.setFlags(0);
                    paint.setShader(null);
                    paint.setStyle(Paint.Style.FILL);
		            paint.setColor(0x55c6c6c6);
                    int left = x1;
                    int top = y1;
                    int right = x2 + ww;
                    int bottom = y2 + hh;
                    cellCache.setTouchActive(true);
                    cellCache.setSelectionRect(left, top, right, bottom);
                    canvas.drawRect(left, top, right, bottom, paint);
                    lastHandleX = (left + right) / 2;
                    lastHandleY = top;
	            }
        	}
        }
    }

    /**
     * Draws the auto-fill target with its round plus-sign handle at the bottom-right, then
     * outlines the source range. The source is only considered when the target passed the
     * visibility check.
     */
    protected void drawFillHandle(Canvas canvas, Paint paint, CellBounds bounds) {
    	if (auxSelection != null) {
    		cellCache.setTouchActive(false);
        	if (computeVisibleBounds(bounds, auxSelection.targetSelection)) {
        		paint.setFlags(0);
	            paint.setShader(null);
	            int y1 = cellBounds.colStart;
	            int y2 = cellBounds.colEnd;
	            int hh = cellBounds.rowHeight;
	            int x1 = cellBounds.firstCol;
	            int x2 = cellBounds.bottom;
	            int ww = cellBounds.colSpan;
	
	            if ((y1 < y2 + hh) && (x1 < x2 + ww)) {
	                int left = x1 - 1;
	                int top = y1 - 1;
	                int right = x2 + ww;
	                int bottom = y2 + hh;
		            paint.setStyle(Paint.Style.FILL);
	                paint.setColor(0x80dfffcc);
	                cellCache.setTouchActive(true);
	                cellCache.setSelectionRect(left, top, right, bottom);
	                canvas.drawRect(left, top, right + 1, bottom + 1, paint);
	                
	                float orig = paint.getStrokeWidth();
	                if (longPressActive) {
	                	paint.setStrokeWidth(3);
	                } else {
		                paint.setStrokeWidth(1);
	                }
	                paint.setStyle(Paint.Style.STROKE);
	                paint.setColor(0xff6de81b);
	                canvas.drawRect(left, top, right, bottom, paint);

	            	paint.setAntiAlias(true);
	                paint.setStrokeWidth(2);
	                
	                // For example, handleSize 12 gives offset 3, a centre 15px right of and below
	                // the corner, and plus-sign arms of 24/3 = 8px.
	                int size = auxSelection.handle.handleSize;
	                int offset = size >> 2;
	                int cx = right + size + offset;
	                int cy = bottom + size + offset;
	                // The 2px stroke is centred on the circle and the fill is drawn after it, so
	                // only the outer half of the ring stays visible around the light disc.
	                canvas.drawCircle(cx, cy, size, paint);
	                paint.setStyle(Paint.Style.FILL);
	                paint.setColor(0xffeeeeee);
	                canvas.drawCircle(cx, cy, size, paint);
	                paint.setColor(0xee000000);
	                int sign = size << 1;
	                sign = sign / 3;
	                canvas.drawLine(cx - sign, cy, cx + sign, cy, paint);
	                canvas.drawLine(cx, cy - sign, cx, cy + sign, paint);
	                
	                paint.setAntiAlias(false);
	                paint.setStrokeWidth(orig);
	            }

	            // This overwrites cellBounds and reuses the target's locals. It does not change
	            // the touch rect, which stays on the target.
	            if (computeVisibleBounds(bounds, auxSelection.sourceSelection)) {
		            y1 = cellBounds.colStart;
		            y2 = cellBounds.colEnd;
		            hh = cellBounds.rowHeight;
		            x1 = cellBounds.firstCol;
		            x2 = cellBounds.bottom;
		            ww = cellBounds.colSpan;
	
		            if ((y1 < y2 + hh) && (x1 < x2 + ww)) {
	                    int left = x1 - 1;
	                    int top = y1 - 1;
	                    int right = x2 + ww;
	                    int bottom = y2 + hh;
			            paint.setStyle(Paint.Style.FILL);
		                paint.setColor(0);
		                canvas.drawRect(left, top, right + 1, bottom + 1, paint);
		                paint.setStyle(Paint.Style.STROKE);
		                paint.setColor(0xee000000);
		                float orig = paint.getStrokeWidth();
		                paint.setStrokeWidth(3);
		                canvas.drawRect(left, top, right, bottom, paint);
		                paint.setStrokeWidth(orig);
		            }
	            }
        	}
    	}
    }

	/**
	 * Draws every reference range of the cell editor that belongs to the active sheet. The current
	 * range is drawn last, on top of the others, and is the only one given a touch rect.
	 */
	protected void drawMultiSelection(Canvas canvas, Paint paint, CellBounds bounds) {
    	if (cellEditor != null) {
    		cellCache.setTouchActive(false);
	    	int count = cellEditor.size();
	    	int sheetIdx = getActiveSheetIdx();
	    	CellBounds _bounds = bounds;
	    	
    		for (int i = 0; i < count; i++) {
    			if (i != cellEditor.getCurrentIndex()) {
	    			Selection r = cellEditor.getSelectionAt(i);
	    			
		    		if (r != null) {
	    				int sh = r.getSheetIndex();
	    				
	    				// A negative sheet index is drawn unless activeCell is on a different
	    				// sheet than the one shown. A non-negative index must match the active
	    				// sheet.
	    				if (sh < 0) {
	    					if (activeCell != null && activeCell._sheetIndex != sheetIdx) {
	    						continue;
	    					}
	    				} else if (sh != sheetIdx) {
	    					continue;
	    				}
	    			}
	    			
		    		if (r != null && computeVisibleBounds(_bounds, r)) {
			            int y1 = cellBounds.colStart;
			            int y2 = cellBounds.colEnd;
			            int hh = cellBounds.rowHeight;
			            int x1 = cellBounds.firstCol;
			            int x2 = cellBounds.bottom;
			            int ww = cellBounds.colSpan;
	
			            if ((y1 < y2 + hh) && (x1 < x2 + ww)) {
			            	int left = x1 - 1;
			            	int top = y1 - 1;
			            	int right = x2 + ww;
			            	int bottom = y2 + hh;
			            	int color = cellEditor.getFillColorAt(i);
			            	// Keeps the RGB of the range colour and forces a fixed partial alpha,
			            	// e.g. 0xff1e90c0 becomes 0x501e90c0.
			            	int fillColor = (color & 0xffffff) | 0x50000000;
		                    configurePaint(paint, false, fillColor);
		                    canvas.drawRect(left, top, right + 1, bottom + 1, paint);
			            }
		            }
	    		}
	    	}
	    	
	    	if (cellEditor.hasCurrentSelection()) {
    			Selection r = cellEditor.getCurrentSelection();
	    		
	    		if (r != null && computeVisibleBounds(_bounds, r)) {
    				int sh = r.getSheetIndex();

    				// Here the sheet check runs after computeVisibleBounds, and a mismatch leaves
    				// the whole method.
    				if (sh < 0) {
    					if (activeCell != null && activeCell._sheetIndex != sheetIdx) {
    						return;
    					}
    				} else if (sh != sheetIdx) {
    					return;
    				}

		            int y1 = cellBounds.colStart;
		            int y2 = cellBounds.colEnd;
		            int hh = cellBounds.rowHeight;
		            int x1 = cellBounds.firstCol;
		            int x2 = cellBounds.bottom;
		            int ww = cellBounds.colSpan;
	
		            if ((y1 < y2 + hh) && (x1 < x2 + ww)) {
		            	int left = x1 - 1;
		            	int top = y1 - 1;
		                int right = x2 + ww;
		                int bottom = y2 + hh;
		            	int fillColor = cellEditor.getFillColor();
		                configurePaint(paint, false, fillColor);
		                cellCache.setTouchActive(true);
		                cellCache.setSelectionRect(left, top, right, bottom);
		                canvas.drawRect(left, top, right + 1, bottom + 1, paint);
		                
		                float orig = paint.getStrokeWidth();
		                int color;
		                if (longPressActive) {
		                	color = cellEditor.getBorderColor();
		                	paint.setStrokeWidth(4);
			            } else {
		                	color = 0xee000000;
			                paint.setStrokeWidth(2);
		                }
	                    configurePaint(paint, true, color);
			            canvas.drawRect(left, top, right, bottom, paint);
			            paint.setStrokeWidth(orig);
		            }
	    		}
	    	}
    	}
    }

    /**
     * setFlags(0) also clears anti-aliasing and any other flags left by earlier drawing.
     */
    public void configurePaint(Paint paint, boolean stroke, int color) {
        paint.setFlags(0);
        paint.setShader(null);
        if (stroke) {
            paint.setStyle(Paint.Style.STROKE);
        } else {
            paint.setStyle(Paint.Style.FILL);
        }
        paint.setColor(color);
    }
	
    /**
     * Scratch output of computeVisibleBounds. It is shared by all drawing methods, so it must be
     * read right after a true result and before the next call.
     */
    protected static class RowMetrics {
        protected int colStart;
        protected int colEnd;
        protected int firstCol;
        protected int bottom;
        protected int colSpan;
        protected int rowHeight;
    }
}
