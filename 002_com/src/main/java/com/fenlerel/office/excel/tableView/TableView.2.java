package com.fenlerel.office.excel.tableView;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewParent;
import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.shapes.ShapeController;
import com.fenlerel.office.ui.BaseSheetView;
import com.fenlerel.office.ui.ListenerHolder;
import org.apache.poi.hssf.usermodel.aa;
import org.apache.poi.hssf.usermodel.at;

public class TableView extends BaseSheetView implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, ShapeController.ShapeSelectionListener, ShapeController.ShapeChangeListener, ListenerHolder.Listener, at.a
{
        int firstColumnX;
    protected ExcelViewer _excelViewer;
    protected Selection _selection;
    protected SheetRenderer renderer;
    protected CellRenderer cellRenderer;
    protected SheetModel sheetModel = new DefaultSheetModel();
    private int anchorRow;
    private int anchorCol;

    protected static class CellPosition {
        protected int _sheetIndex = 0;
        protected int _row = 0;
        protected int _col = 0;
        protected boolean active = false;
    }

    protected static class RowMetrics {
        protected int colSpan;
        protected int colEnd;
        protected int colStart;
        protected int firstCol;
        protected int bottom;
        protected int rowHeight;
    }

    public class DirtyFlags {
        public boolean dirtyRows = false;
        public boolean colsDirty = false;
    }

    private int dragDelta = 0;
    /**
     * -2 means no resize is pending. The release handler commits a resize for any value of -1 or
     * more, so -2 is the only "off" value.
     */
    private int resizeColumn = -2;
    private int resizeRow = -2;
    private int touchStartX = 0;
    private int touchStartY = 0;
    private int downSelectionCol = -1;
    private int downSelectionRow = -1;
    /**
     * Saved size in model units, taken when a resize starts and passed back on release. Rows store
     * twips. Columns store 1/256 of the default character width, e.g. a 64 px column with an 8 px
     * character is 64 * 256 / 8 = 2048.
     */
    private int _originalSize = -1;
    // 0 idle, 1 row resize, 2 column resize, 3 selection handle drag, 4 moved without resizing
    private int touchMode = 0;

    /**
     * Radius in pixels. It is always compared squared.
     */
    protected int touchSlop = 12;
    protected int activeCellX = 0;
    protected int activeCellY = 0;
    protected int activeCellHeight = 0;
    protected int activeCellWidth = 0;
    private boolean tapCandidate = true;
    private int lastPaddingLeft;
    private boolean selectionMode;
    private int headingColumnOffset;

    private static Rect tempRect;
    private boolean consumeNextTouch = false;
    protected TouchSelectionHelper selectionHandles = new TouchSelectionHelper(20);
    private boolean dragMoved = false;
    private long lastEventTime = 0;
    private int filterCol = 0;
    private int filterColLeft = -1;
    private int filterColWidth = -1;
    private boolean pendingFilterShow = false;
    private Rect clipRect = new Rect();
    protected ShapeController _shapesManager = null;
    private int headingMode = 4;
    private int lastTouchX = -1;
    private int lastTouchY = -1;
    private boolean scaleInProgress = false;
    private CellPosition activeCell = null;
    private boolean headingTouched = false;
    private boolean firstResizeMove = false;
    private boolean isInSpecialMode = false;
    public int _fr_scrollX = 0;
    public int _fr_scrollY = 0;
    private ViewListener errorListener;
    private ViewSnapshot dragState = null;

    public interface StatusListener {
        void onSelectionChanged(String label, String position);
        void onEditModeChanged(boolean mode);
        void onNameChanged(String name);
    }

    public interface TextListener {
        void onNameSelected(String text);
    }

    /**
     * No-op default so callers never need a null check.
     */
    StatusListener listener = new StatusListener() {
        public void onSelectionChanged(String label, String position) {}
        public void onEditModeChanged(boolean mode) {}
        public void onNameChanged(String name) {}
    };

    private SelectionStore cellEditor = null;
    public AutoFillController auxSelection = null;
    protected Rect clipBounds2 = new Rect();
    protected at _workBook = null;
    protected ListenerHolder gestureHelper = null;
    protected GestureDetector gestureDetector = null;
    protected boolean longPressActive = false;
    private long lastTapTime = -1;

    public void drawGrid(Canvas canvas)
    {
        // Scroll offset is the sum of normal and frozen scrolling. The clip bounds are shifted
        // into sheet coordinates before the overlap test, and nothing is drawn when they do not
        // overlap.
        int scrollX = this._scrollX + this._fr_scrollX;
        int scrollY = this._scrollY + this._fr_scrollY;
        Rect drawRectLoc = new Rect(scrollX, scrollY, this.getWidth() + scrollX, this.getHeight() + scrollY);
        Rect clipBounds = new Rect();
        if (canvas.getClipBounds(clipBounds))
        {
            clipBounds.offset(scrollX, scrollY);
            if (!drawRectLoc.intersect(clipBounds))
            {
                return;
            }
        }

        int topRow = this.topRowOfRect(drawRectLoc);
        int bottomRow = this.bottomRowOfRect(drawRectLoc);
        int left = this.leftColumnOfRect(drawRectLoc);
        int right = this.rightColumnOfRect(drawRectLoc);
        CellBounds bounds = new CellBounds(topRow, bottomRow, left, right);
        this.updateHeadingPadding(bounds);
        Paint paint = new Paint();
        this.cellRenderer.setBackgroundPaint(paint);
        // The lookups above used sheet coordinates. Drawing uses view coordinates again.
        drawRectLoc.offset(-scrollX, -scrollY);
        this.clipBounds2.set(drawRectLoc);
        canvas.clipRect(drawRectLoc);
        if (this.sheetModel != null) this.sheetModel.resetZoom();
        canvas.drawRect(drawRectLoc, paint);

        // Reset to sentinels before drawing. If no pass records a position, the values stay
        // negative and no active-cell change is reported.
        int oldActiveCellX = this.activeCellX;
        int oldActiveCellY = this.activeCellY;
        this.activeCellX = -10000;
        this.activeCellY = -10000;
        this.activeCellHeight = -1;
        this.activeCellWidth = -1;

        // Later passes paint over earlier ones, so headings, shapes and frozen-pane lines end up
        // above the cells.
        this.drawGridLines(canvas, paint, bounds);
        this.drawRows(canvas, paint, bounds);
        this.drawRowsWithFilter(canvas, paint, bounds);
        this.drawSelectionFrame(canvas, paint, bounds);
        this.drawFilterButtons(canvas, paint, bounds);
        this.drawHeadings(canvas, paint, bounds);

        // The shape manager stays locked only while shapes draw. Unlocking and both cache clears
        // run on success and on any Throwable, and a shape failure does not stop the frozen-pane
        // lines or the notifications below.
        if (this._shapesManager != null) {
            this._shapesManager.setLocked(true);
            try {
                this.drawShapes(canvas, paint, bounds);
                this._shapesManager.setLocked(false);
                this._shapesManager.clearCache();
                this._shapesManager.clearAllCaches();
            } catch (Throwable e) {
                this._shapesManager.setLocked(false);
                this._shapesManager.clearCache();
                this._shapesManager.clearAllCaches();
            }
        }

        this.drawFrozenPaneLines(canvas, paint, bounds);
        if (this.activeCellX >= 0 && this.activeCellY >= 0 && (oldActiveCellX != this.activeCellX || oldActiveCellY != this.activeCellY) && this._excelViewer != null) {
            this._excelViewer.onActiveCellChanged();
        }

        // Cleared before showing, so one tap opens the menu at most once.
        if (this.pendingFilterShow) {
            this.pendingFilterShow = false;
            this._excelViewer.showAutoFilterMenu();
        }

    }

    private void updateHeadingPadding(CellBounds bounds) {
        // Adds a 3 px margin. Padding is reset only when the width changes, so an unchanged
        // heading does not request layout on every draw.
        int paddingLeft = this.computeHeadingWidth(bounds.topEdge) + 3;
        if (this.lastPaddingLeft != paddingLeft) {
            this.setPadding(paddingLeft, this.getHeadingRowHeightInPixels() + 3, 1, 1);
            this.lastPaddingLeft = paddingLeft;
        }

    }
    /**
     * Applies only while a cell editor exists. The selection's sheet is cleared, then set to the
     * current sheet only when the active cell belongs to another sheet.
     */
    private void refreshSelection(Selection sel) {
        if (this.cellEditor != null) {
            int currentSheet = this.getActiveSheetIdx();
            sel.setSheet(-1, null);
            if (this.activeCell != null && this.activeCell._sheetIndex != currentSheet) {
                sel.setSheet(currentSheet, this._workBook.jj(currentSheet));
            }

            this.cellEditor.saveCurrentSelection();
        }

    }

    protected void selectCell(int row, int col) {
        if (this.auxSelection != null) {
            this.finishSortMerge(false);
        }

        // In selection mode the range grows from the saved anchor and editing always ends.
        // Otherwise editing ends only when no cell editor is open, and the tapped cell becomes the
        // new anchor.
        if (this.selectionMode) {
            this.endEditing();
            this.selectRange(this.anchorRow, this.anchorCol, row, col, row, col);
        } else {
            if (this.cellEditor == null) {
                this.endEditing();
            }

            Selection targetSelection = this.getActiveTouchSelection();
            targetSelection.select(row, col);
            this.anchorRow = row;
            this.anchorCol = col;
            // -1 for row or column comes from heading taps and skips the range lookup. A cell with
            // a non-null bOC() range selects the whole range, with the tapped cell still active.
            if (row != -1 && col != -1) {
                org.apache.poi.hssf.usermodel.j cell = this.sheetModel.getCellAt(row, col);
                if (cell == null) {
                    this.refreshSelection(targetSelection);
                    this.notifySelectionRangeChanged();
                    return;
                }

                org.apache.poi.hssf.b.b range = cell.bOC();
                if (range == null) {
                    this.refreshSelection(targetSelection);
                    this.notifySelectionRangeChanged();
                    return;
                }

                int minRow = range.bDa();
                int minCol = range.bCd();
                int maxRow = range.bDb();
                int maxCol = range.bCe();
                targetSelection.setRange(minRow, minCol, maxRow, maxCol, row, col);
                targetSelection.selRow = row;
                targetSelection.selCol = col;
            }

            this.refreshSelection(targetSelection);
            this.notifySelectionRangeChanged();
        }
    }

    /**
     * The first two arguments and the middle two are opposite corners in any order. For example,
     * (5,2) and (3,4) become rows 3..5 and columns 2..4.
     */
    protected void selectRange(int anchor2Row, int anchor2Col, int anchorRow, int anchorCol, int selectorRow, int selectorCol) {
        int maxRow;
        int minRow;
        if (anchor2Row > anchorRow) {
            maxRow = anchor2Row;
            minRow = anchorRow;
        } else {
            maxRow = anchorRow;
            minRow = anchor2Row;
        }

        int maxCol;
        int minCol;
        if (anchor2Col > anchorCol) {
            maxCol = anchor2Col;
            minCol = anchorCol;
        } else {
            maxCol = anchorCol;
            minCol = anchor2Col;
        }

        Selection selection = this.getActiveTouchSelection();
        selection.setRange(minRow, minCol, maxRow, maxCol, selectorRow, selectorCol);
        // Whole-row or whole-column bounds (MAX_VALUE or -1) skip the scan. Bounds are fixed
        // before the loop, so extend() does not widen the cells visited.
        if (maxRow < Integer.MAX_VALUE && maxCol < Integer.MAX_VALUE && minRow != -1 && minCol != -1) {
            for(int r = minRow; r <= maxRow; ++r) {
                for(int c = minCol; c <= maxCol; ++c) {
                    org.apache.poi.hssf.usermodel.j cell = this.sheetModel.getCellAt(r, c);
                    if (cell != null) {
                        org.apache.poi.hssf.b.b sRef = cell.bOC();
                        if (sRef != null) {
                            selection.extend(sRef.bDa(), sRef.bCd(), sRef.bDb(), sRef.bCe());
                        }
                    }
                }
            }
        }

        this.refreshSelection(selection);
        this.notifySelectionRangeChanged();
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        if (this.selectionMode) {
            // Range selection grows from the current selection's top-left cell.
            this.anchorRow = this._selection.top;
            this.anchorCol = this._selection.left;
        }

    }

    public void selectAll() {
        this._selection.selectAll();
        this.postInvalidate();
    }

    private void updateHandleEnabled() {
        // Handles are always enabled without a cell editor. With one, they are enabled only while
        // it has a current selection.
        if (this.cellEditor == null) {
            this.selectionHandles.setEnabled(true);
        } else {
            boolean hasSelection = this.cellEditor.hasCurrentSelection();
            this.selectionHandles.setEnabled(hasSelection);
        }
    }

    /**
     * Priority: auxiliary selection target first, then the cell editor's current selection, then
     * the sheet selection.
     */
    public Selection getActiveTouchSelection() {
        return this.auxSelection != null ? this.auxSelection.targetSelection : (this.cellEditor == null ? this._selection : this.cellEditor.getCurrentSelection());
    }

    /**
     * The left heading band below the heading row selects a row to resize. The top heading row
     * outside the left band selects a column. The corner where both meet selects nothing. Both
     * coordinates are shifted by the last heading size before lookup.
     */
    private void checkResizeHandle(int x, int y, int rowHeight, int headerWidth) {
        if (x >= 0 && x <= headerWidth) {
            if (y > rowHeight) {
                this.setRowToResizeByYScrollAware(y - this.getLastHeadingRowHeight());
            }
        } else if (y >= 0 && y <= rowHeight) {
            this.setColumnToResizeByXScrollAware(x - this.getLastHeadingColumnWidth());
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        this.updateTouchMode(event);
        boolean handled;
        // While dragState is set, every event goes to handleTouchEvent and none of the logic below
        // runs.
        if (this.dragState != null) {
            handled = this.handleTouchEvent(event);
        } else {
            // Shapes see every event first unless the rest of the gesture is being swallowed. Any
            // event they do not take clears the shape selection.
            if (this._shapesManager != null && !this.consumeNextTouch) {
                this.getDrawingRect(this.clipRect);
                int topMargin = this.getHeadingRowHeightInPixels();
                int startX = this.firstColumnX + 1 - this._scrollX - this._fr_scrollX;
                int startY = topMargin + 1 - this._scrollY - this._fr_scrollY;
                // headingMode 3 undoes horizontal scrolling of the shape origin, 2 undoes
                // vertical, 1 undoes both, and other values (default 4) leave it. For example,
                // firstColumnX 40 and scrollX 100 give startX -59, or 41 in mode 3.
                if (this.headingMode == 3) {
                    startX += this._scrollX;
                } else if (this.headingMode == 2) {
                    startY += this._scrollY;
                } else if (this.headingMode == 1) {
                    startX += this._scrollX;
                    startY += this._scrollY;
                }

                if (this._shapesManager.onTouchEvent(this, this.clipRect, event, startX, startY)) {
                    return true;
                }

                boolean wasActive = this._shapesManager.getActiveShape() != null;
                this._shapesManager.clearSelection();
                if (this._excelViewer != null) {
                    this._excelViewer.onShapeSelectionCleared();
                }

                if (wasActive) {
                    this.invalidate();
                }
            }

            // Pointer-up (6) is not consumed here even when the helper handles it. It falls
            // through so the remaining pointer becomes the new touch start.
            if (this.gestureHelper != null && this.gestureHelper.processTouchEvent(event) && (event.getAction() & 255) != 6) {
                return true;
            }

            if (this.gestureDetector != null && this.gestureDetector.onTouchEvent(event)) {
                return true;
            }

            float x = 0.0F;
            float y = 0.0F;
            boolean processed = false;
            int action = event.getAction() & 255;
            y = event.getY();
            x = event.getX();

            switch(action) {
                case 0:
                    this.lastTapTime = -1L;
                    this.headingTouched = false;
                    this.scaleInProgress = false;
                    ViewParent parent = this.getParent();
                    if (parent != null) {
                        // Keeps parent scroll containers from taking over the gesture once a
                        // finger is down on the sheet.
                        parent.requestDisallowInterceptTouchEvent(true);
                    }

                    this.lastTouchX = (int)x;
                    this.lastTouchY = (int)y;
                    this.isInSpecialMode = false;
                    if (this._excelViewer != null) {
                        this.isInSpecialMode = this._excelViewer.isInSpecialMode();
                    }

                    this.updateHandleEnabled();
                    this.consumeNextTouch = false;
                    this.touchMode = 0;
                    this.touchStartX = (int)x;
                    this.touchStartY = (int)y;
                    this.resizeRow = -2;
                    this.resizeColumn = -2;
                    int rowHeight = this.getHeadingRowHeightInPixels();
                    int scrollX = this._scrollX + this._fr_scrollX;
                    int scrollY = this._scrollY + this._fr_scrollY;
                    tempRect.set(scrollX, scrollY, this.getWidth() + scrollX, this.getHeight() + scrollY);
                    int columnWidth = this.computeHeadingWidth(this.bottomRowOfRect(tempRect));
                    if (this.touchStartX >= 0 && this.touchStartX <= columnWidth) {
                        if (this.touchStartY > rowHeight) {
                            this.setRowToResizeByYScrollAware(this.touchStartY - this.getLastHeadingRowHeight());
                            this.headingTouched = true;
                        }
                    } else if (this.touchStartY >= 0 && this.touchStartY <= rowHeight) {
                        this.setColumnToResizeByXScrollAware(this.touchStartX - this.getLastHeadingColumnWidth());
                        this.headingTouched = true;
                    }

                    this.dragMoved = false;
                    Selection activeSelection = this.getActiveTouchSelection();
                    if (this.resizeRow < 0 && this.resizeColumn < 0) {
                        if (this.selectionHandles.beginTouchDrag((int)x, (int)y, this)) {
                            this.lastEventTime = SystemClock.uptimeMillis();
                            this.longPressActive = true;
                            this.touchMode = 3;
                            this.anchorRow = activeSelection.top;
                            this.anchorCol = activeSelection.left;
                            this.postInvalidate();
                        }
                    } else if (this.headingTouched) {
                        this.lastTapTime = SystemClock.uptimeMillis();
                        this.startScrollTimer();
                    }

                    // The resize targets found above only decide headingTouched. They are cleared
                    // here, so a resize is armed only by a move past the touch slop, never by the
                    // down event alone.
                    this.resizeRow = -2;
                    this.resizeColumn = -2;
                    this.tapCandidate = true;
                    // Remembers a single-cell selection at touch-down, so the release can tell a
                    // second tap on the same cell. -1 means the selection was not a single cell.
                    if (activeSelection.isSingleCell()) {
                        this.downSelectionCol = activeSelection.left;
                        this.downSelectionRow = activeSelection.top;
                    } else {
                        this.downSelectionCol = -1;
                        this.downSelectionRow = -1;
                    }

                    this.requestFocus();
                    break;
                case 1:
                    this.cancelScrollTimer();
                    this.lastTouchX = (int)x;
                    this.lastTouchY = (int)y;
                    if (this.touchMode == 3) {
                        boolean dragStarted = true;
                        if (!this.dragMoved) {
                            float dx = Math.abs(x - (float)this.touchStartX);
                            float dy = Math.abs(y - (float)this.touchStartY);
                            // Compares squared distances, so no square root is needed. With the
                            // default slop of 12 the limit is 144: a release 8 px across and 8 px
                            // down (128) still counts as a tap on the handle.
                            if (dx * dx + dy * dy < (float)(this.touchSlop * this.touchSlop)) {
                                dragStarted = false;
                            } else {
                                this.dragMoved = true;
                            }
                        }

                        this.selectionHandles.endDrag((int)x, (int)y, this, dragStarted);
                    }

                    this.longPressActive = false;
                    this.pendingFilterShow = false;
                    if (this.consumeNextTouch) {
                        this.consumeNextTouch = false;
                        processed = true;
                        break;
                    }

                    // Tap handling runs only when no pinch happened and the finger either never
                    // left idle mode or touched a handle without dragging. Mode 4 (moved without
                    // resizing) is never a tap.
                    if (!this.scaleInProgress && (this.touchMode == 0 || this.touchMode == 3 && !this.dragMoved)) {
                        int headerWidthPx = this.getLastHeadingColumnWidth();
                        int col = this.getColumnAtScreenX((int)(x - (float)headerWidthPx));
                        int headingHeight = this.getLastHeadingRowHeight();
                        int row = this.getRowAtScreenY((int)(y - (float)headingHeight));
                        // A handle touched and released within 190 ms without moving is handled as
                        // a plain tap on the cell.
                        boolean quickTap = this.touchMode == 3 && SystemClock.uptimeMillis() - this.lastEventTime < 190L;
                        if (this.touchMode == 0 || quickTap) {
                            if (this._shapesManager != null) {
                                this.getDrawingRect(this.clipRect);
                                int topMargin = this.getHeadingRowHeightInPixels();
                                int startX = this.firstColumnX + 1 - this._scrollX - this._fr_scrollX;
                                int startY = topMargin + 1 - this._scrollY - this._fr_scrollY;
                                if (this.headingMode == 3) {
                                    startX += this._scrollX;
                                } else if (this.headingMode == 2) {
                                    startY += this._scrollY;
                                } else if (this.headingMode == 1) {
                                    startX += this._scrollX;
                                    startY += this._scrollY;
                                }

                                // A tap that hits a shape ends tap handling. Cell selection and
                                // the filter check are skipped.
                                if (this._shapesManager.handleTap(this, this.clipRect, event, startX, startY)) {
                                    processed = true;
                                    if (this._excelViewer != null) {
                                        this._excelViewer.onShapeTapped();
                                    }

                                    this.postInvalidate();
                                    break;
                                }

                                this.postInvalidate();
                            }

                            boolean showActions = false;
                            // The handle menu opens only outside special mode, with no cell editor
                            // or auxiliary selection, when it is not already showing, and only for
                            // taps inside a handle's area.
                            if (!this.isInSpecialMode && this._excelViewer != null && !this._excelViewer.isHandleMenuShowing() && this.selectionHandles != null && this.cellEditor == null && this.auxSelection == null && this.selectionHandles.isPointInHandleArea((int)x, (int)y)) {
                                this._excelViewer.showHandleMenu();
                                showActions = true;
                            }

                            if (!showActions) {
                                // The top-left square, sized by the heading row height in both
                                // directions, selects everything. The rest of the heading row
                                // selects a column, and the left band of that same width selects a
                                // row.
                                if (y >= 0.0F && y <= (float)this.getHeadingRowHeightInPixels()) {
                                    if (x >= 0.0F && x <= (float)this.getHeadingRowHeightInPixels()) {
                                        this.selectCell(-1, -1);
                                    } else {
                                        this.selectCell(-1, col);
                                    }

                                    if (this.cellEditor == null) {
                                        this.listener.onSelectionChanged("", this.getCurrentCellPosition());
                                    }
                                } else if (x >= 0.0F && x <= (float)this.getHeadingRowHeightInPixels()) {
                                    this.selectCell(row, -1);
                                    if (this.cellEditor == null) {
                                        this.listener.onSelectionChanged("", this.getCurrentCellPosition());
                                    }
                                } else {
                                    this.selectCell(row, col);
                                    if (this.cellEditor == null) {
                                        this.listener.onSelectionChanged(this.getSelectedCellText(true), this.getCurrentCellPosition());
                                        this.notifyActiveCellText();
                                    }
                                }

                                if (this.cellEditor != null) {
                                    this.cellEditor.saveCurrentSelection();
                                }

                                String str = this.getSelectionSummary();
                                this._excelViewer.setStatusText(str);
                                this._excelViewer.refreshStatus();
                            }
                        }

                        // A multi-cell selection that exactly matches the range returned by bOC()
                        // for its top-left cell counts as one cell here. This is what lets filter
                        // taps work on such cells. Any failure while checking falls back to "not a
                        // single cell".
                        Selection currentSelection = this.getActiveTouchSelection();
                        boolean isSingleCell = currentSelection.isSingleCell();
                        if (!isSingleCell) {
                            try {
                                if (!currentSelection.spansAllRows() && !currentSelection.spansAllColumns()) {
                                    int top = currentSelection.top;
                                    int left = currentSelection.left;
                                    org.apache.poi.hssf.usermodel.j topLeftCell = this.sheetModel.getCellAt(top, left);
                                    if (topLeftCell != null) {
                                        org.apache.poi.hssf.b.b mergedRange = topLeftCell.bOC();
                                        if (mergedRange != null && mergedRange.bDa() == currentSelection.top && mergedRange.bCd() == currentSelection.left && mergedRange.bDb() == currentSelection.bottom && mergedRange.bCe() == currentSelection.right) {
                                            isSingleCell = true;
                                            try {
                                                this.filterCol = col;
                                                this.filterColLeft = this.getColumnScreenLeft(col);
                                                // Records the tapped column's screen position and
                                                // width. -1 for both means the geometry is unknown.
                                                this.filterColWidth = this.getColumnScreenLeft(col + 1) - this.filterColLeft;
                                            } catch (Throwable e) {
                                                this.filterCol = col;
                                                this.filterColLeft = -1;
                                                this.filterColWidth = -1;
                                            }
                                        }
                                    }
                                }
                            } catch (Throwable e) {
                                isSingleCell = false;
                            }
                        } else {
                            this.filterCol = currentSelection.left;
                            this.filterColWidth = this.filterColLeft = -1;
                        }

                        if (isSingleCell && this.cellEditor == null && this.auxSelection == null) {
                            aa filterData = this.sheetModel.getFilterManager();
                            // The filter menu is requested only on the row equal to
                            // filterData.bDa() and a filter column. The tap must be on the icon
                            // strip at the column's right edge, or be a second tap on the cell
                            // that was already selected at touch-down.
                            if (filterData != null && filterData.bDa() == row && this.isFilterColumn(col)) {
                                int iconWidth = this.computeFilterButtonSize(this.getRowHeightNoGap(row));
                                boolean secondTap = this.downSelectionCol == currentSelection.left && this.downSelectionRow == currentSelection.top;
                                if (x >= (float)(this.getColumnScreenLeft(col + 1) - iconWidth) || secondTap) {
                                    // Deferred: drawGrid opens the menu after the next draw and
                                    // clears the flag.
                                    this.pendingFilterShow = true;
                                }
                            }
                        }

                        processed = true;

                        this.touchStartY = 0;
                        this.touchStartX = 0;
                    } else {
                        this.touchStartY = 0;
                        this.touchStartX = 0;
                    }

                    // Commits the column resize against the saved original size. Model errors go
                    // to errorListener instead of propagating out of the touch handler.
                    if (this.resizeColumn >= -1) {
                        try {
                            this.sheetModel.resizeRowOrColumn(false, this.resizeColumn, this._originalSize);
                            if (this._excelViewer != null) {
                                this._excelViewer.onCellSizeChanged();
                            }
                        } catch (Throwable e) {
                            if (this.errorListener != null) {
                                this.errorListener.onError(e);
                            }
                        }

                        this.resizeColumn = -2;
                        this._originalSize = -1;
                    }

                    // Row commit, same as the column commit above. Both paths reset the size to
                    // -1.
                    if (this.resizeRow >= -1) {
                        try {
                            this.sheetModel.resizeRowOrColumn(true, this.resizeRow, this._originalSize);
                            if (this._excelViewer != null) {
                                this._excelViewer.onCellSizeChanged();
                            }
                        } catch (Throwable e) {
                            if (this.errorListener != null) {
                                this.errorListener.onError(e);
                            }
                        }

                        this.resizeRow = -2;
                        this._originalSize = -1;
                    }

                    this.touchMode = 0;
                    this.scaleInProgress = false;
                    this.postInvalidate();
                    // Focus goes back to the formula editor while focus-change handling is
                    // suppressed around the request.
                    if (this.cellEditor != null) {
                        this._excelViewer.setFocusChangeSuppressed(true);
                        this._excelViewer.getFormulaEditView().requestFocus();
                        this._excelViewer.setFocusChangeSuppressed(false);
                    }
                    break;
                case 2:
                    if (this.consumeNextTouch) {
                        processed = true;
                    } else if (this.touchMode == 2) {
                        if (this.firstResizeMove) {
                            this.dragDelta = (int)(x - (float)this.touchStartX);
                            this.firstResizeMove = false;
                        } else {
                            this.updateColumnResize(this.resizeColumn, Math.round(x - (float)this.touchStartX));
                        }

                        this.postInvalidate();
                        this.tapCandidate = false;
                        processed = true;
                    } else if (this.touchMode == 1) {
                        if (this.firstResizeMove) {
                            this.dragDelta = (int)(y - (float)this.touchStartY);
                            this.firstResizeMove = false;
                        } else {
                            this.updateRowResize(this.resizeRow, Math.round(y - (float)this.touchStartY));
                        }

                        this.postInvalidate();
                        this.tapCandidate = false;
                        processed = true;
                    } else if (this.touchMode == 3) {
                        boolean moving = true;
                        if (!this.dragMoved) {
                            float dx = Math.abs(x - (float)this.touchStartX);
                            float dy = Math.abs(y - (float)this.touchStartY);
                            if (dx * dx + dy * dy < (float)(this.touchSlop * this.touchSlop)) {
                                moving = false;
                            } else {
                                this.dragMoved = true;
                            }
                        }

                        if (moving) {
                            this.tapCandidate = false;
                            this.selectionHandles.moveDrag((int)x, (int)y, this);
                            String summary = this.getSelectionSummary();
                            this._excelViewer.setStatusText(summary);
                            this._excelViewer.refreshStatus();
                            this.postInvalidate();
                        }

                        processed = true;
                    } else if (this.touchMode == 0) {
                        // In idle mode, moves inside the slop are marked processed so small jitter
                        // does not scroll the view.
                        float dx = Math.abs(x - (float)this.touchStartX);
                        float dy = Math.abs(y - (float)this.touchStartY);
                        if (dx * dx + dy * dy > (float)(this.touchSlop * this.touchSlop)) {
                            this.cancelScrollTimer();
                            this.firstResizeMove = false;
                            int headingRowHeight = this.getHeadingRowHeightInPixels();
                            int offsetX = this._scrollX + this._fr_scrollX;
                            int offsetY = this._scrollY + this._fr_scrollY;
                            tempRect.set(offsetX, offsetY, this.getWidth() + offsetX, this.getHeight() + offsetY);
                            int headingWidth = this.computeHeadingWidth(this.bottomRowOfRect(tempRect));
                            // Without a heading touch at down, the current point is tried first
                            // and the down point second. After a heading touch only the down point
                            // counts.
                            if (!this.headingTouched) {
                                this.checkResizeHandle((int)x, (int)y, headingRowHeight, headingWidth);
                                if (this.resizeRow < 0 && this.resizeColumn < 0) {
                                    this.checkResizeHandle(this.touchStartX, this.touchStartY, headingRowHeight, headingWidth);
                                }
                            } else {
                                this.checkResizeHandle(this.touchStartX, this.touchStartY, headingRowHeight, headingWidth);
                            }

                            // Moves the start point onto the row's bottom edge in view
                            // coordinates, so later move deltas are measured from the edge. For
                            // example, next row top 300, scrollY 100, frozen scroll 0 and heading
                            // 20 give 300 - 100 + 2 + 20 = 222. Frozen rows subtract only the
                            // frozen scroll, because they do not move with normal scrolling.
                            if (this.resizeRow >= 0) {
                                this.touchStartY = 0;
                                this.touchStartY = this.getRowTop(this.resizeRow + 1);
                                if (this.sheetModel.hasFrozenPanes() && this.sheetModel.getFrozenRowCount() > this.resizeRow) {
                                    this.touchStartY -= this._fr_scrollY;
                                } else {
                                    this.touchStartY -= this._scrollY + this._fr_scrollY;
                                }

                                this.touchStartY += 2;
                                this.touchStartY += headingRowHeight;
                                this.touchMode = 1;
                                this.tapCandidate = false;
                                this._originalSize = this.getRowHeightNoGap(this.resizeRow);
                                this._originalSize = this.renderer.pixelsToTwipsRounded(this._originalSize);
                                processed = true;
                            } else if (this.resizeColumn >= 0) {
                                // Same rebasing for a column edge. The heading width is kept in
                                // headingColumnOffset because the start point includes it.
                                this.touchStartX = 0;
                                this.touchStartX = this.getColumnLeft(this.resizeColumn + 1);
                                if (this.sheetModel.hasFrozenPanes() && this.sheetModel.getFrozenColumnCount() > this.resizeColumn) {
                                    this.touchStartX -= this._fr_scrollX;
                                } else {
                                    this.touchStartX -= this._scrollX + this._fr_scrollX;
                                }

                                this.touchStartX += 2;
                                this.headingColumnOffset = headingWidth;
                                this.touchStartX += this.headingColumnOffset;
                                this.touchMode = 2;
                                this.tapCandidate = false;
                                this._originalSize = this.getColumnWidthNoGap(this.resizeColumn);
                                // Converts pixels to 1/256-character units. The multiply happens
                                // before the divide, so the integer division truncates only once.
                                this._originalSize = (int)(this._originalSize * 256 / this.getDefaultCharWidthInPixels());
                                processed = true;
                            } else {
                                // Moved past the slop outside any resize zone: the event is left
                                // unprocessed, so the base view scrolls, and the release is not
                                // taken as a tap.
                                this.touchMode = 4;
                            }
                        } else {
                            processed = true;
                        }
                    }
                    break;
                case 3:
                    this.cancelScrollTimer();
                    this.consumeNextTouch = false;
                    this.scaleInProgress = false;
                    break;
                case 6:
                    processed = true;

                    try {
                        // When the first pointer lifts, pointer index 1 becomes the reference.
                        // This keeps the next move from jumping. Any failure reading it leaves the
                        // old start point in place.
                        if (VersionCompatibilityUtils.getInstance().isPrimaryPointerUp(event)) {
                            y = event.getY(1);
                            x = event.getX(1);
                            this.lastTouchX = (int)x;
                            this.lastTouchY = (int)y;
                            this.touchStartX = (int)x;
                            this.touchStartY = (int)y;
                        }
                    } catch (Throwable e) {
                    }
            }

            // Unprocessed events go to the base view for scrolling. Either way the event is
            // reported as handled, so this view keeps receiving the gesture.
            if (processed) {
                handled = true;
            } else {
                super.onTouchEvent(event);
                handled = true;
            }
        }

        return handled;
    }

}
