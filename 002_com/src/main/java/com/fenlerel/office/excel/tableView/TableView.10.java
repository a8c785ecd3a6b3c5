package com.fenlerel.office.excel.tableView;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.fenlerel.android.ads.AdContainer;
import com.fenlerel.office.excel.ExcelConfig;
import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.commands.DeleteChartShapeCommand;
import com.fenlerel.office.excel.commands.DeleteImageCommand;
import com.fenlerel.office.excel.commands.ResetImageCommand;
import com.fenlerel.office.excel.commands.ShapeTransformCommand;
import com.fenlerel.office.excel.shapes.CellShape;
import com.fenlerel.office.excel.shapes.ChartDrawable;
import com.fenlerel.office.excel.shapes.DrawingContext;
import com.fenlerel.office.excel.shapes.DrawingShape;
import com.fenlerel.office.excel.shapes.ImageShape;
import com.fenlerel.office.excel.shapes.ShapeController;
import com.fenlerel.office.excel.ui.CellText;
import com.fenlerel.office.exceptions.ExceptionReporter;
import com.fenlerel.office.ui.BaseSheetView;
import com.fenlerel.office.ui.ListenerHolder;
import org.apache.poi.hssf.usermodel.aa;
import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.at;

/**
 * Sheet view that handles touch gestures, auto-sum, cell formatting and embedded shapes on top of
 * sheetModel. Most public actions catch every Throwable, so a failure ends the action without
 * notice.
 */
public class TableView extends BaseSheetView implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, ShapeController.ShapeSelectionListener, ShapeController.ShapeChangeListener, ListenerHolder.Listener, at.a {
    protected ExcelViewer _excelViewer;
    protected Selection _selection;
    protected ScreenMetrics renderer;
    int firstColumnX;
    private int anchorRow2;
    private int anchorCol2;
    private int cachedMinHeightPx = 0;
    public int _fr_scrollX = 0;
    public int _fr_scrollY = 0;
    protected TableViewHost sheetModel = new TableViewHostImpl();
    private int headerWidth = 0;
    protected int activeCellX = 0;
    protected int activeCellY = 0;
    protected int activeCellHeight = 0;
    protected int activeCellWidth = 0;
    protected boolean headingsVisible = false;
    private boolean drawGrid = true;
    private boolean consumeNextTouch = false;
    private int activeCellColor = 0;
    private boolean bufferedFlag = true;
    protected TouchSelectionHelper cellCache = new TouchSelectionHelper(20);
    private int filterCol = 0;
    private int filterCellX = -1;
    private int filterCellWidth = -1;
    private Rect clipRect = new Rect();
    protected ShapeController _shapesManager = null;
    private int headingMode = 4;
    private int lastTouchX = -1;
    private int lastTouchY = -1;
    /**
     * A listener that does nothing by default, so calls on listener need no null check.
     */
    StatusListener listener = new StatusListener() {
        @Override
        public void onEditModeChanged(boolean isInEditMode) {
        }

        @Override
        public void onSelectionChanged(String selectedCellText, String currentCellPosition) {
        }

        @Override
        public void onNameChanged(String name) {
        }
    };
    private SelectionStore cellEditor = null;
    public AutoFillController auxSelection = null;
    protected at _workBook = null;
    protected boolean longPressActive = false;

    protected static class RowMetrics {
        protected int bottom;
        protected int colEnd;
        protected int colSpan;
        protected int colStart;
        protected int firstCol;
        protected int rowHeight;
    }

    public interface StatusListener {
        void onSelectionChanged(String selectedCellText, String currentCellPosition);

        void onEditModeChanged(boolean isInEditMode);

        void onNameChanged(String name);
    }

    public interface TextListener {
        void onNameSelected(String name);
    }

    protected static class CellPosition {
        protected int _sheetIndex = 0;
        protected int _row = 0;
        protected int _col = 0;
        protected boolean active = false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // Ignored under ExcelConfig.flagB, when the grid is not drawn, or while the viewer's
        // touchLocked is set.
        if (!ExcelConfig.flagB && this.drawGrid && (this._excelViewer == null || !this._excelViewer.touchLocked)) {
            // Set before any branch, so the following touch is consumed unless a branch below
            // clears it.
            this.consumeNextTouch = true;
            try {
                getDrawingRect(this.clipRect);
                if (this._shapesManager != null) {
                    updateTouchMode(e);
                    int headingRowHeight = getHeadingRowHeightInPixels();
                    // Screen position of the sheet origin, used to hit-test shapes: past the
                    // headings, minus both scroll offsets.
                    int sx = this.firstColumnX + 1 - this._scrollX - this._fr_scrollX;
                    int sy = headingRowHeight + 1 - this._scrollY - this._fr_scrollY;
                    // Frozen panes keep their part of the sheet unscrolled
                    if (this.headingMode == 3) {
                        sx += this._scrollX;
                    } else if (this.headingMode == 2) {
                        sy += this._scrollY;
                    } else if (this.headingMode == 1) {
                        sx += this._scrollX;
                        sy += this._scrollY;
                    }
                    // A shape under the finger takes priority. Any cell drag is ended and cell
                    // selection is skipped.
                    if (this._shapesManager.selectAtTouch(this, this.clipRect, e, sx, sy)) {
                        this.cellCache.endDrag(0, 0, this, false);
                        this.longPressActive = false;
                        return;
                    }
                }
                if (this._excelViewer != null) {
                    if (this.cellCache != null) {
                        // The handle test shifts the last touch point by the drawing rect's
                        // origin. It runs only when neither cellEditor nor auxSelection is set.
                        if (this.cellEditor == null && this.auxSelection == null && this.cellCache.isPointInHandleArea(this.clipRect.left + this.lastTouchX, this.clipRect.top + this.lastTouchY)) {
                            this.cellCache.endDrag(0, 0, this, false);
                            this.longPressActive = false;
                            startSelectionDrag();
                        } else if (this.headerWidth != 0 && this.headerWidth != 4) {
                            if (this.headerWidth == 3) {
                                this.consumeNextTouch = false;
                            }
                        } else {
                            this.cellCache.endDrag(0, 0, this, false);
                            this.longPressActive = false;
                            this.headerWidth = 3;
                            this.consumeNextTouch = false;
                            // Heading sizes are subtracted so the touch maps to a cell index.
                            int col = getColumnAtScreenX(this.lastTouchX - getLastHeadingColumnWidth());
                            selectCell(getRowAtScreenY(this.lastTouchY - getLastHeadingRowHeight()), col);
                            Selection sel = getActiveTouchSelection();
                            if (this.cellCache.beginWholeDrag(this)) {
                                this.longPressActive = true;
                                this.headerWidth = 3;
                                // The anchor comes from the selection after selectCell, and only
                                // when beginWholeDrag accepts.
                                this.anchorRow2 = sel.top;
                                this.anchorCol2 = sel.left;
                            }
                            postInvalidate();
                        }
                    }
                } else {
                    this.cellCache.endDrag(0, 0, this, false);
                    this.longPressActive = false;
                }
            } catch (Throwable th) {
            }
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Walks up from the row above nRow toward nStopRow and returns the single-column range to sum,
     * or null when no type 0 cell is met. A type 2 cell is judged by bOW() instead. Type 3 and
     * empty cells are skipped only until the first type 0 cell. After that, anything but type 0
     * ends the run. Any other type ends it before that too. The range always ends at nRow - 1, so
     * skipped cells below the run are included. Example: with nRow 10, row 9 empty, rows 8 to 5
     * type 0 and row 4 empty, the result is rows 5 to 9.
     */
    private org.apache.poi.hssf.b.b findVerticalRange(int nRow, int nColumn, int nStopRow) {
        int nRow2 = nRow - 1;
        boolean ok = false;
        for (; nRow2 >= nStopRow; nRow2--) {
            org.apache.poi.hssf.usermodel.j cell = this.sheetModel.getCellAt(nRow2, nColumn);
            boolean matches;
            if (cell != null) {
                int type = cell.bOE();
                if (type == 2) {
                    type = cell.bOW();
                }
                switch (type) {
                    case 0:
                        matches = true;
                        ok = true;
                        break;
                    // Once ok is set, this case falls through to default, so a type 3 cell ends
                    // the run.
                    case 3:
                        if (!ok) {
                            matches = true;
                            break;
                        }
                    default:
                        matches = false;
                        break;
                }
            } else {
                matches = !ok;
            }
            if (!matches) {
                // Step back onto the last accepted row so it becomes the top of the range.
                nRow2++;
                break;
            }
        }
        org.apache.poi.hssf.b.b result;
        if (!ok) {
            result = null;
        } else {
            // If the loop ran out without a break, nRow2 is nStopRow - 1 and is clamped back.
            int top = nRow2 >= nStopRow ? nRow2 : nStopRow;
            result = new org.apache.poi.hssf.b.b(top, nRow - 1, nColumn, nColumn);
        }
        return result;
    }

    /**
     * Same scan as findVerticalRange but leftward along nRow. The range always ends at nColumn - 1
     * and never starts left of nStopColumn.
     */
    private org.apache.poi.hssf.b.b findHorizontalRange(int nRow, int nColumn, int nStopColumn) {
        int nColumn2 = nColumn - 1;
        boolean ok = false;
        for (; nColumn2 >= nStopColumn; nColumn2--) {
            org.apache.poi.hssf.usermodel.j cell = this.sheetModel.getCellAt(nRow, nColumn2);
            boolean matches;
            if (cell != null) {
                int type = cell.bOE();
                if (type == 2) {
                    type = cell.bOW();
                }
                switch (type) {
                    case 0:
                        matches = true;
                        ok = true;
                        break;
                    case 3:
                        if (!ok) {
                            matches = true;
                            break;
                        }
                    default:
                        matches = false;
                        break;
                }
            } else {
                matches = !ok;
            }
            if (!matches) {
                nColumn2++;
                break;
            }
        }
        org.apache.poi.hssf.b.b result;
        if (!ok) {
            result = null;
        } else {
            int left = nColumn2 >= nStopColumn ? nColumn2 : nStopColumn;
            result = new org.apache.poi.hssf.b.b(nRow, nRow, left, nColumn - 1);
        }
        return result;
    }

    public void autoSum() {
        // Whole-row and whole-column selections are left alone.
        if (!this._selection.spansAllRows() && !this._selection.spansAllColumns()) {
            try {
                if (this._selection.isSingleCell()) {
                    // For a single cell, a column run above wins. The row run to the left is tried
                    // only when none is found. A stop index of 0 lets the scan reach the sheet
                    // edge.
                    org.apache.poi.hssf.b.b range = findVerticalRange(this._selection.top, this._selection.left, 0);
                    if (range == null) {
                        range = findHorizontalRange(this._selection.top, this._selection.left, 0);
                    }
                    String s;
                    if (range == null) {
                        s = "=SUM()";
                        // With no run found and a viewer present, the SUM function is inserted
                        // through the viewer instead of writing a formula, and the method returns.
                        if (this._excelViewer != null) {
                            this._excelViewer.insertFunction("SUM");
                            return;
                        }
                    } else {
                        boolean fOverlaps = overlapsFilter(range);
                        String r = org.apache.poi.hssf.b.d.u(range);
                        // SUBTOTAL with function 9 sums like SUM but leaves out rows hidden by a
                        // filter, so it is used when the range touches the filter area.
                        s = !fOverlaps ? "=SUM(" + r + ")" : "=SUBTOTAL(9," + r + ")";
                    }
                    try {
                        setActiveCellText(this._excelViewer.activityContext, s);
                    } catch (Throwable th) {
                        ExceptionReporter.report(this._excelViewer, th);
                    }
                    this.listener.onSelectionChanged(getActiveCellText(true), getCurrentCellPosition());
                } else {
                    // For a multi-row selection only the first qualifying column gets a formula.
                    // The method returns there even when no run was found. The scan stops at the
                    // selection top, so the sum never reaches above it.
                    if (this._selection.top != this._selection.bottom) {
                        int left = this._selection.left;
                        int right = this._selection.right;
                        int nRow = this._selection.bottom;
                        int top = this._selection.top;
                        for (; left <= right; left++) {
                            org.apache.poi.hssf.usermodel.j cell = this.sheetModel.getCellAt(nRow + 1, left);
                            // The sum goes into the first empty or blank cell below the selection
                            if (cell == null || cell.bOE() == 3) {
                                org.apache.poi.hssf.b.b range = findVerticalRange(nRow + 1, left, top);
                                if (range != null) {
                                    String r = org.apache.poi.hssf.b.d.u(range);
                                    String s = !overlapsFilter(range) ? "=SUM(" + r + ")" : "=SUBTOTAL(9," + r + ")";
                                    selectCell(nRow + 1, left);
                                    setActiveCellText(this._excelViewer.activityContext, s);
                                    this.listener.onSelectionChanged(getActiveCellText(true), getCurrentCellPosition());
                                }
                                return;
                            }
                        }
                        return;
                    }
                    // For a single-row selection the formula goes into the cell just right of it,
                    // summing leftward back to the selection's left column.
                    org.apache.poi.hssf.usermodel.j cell = this.sheetModel.getCellAt(this._selection.top, this._selection.right + 1);
                    if (cell == null || cell.bOE() == 3) {
                        org.apache.poi.hssf.b.b range = findHorizontalRange(this._selection.top, this._selection.right + 1, this._selection.left);
                        if (range != null) {
                            String r = org.apache.poi.hssf.b.d.u(range);
                            String s = !overlapsFilter(range) ? "=SUM(" + r + ")" : "=SUBTOTAL(9," + r + ")";
                            selectCell(this._selection.top, this._selection.right + 1);
                            setActiveCellText(this._excelViewer.activityContext, s);
                            this.listener.onSelectionChanged(getActiveCellText(true), getCurrentCellPosition());
                        }
                    }
                }
            } catch (Throwable th2) {
            }
        }
    }

    /**
     * Interval overlap test on columns, then on rows. Any exception yields false. A filter end of
     * -1 is replaced by the sheet's last column or last visible row. The column end is capped 255
     * past the first filter column: a first column of 2 and a last of 400 give a right edge of
     * 257.
     */
    public boolean overlapsFilter(org.apache.poi.hssf.b.b range) {
        boolean overlaps = false;
        try {
            aa fRange = getFilterManager();
            if (fRange != null && range != null) {
                int firstCol = fRange.bQI();
                if (range.bCe() >= firstCol) {
                    int nLast = fRange.bLe();
                    if (-1 == nLast) {
                        nLast = this.sheetModel.getLastColumn();
                    }
                    int nRight = nLast - firstCol > 255 ? firstCol + 255 : nLast;
                    if (range.bCd() <= nRight) {
                        int firstRow = fRange.bDa();
                        if (range.bDb() >= firstRow) {
                            int nLast2 = fRange.bDb();
                            int nBottom = -1 == nLast2 ? this.sheetModel.getLastVisibleRow() : nLast2;
                            if (range.bDa() <= nBottom) {
                                overlaps = true;
                            }
                        }
                    }
                }
            }
        } catch (Throwable th) {
        }
        return overlaps;
    }

    /**
     * Of the six flags only iB is left true before the format is applied.
     */
    public void setCellAlignment(short nAlignment) {
        try {
            org.apache.poi.hssf.usermodel.k cf = this._workBook.bSD();
            cf.iC(false);
            cf.iD(false);
            cf.iz(false);
            cf.iy(false);
            cf.iA(false);
            cf.iB(true);
            cf.bt(nAlignment);
            insertObject(cf, null);
        } catch (Throwable th) {
        }
    }

    /**
     * The border methods differ only in the code passed to dr(). Each starts from a fresh format
     * from bSD().
     */
    public void setCellBorderDashed() {
        try {
            org.apache.poi.hssf.usermodel.k cf = this._workBook.bSD();
            cf.dr((short) 5);
            insertObject(cf, null);
        } catch (Throwable th) {
        }
    }

    public void setCellBorderDotted() {
        try {
            org.apache.poi.hssf.usermodel.k cf = this._workBook.bSD();
            cf.dr((short) 9);
            insertObject(cf, null);
        } catch (Throwable th) {
        }
    }

    public void clearCellBorder() {
        try {
            org.apache.poi.hssf.usermodel.k cf = this._workBook.bSD();
            cf.dr((short) 0);
            insertObject(cf, null);
        } catch (Throwable th) {
        }
    }

    /**
     * The color is split into bytes and looked up with a(). Only when that returns null is b()
     * asked for an entry. Foreground and background get the same palette index.
     */
    public void setCellColor(int color) {
        try {
            org.apache.poi.hssf.usermodel.k cf = this._workBook.bSD();
            byte[] rgb = org.apache.poi.hssf.b.i.LJ(color);
            org.apache.poi.hssf.b.i cc = this._workBook.bSK().a(rgb[0], rgb[1], rgb[2]);
            if (cc == null) {
                cc = this._workBook.bSK().b(rgb[0], rgb[1], rgb[2]);
            }
            cf.dl((short) 1);
            cf.dn(cc.bIA());
            cf.dm(cc.bIA());
            cf.iD(true);
            insertObject(cf, null);
        } catch (Throwable th) {
        }
    }

    public void clearCellFill() {
        try {
            org.apache.poi.hssf.usermodel.k cf = this._workBook.bSD();
            cf.dl((short) 0);
            cf.iD(true);
            insertObject(cf, null);
        } catch (Throwable th) {
        }
    }

    /**
     * Available space is the view height, plus the ad height when the ad is not GONE, plus the
     * upsell height when it is shown. The threshold always includes the ad height. The upsell is
     * hidden when space falls short and shown again once space reaches the threshold. Skipped in
     * full screen or with a frozen ad layout.
     */
    private void adjustAdVisibility() {
        boolean upsellEnabled = true;
        if (this._excelViewer != null && !this._excelViewer.isFullScreen()) {
            try {
                if (!this._excelViewer.isAdLayoutFrozen()) {
                    int availableSpace = getHeight();
                    AdContainer adContainer = this._excelViewer.getAdContainer();
                    int adHeight;
                    if (adContainer != null) {
                        adHeight = adContainer.getHeight();
                        if (adContainer.getVisibility() != 8) {
                            availableSpace += adHeight;
                        }
                    } else {
                        adHeight = 0;
                    }
                    if (this._excelViewer.isUpsellShown()) {
                        availableSpace = this._excelViewer.getUpsellHeight() + availableSpace;
                    } else {
                        upsellEnabled = false;
                    }
                    int minHeight = getMinHeightPx() + adHeight;
                    if (upsellEnabled && availableSpace < minHeight) {
                        this._excelViewer.setUpsellShown(false);
                    } else if (!upsellEnabled && availableSpace >= minHeight) {
                        this._excelViewer.setUpsellShown(true);
                    }
                }
            } catch (Throwable th) {
            }
        }
    }

    /**
     * 174dp converted to pixels, rounded, then cached; 0 means not yet computed. At density 2.75
     * this is 478.5 + 0.5, truncated to 479.
     */
    private int getMinHeightPx() {
        if (this.cachedMinHeightPx > 0) {
            return this.cachedMinHeightPx;
        }
        this.cachedMinHeightPx = (int) (TypedValue.applyDimension(1, 174.0f, this._excelViewer.getResources().getDisplayMetrics()) + 0.5f);
        return this.cachedMinHeightPx;
    }

    /**
     * Only a single-cell selection is moved.
     */
    public void moveToNextCell() {
        try {
            if (this._selection != null && this._selection.isSingleCell()) {
                moveSelectionBy(0, 1, false, false);
                this.listener.onSelectionChanged(getActiveCellText(true), getCurrentCellPosition());
            }
        } catch (Throwable th) {
        }
    }

    public ScreenMetrics getUnitConverter() {
        return this.renderer;
    }

    public int getActiveCellColor() {
        return this.activeCellColor;
    }

    public int getActiveCellX() {
        return this.activeCellX;
    }

    public int getActiveCellY() {
        return this.activeCellY;
    }

    public void setDrawActiveCell(boolean val) {
        this.bufferedFlag = val;
    }

    public boolean isHeadingsVisible() {
        return this.headingsVisible;
    }

    public int getActiveCellHeight() {
        return this.activeCellHeight;
    }

    public int getActiveCellWidth() {
        return this.activeCellWidth;
    }

    /**
     * The stored filter cell position is used only when it is set and its column differs from the
     * selection's left column. Otherwise the active cell's position is returned.
     */
    public int getFilterCellX() {
        if (this.filterCellX >= 0 && this.filterCol != this._selection.left) {
            return this.filterCellX;
        }
        return getActiveCellX();
    }

    /**
     * Same rule as getFilterCellX, for the width.
     */
    public int getFilterCellWidth() {
        if (this.filterCellWidth >= 0 && this.filterCol != this._selection.left) {
            return this.filterCellWidth;
        }
        return getActiveCellWidth();
    }

    public int getFilterCol() {
        return this.filterCol;
    }

    /**
     * Works on the row size of the selection's top row, converted from pixels to twips. It only
     * ever grows and is skipped when headings are visible. Offsets are rebuilt before invalidate
     * so the redraw sees the new size.
     */
    public void widenColumnTo(int offset) {
        try {
            if (!isHeadingsVisible()) {
                int nRow = this._selection.top;
                int oldSize = this.sheetModel.getRowSize(nRow, true);
                int newSize = this.renderer.pixelsToTwipsRounded(offset);
                if (newSize > oldSize) {
                    this.sheetModel.extendSelectionTo(nRow, newSize);
                    rebuildRowOffsets();
                    invalidate();
                }
            }
        } catch (Throwable th) {
        }
    }

    private boolean isFilterColumn(int column) {
        aa filterManager = this.sheetModel.getFilterManager();
        return filterManager != null && column >= filterManager.bQI() && column <= filterManager.bLe();
    }

    /**
     * Subtracts 4 from the cell height and clamps the result to 0 up to
     * getMaxFilterButtonHeight(). A 30 pixel cell with a 20 pixel maximum gives 20; a 4 pixel cell
     * gives 0.
     */
    private int computeFilterButtonSize(int cellHeight) {
        int size = cellHeight - 4;
        if (size <= 0) {
            return 0;
        }
        int maxHeight = getMaxFilterButtonHeight();
        if (size <= maxHeight) {
            return size;
        }
        return maxHeight;
    }

    public aa getFilterManager() {
        if (this.sheetModel == null) {
            return null;
        }
        return this.sheetModel.getFilterManager();
    }

    public int getRowsCount() {
        return this.sheetModel.getLastVisibleRow();
    }

    public void refreshShapes2() {
        if (this._shapesManager != null) {
            this._shapesManager.clearAllCaches();
        }
    }

    /**
     * init runs only for a non-null command. It binds the command to the viewer, the workbook and
     * the active sheet.
     */
    public void setShapeCommand(ShapeTransformCommand cmd) {
        if (cmd != null) {
            cmd.init(this._excelViewer, this._workBook, getActiveSheetIdx());
        }
    }

    /**
     * The undo command is pushed between captureStateBefore and captureStateAfter, wrapped by
     * scrollToBottom and scrollToLeft. The shape commands below keep the same order.
     */
    public void executeShapeCommand(ShapeTransformCommand cmd) {
        this.sheetModel.scrollToBottom();
        captureStateBefore();
        this.sheetModel.pushUndoCommand(cmd);
        captureStateAfter();
        this.sheetModel.scrollToLeft();
    }

    /**
     * Rect in sheet coordinates: both normal and frozen scroll offsets are added.
     */
    public CellBounds getVisibleRange() {
        int left = this._scrollX + this._fr_scrollX;
        int top = this._scrollY + this._fr_scrollY;
        Rect cr = new Rect(left, top, getWidth() + left, getHeight() + top);
        return new CellBounds(topRowOfRect(cr), bottomRowOfRect(cr), leftColumnOfRect(cr), rightColumnOfRect(cr));
    }

    public int getTableScrollX() {
        return this._scrollX + this._fr_scrollX;
    }

    public int getTableScrollY() {
        return this._scrollY + this._fr_scrollY;
    }

    public void handleActiveShapeClick() {
        if (this._shapesManager != null) {
            onShapeChanged(this._shapesManager.getActiveShape());
        }
    }

    public CellShape getActiveShape() {
        if (this._shapesManager == null) {
            return null;
        }
        return this._shapesManager.getActiveShape();
    }

    public void resetActiveImage() {
        try {
            if (this._shapesManager != null) {
                CellShape activeShape = this._shapesManager.getActiveShape();
                if (activeShape != null && (activeShape instanceof ImageShape)) {
                    int sheetIdx = getActiveSheetIdx();
                    this.sheetModel.scrollToBottom();
                    captureStateBefore();
                    ResetImageCommand cmd = new ResetImageCommand();
                    cmd.setShape(this._excelViewer, this._workBook, sheetIdx, (ImageShape) activeShape);
                    this.sheetModel.pushUndoCommand(cmd);
                    captureStateAfter();
                    this.sheetModel.scrollToLeft();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            if (this._excelViewer != null) {
                this._excelViewer.showError(t);
            }
        }
    }

    /**
     * Only images and charts are deleted; other shape types are ignored.
     */
    public void deleteActiveShape() {
        try {
            if (this._shapesManager != null) {
                CellShape shape = this._shapesManager.getActiveShape();
                if (shape != null) {
                    if (shape instanceof ImageShape) {
                        deleteImageShape((ImageShape) shape);
                    } else if (shape instanceof ChartDrawable) {
                        deleteChartShape((ChartDrawable) shape);
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            if (this._excelViewer != null) {
                this._excelViewer.showError(t);
            }
        }
    }

    private void deleteImageShape(ImageShape shape) {
        if (shape != null && this._workBook != null && this._excelViewer != null) {
            int sheetIdx = getActiveSheetIdx();
            this.sheetModel.scrollToBottom();
            captureStateBefore();
            DeleteImageCommand cmd = new DeleteImageCommand();
            cmd.setShape(this._excelViewer, this._workBook, sheetIdx, shape);
            this.sheetModel.pushUndoCommand(cmd);
            captureStateAfter();
            this.sheetModel.scrollToLeft();
        }
    }

    private void deleteChartShape(ChartDrawable shape) {
        if (shape != null && this._workBook != null && this._excelViewer != null) {
            int sheetIdx = getActiveSheetIdx();
            this.sheetModel.scrollToBottom();
            captureStateBefore();
            DeleteChartShapeCommand cmd = new DeleteChartShapeCommand();
            cmd.setShape(this._excelViewer, this._workBook, sheetIdx, shape);
            this.sheetModel.pushUndoCommand(cmd);
            captureStateAfter();
            this.sheetModel.scrollToLeft();
        }
    }

    @Override
    public void onShapeChanged(DrawingShape shape) {
        if (shape != null) {
            try {
                if (shape instanceof ChartDrawable) {
                    if (this._excelViewer != null) {
                        am sheet = getSheet();
                        if (sheet != null) {
                            org.apache.poi.hssf.usermodel.l chart = ((ChartDrawable) shape).getChart();
                            if (chart != null) {
                                int idx = sheet.u(chart);
                                getTableViewState();
                                this._excelViewer.setActiveChartIndex(idx);
                                this._excelViewer.showChart();
                            }
                        }
                    }
                } else if (shape instanceof ImageShape) {
                    DrawingContext.ImageEntry ie = ((ImageShape) shape).getImageEntry();
                    if (ie != null && this._workBook != null) {
                        DrawingContext dc = this._workBook.bSY();
                        if (dc != null) {
                            Uri uri = Uri.fromFile(dc.getImageFile(ie));
                            Intent intent = new Intent("android.intent.action.VIEW");
                            intent.setDataAndType(uri, "image/*");
                            this._excelViewer.startActivity(intent);
                        }
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Runs only when the workbook's fCo flag is set. fCo, fCp and fCq are reset afterwards, so the
     * same change is not applied twice.
     */
    public void applyPendingShapeChange() {
        if (this._shapesManager != null && this._workBook != null && this._workBook.fCo) {
            int sheetIdx = getActiveSheetIdx();
            this._shapesManager.applyToSheetAt(this._workBook.fCp, this._workBook.fCq, this._workBook, sheetIdx);
            this._workBook.fCo = false;
            this._workBook.fCq = -1;
            this._workBook.fCp = -1;
        }
    }

    /**
     * Input goes to the cell text field only when a viewer exists and the field is VISIBLE.
     * Otherwise the view's own connection is used.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        if (this._excelViewer == null) {
            return super.onCreateInputConnection(outAttrs);
        }
        CellText textEntry = this._excelViewer.getCellText();
        if (textEntry == null) {
            return super.onCreateInputConnection(outAttrs);
        }
        if (textEntry.getVisibility() != 0) {
            return super.onCreateInputConnection(outAttrs);
        }
        InputConnection cn = textEntry.onCreateInputConnection(outAttrs);
        if (cn != null && this.cellEditor == null) {
            // The cursor is put at the start unless cellEditor is set.
            cn.setSelection(0, 0);
        }
        return cn;
    }

    /**
     * Reads the active shape through the sheet's own controller, not _shapesManager. Returns null
     * for non-image shapes or missing entries.
     */
    public String getActiveImageFileName() {
        am sheet = this.sheetModel.getSheet();
        if (sheet != null) {
            ShapeController shapes = sheet.Ub();
            if (shapes != null) {
                CellShape shape = shapes.getActiveShape();
                if (shape instanceof ImageShape) {
                    DrawingContext.ImageEntry ie = ((ImageShape) shape).getImageEntry();
                    if (ie != null) {
                        return ie.getFileName();
                    }
                }
            }
        }
        return null;
    }
}
