package com.fenlerel.office.excel.tableView;

import android.graphics.Rect;
import android.util.SparseArray;
import android.view.GestureDetector;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.ui.ScrollView;
import java.io.IOException;
import java.text.DateFormat;
import java.text.Format;

import org.apache.poi.hssf.usermodel.HSSFDataFormatter;
import org.apache.poi.hssf.usermodel.af;
import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.w;

public class TableView extends ScrollView implements GestureDetector.OnDoubleTapListener,
        GestureDetector.OnGestureListener, com.fenlerel.office.excel.drawing.ShapeSelector.ShapeSelectionListener,
        com.fenlerel.office.excel.drawing.ShapeSelector.ShapeClickListener,
        com.fenlerel.office.ui.ScaleGestureHelper.ScaleListener, an.a {
    private int anchorRow;
    private int anchorCol;
    private boolean dragMode;
    private ViewCallback listener;
    int contentWidth;
    private SparseArray<TableViewState> savedStates;
    private int frozenY;
    public int _fr_scrollX = 0;
    public int _fr_scrollY = 0;
    protected Selection _selection;
    protected ColumnModel columnModel;
    protected RenderOptions cellPaintStyle;
    protected SheetAccess sheetModel = new DefaultSheetAccess();
    int pendingRow = -1;
    float columnUnit = -1.0F;
    com.fenlerel.office.util.IntRef scratchResult = new com.fenlerel.office.util.IntRef();
    private boolean editing = false;
    private boolean isSearching = false;
    private boolean busy = false;
    private boolean importing = false;
    private int activeRow = -1;
    private int activeColumn = -1;
    protected com.fenlerel.office.excel.drawing.ShapeSelector _shapesManager = null;
    private boolean needsRefresh = false;
    StatusListener statusListener = new StatusListener() {
        @Override
        public void onMessage(String msg, String kind) {
        }

        @Override
        public void onBusyChanged(boolean busy) {
        }

        @Override
        public void onTitleChanged(String title) {
        }
    };
    protected ExcelViewer _activity;
    private SelectionManager cellEditor = null;
    public TableFilter cellEditor2 = null;

    public class Flags {
        public boolean first = false;
        public boolean colsChanged = false;
    }

    public interface ViewCallback {
        void onScrollChanged(int scrollX, int scrollY);

        void onShapeChanged(org.apache.poi.hssf.usermodel.h shape);

        void onColumnRemoved(int col);

        void onColumnChanged(int col);

        void onRowChanged(int row);

        void onTextChanged(String text);

        DateFormat getDateFormat();

        void onEditEnded();

        void onEditStarted();

        void onError(Throwable ex);
    }

    public interface StatusListener {
        void onBusyChanged(boolean value);

        void onTitleChanged(String title);

        void onMessage(String text, String action);
    }

    protected static class CellBounds {
        protected int x;
        protected int y;
        protected int columnWidth;
        protected int row;
        protected int column;
        protected int rowHeight;
    }

    protected int zoomPercent = 75;
    protected int[] columnOffsets = null;
    protected int[] columnPositions = null;
    protected an _workBook = null;
    public boolean printMode = false;

    public void resetZoom() {
        setZoom(75);
    }

    public void zoomIn() {
        // Any failure while zooming is ignored.
        try {
            // Adds 10 and rounds down to a multiple of 10, capped at 150. So 75 goes to 80, 80 to
            // 90 and 145 to 150.
            int newZoom = (zoomPercent + 10) / 10 * 10;
            setZoom(newZoom <= 150 ? newZoom : 150);
        } catch (Throwable e) {
        }
    }

    public void zoomOut() {
        try {
            // Works out to (zoomPercent - 1) rounded down to a multiple of 10, floored at 25. So
            // 75 goes to 70, 80 to 70 and 30 to 25, while 25 stays 25.
            int newZoom = (zoomPercent - 10 + 10 - 1) / 10 * 10;
            setZoom(newZoom >= 25 ? newZoom : 25);
        } catch (Throwable e) {
        }
    }

    private void applyZoom(int newZoom) {
        // 25 % is the smallest zoom and 150 % is the biggest
        if (newZoom <= 150 && newZoom >= 25) {
            // Skipping an unchanged zoom avoids the rounding drift of the divide and multiply
            // below.
            if (newZoom != zoomPercent) {
                int halfWidth = getWidth() >> 1;
                int halfHeight = getHeight() >> 1;

                // Converts the view centre to 100 % coordinates so it can be scaled back
                // afterwards, keeping the centre fixed. At 75 % with _scrollX 100 and a half width
                // of 200, (100 + 200) * 100 / 75 = 400. At 100 % the new _scrollX is then 400 -
                // 200 = 200.
                int prevX = (_scrollX + halfWidth) * 100 / zoomPercent;
                int prevY = (_scrollY + halfHeight) * 100 / zoomPercent;
                int prevFrozenX = _fr_scrollX * 100 / zoomPercent;
                int prevFrozenY = _fr_scrollY * 100 / zoomPercent;
                zoomPercent = newZoom;
                columnModel.setZoom(zoomPercent);

                // Runs after columnModel has the new zoom, so nothing cached keeps the old scale.
                invalidateLayout();
                _scrollX = prevX * zoomPercent / 100 - halfWidth;
                _scrollY = prevY * zoomPercent / 100 - halfHeight;
                _fr_scrollX = prevFrozenX * zoomPercent / 100;
                _fr_scrollY = prevFrozenY * zoomPercent / 100;
            }
        }
    }

    private boolean isRowInSheet(int row) {
        boolean result = false;
        w sheet = sheetModel.getSheet();
        if (sheet != null) {
            // Both bounds are inclusive; false when there is no sheet.
            result = (row >= sheet.bkv() && row <= sheet.bfA());
        }
        return result;
    }

    private int clampLeftOffset(int offset) {
        // Shifts left by 4 and keeps the result within 0 to getHeaderSize(). With a header of 14,
        // 10 gives 6 and 30 gives 14.
        offset -= 4;
        if (offset <= 0)
            offset = 0;
        else if (offset > getHeaderSize())
            offset = getHeaderSize();
        return offset;
    }

    /**
     * Looks upward from <code>row - 1</code> to <code>minRow</code> in column <code>col</code> for numeric cells
     * (formulas by their cached result type), stepping over blank cells before the first number.
     *
     * @return the range from where the lookup stopped up to <code>row - 1</code>, or null if no number was found
     */
    private org.apache.poi.hssf.b.b findMergedRowSpan(int row, int col, int minRow) {
        org.apache.poi.hssf.b.b la = null;
        boolean found = false;
        // When row - 1 is below minRow the loop never runs, nothing is found and null is returned.
        int topRow = row - 1;
        for (; topRow >= minRow; topRow--) {
            org.apache.poi.hssf.usermodel.f cell = sheetModel.getCell(topRow, col);
            boolean continuing = false;
            if (cell != null) {
                int type = cell.big();
                if (type == 2)
                    type = cell.bix();
                switch (type) {
                case 0:
                    continuing = true;
                    found = true;
                    break;

                // Blanks and absent cells are stepped over only before the first number. After it
                // they end the range, so a gap between numbers stops the lookup.
                case 3:
                    if (!found)
                        continuing = true;
                    break;

                default:
                    break;
                }
            } else
                continuing = !found;

            if (!continuing) {
                // The stopping row is not part of the range, so the top moves back onto the last
                // accepted row. Starting from row 5, with numbers in rows 4 and 3 and text in row
                // 2, the range is rows 3 to 4.
                topRow++;
                break;
            }
        }

        if (found) {
            // If the loop ran out without stopping, topRow is minRow - 1 here.
            if (topRow < minRow)
                topRow = minRow;

            la = new org.apache.poi.hssf.b.b(topRow, row - 1, col, col);
        }

        return la;
    }

    private void zoomAroundPoint(int prevZoom, int newZoom, int focusX, int focusY) {
        // compute document position
        int docX = _scrollX + _fr_scrollX + focusX;
        int docY = _scrollY + _fr_scrollY + focusY;

        // scaled on X
        int xOldDocPosition = getColumnAt(docX, scratchResult);
        int xWithinCellOffset = docX - scratchResult._value;
        // scaled on Y
        int yOldDocPosition = findColumnAt(docY, scratchResult);
        int yWithinCellOffset = docY - scratchResult._value;

        // The frozen scroll is rescaled through its 100 % value only, with no focus correction.
        int prevFrozenX = _fr_scrollX * 100 / prevZoom;
        int prevFrozenY = _fr_scrollY * 100 / prevZoom;

        _fr_scrollX = prevFrozenX * newZoom / 100;
        _fr_scrollY = prevFrozenY * newZoom / 100;

        zoomPercent = newZoom;
        columnModel.setZoom(zoomPercent);

        invalidateLayout();
        // The offset tables must be rebuilt at the new zoom before getColumnOffset and
        // getRowOffset are read below. Otherwise the cell would be placed by its old-zoom
        // position.
        updateColumnOffsets();
        updateRowOffsets();

        // Rounds to the nearest pixel instead of truncating. An offset of 7 going from 100 % to
        // 150 % gives (50 + 1050) / 100 = 11, not 10.
        int xWithinCellOffsetNew = (prevZoom / 2 + xWithinCellOffset * newZoom) / prevZoom;
        int yWithinCellOffsetNew = (prevZoom / 2 + yWithinCellOffset * newZoom) / prevZoom;

        xOldDocPosition = getColumnOffset(xOldDocPosition) - _fr_scrollX;
        yOldDocPosition = getRowOffset(yOldDocPosition) - _fr_scrollY;
        _scrollX = xWithinCellOffsetNew + xOldDocPosition - focusX;
        _scrollY = yWithinCellOffsetNew + yOldDocPosition - focusY;
        clampScroll();
    }

    /**
     * Looks left from <code>fromCol - 1</code> to <code>toCol</code> in row <code>row</code> for numeric cells
     * (formulas by their cached result type), stepping over blank cells before the first number.
     *
     * @return the range from where the lookup stopped up to <code>fromCol - 1</code>, or null if no number was found
     */
    private org.apache.poi.hssf.b.b findMergedColumnSpan(int row, int fromCol, int toCol) {
        org.apache.poi.hssf.b.b la = null;
        boolean found = false;
        int leftCol = fromCol - 1;
        for (; leftCol >= toCol; leftCol--) {
            org.apache.poi.hssf.usermodel.f cell = sheetModel.getCell(row, leftCol);
            boolean continuing = false;
            if (cell != null) {
                int type = cell.big();
                if (type == 2)
                    type = cell.bix();
                switch (type) {
                case 0:
                    // numbers extend the range
                    continuing = true;
                    found = true;
                    break;

                case 3:
                    if (!found)
                        continuing = true; // blanks are skipped only until the first number
                    break;

                default:
                    break;
                }
            } else
                continuing = !found;

            if (!continuing) {
                leftCol++; // step back onto the last accepted column
                break;
            }
        }
        if (found) {
            // When the loop runs out, leftCol ends at toCol - 1, one past the last column looked
            // at.
            if (leftCol < toCol)
                leftCol = toCol;

            la = new org.apache.poi.hssf.b.b(row, row, leftCol, fromCol - 1);
        }

        return la;
    }

    private void reportError(Throwable ex) {
        if (listener != null)
            listener.onError(ex);
    }

    private boolean isActivityBusy() {
        return _activity == null ? false : _activity.isModified();
    }

    private void markNeedsRefresh() {
        needsRefresh = true;
    }

    public com.fenlerel.office.excel.drawing.CellShape getSelectedShape() {
        return _shapesManager == null ? null : _shapesManager.getSelectedShape();
    }

    @Override
    public void onObjectChanged(Object hint) {
        if (hint instanceof TableViewState) {
            TableViewState viewState = (TableViewState) hint;
            boolean sheetChanged = getActiveSheetIndex() != viewState._sheetIdx;
            // The sheet is switched first, since the selection and scroll set below belong to the
            // saved sheet.
            if (sheetChanged)
                showSheet(viewState._sheetIdx, _workBook);

            selectRange(viewState._selection.top, viewState._selection.left, viewState._selection.bottom, 
                    viewState._selection.right, viewState._selection.selRow, viewState._selection.selCol);
            _scrollX = viewState._scrollX;
            _scrollY = viewState._scrollY;
            if (isFrozen()) {
                _fr_scrollX = viewState._fr_scrollX;
                _fr_scrollY = viewState._fr_scrollY;
            } else {
                _fr_scrollX = 0;
                _fr_scrollY = 0;
            }
            clampScroll();
            postInvalidate();
            if (sheetChanged && _activity != null)
                _activity.refreshSheetTabs2();
        }
    }

    public w getSheet() {
        return sheetModel == null ? null : sheetModel.getSheet();
    }

    protected void invalidateLayout() {
        resetMetrics();
        sheetModel.invalidateCache();
    }

    public boolean isFrozen() {
        return sheetModel.hasFrozenPanes();
    }

    @Override
    public void onSheetContentChanged() {
        resetMetrics();
        postInvalidate();
        updateColumnOffsets();
        updateRowOffsets();
        updateFrozenScroll();
    }

    @Override
    public void onSheetSizesChanged() {
        updateColumnOffsets();
        updateRowOffsets();
        postInvalidate();
        updateFrozenScroll();
    }

    protected void updateFrozenScroll() {
        if (sheetModel != null) {
            boolean frozen = sheetModel.hasFrozenPanes();
            if (frozen) {
                int sx = _scrollX;
                int sy = _scrollY;
                // bounds of the visible area
                int bottomRow = getBottomRow(new Rect(sx, sy, sx + getWidth(), sy + getHeight()));
                int rowHeight = getRowHeight();
                int hdrSize = getScrollMargin(bottomRow);

                int frozenRow = sheetModel.getFrozenRows();
                int frozenCol = sheetModel.getFrozenColumns();
                int w = getWidth();
                int h = getHeight();
                // Both frozen scrolls are reset only when the sheet has frozen panes; otherwise
                // they keep their values.
                _fr_scrollX = _fr_scrollY = 0;
                if (frozenRow > 0) {
                    // Scrolls the frozen pane so its boundary sits about mid-height, never below
                    // 0. With a boundary offset of 600, a height of 800 and a row height of 20,
                    // 600 - (800 - 20) / 2 = 210. A frozen area that fits in the upper half gives
                    // 0.
                    _fr_scrollY = getRowOffset(frozenRow) - (h - rowHeight) / 2;
                    if (_fr_scrollY < 0)
                        _fr_scrollY = 0;
                }
                if (frozenCol > 0) {
                    // Same as for rows, with hdrSize in place of the row height.
                    _fr_scrollX = getColumnOffset(frozenCol) - (w - hdrSize) / 2;
                    if (_fr_scrollX < 0)
                        _fr_scrollX = 0;
                }
            }
        }
    }

    public Selection getSelection() {
        return _selection;
    }

    public org.apache.poi.hssf.usermodel.g getSelectedStyle() {
        int row = _selection.top;
        int col = _selection.left;
        // Negative bounds are read as 0.
        if (row < 0)
            row = 0;
        if (col < 0)
            col = 0;

        org.apache.poi.hssf.usermodel.g result = null;
        // With isAllRows the style of column left is used, and with isAllColumns that of row top.
        // Both fall back to the workbook style from dM.
        if (_selection.isAllRows()) {
            result = sheetModel.getColumnStyle(col);
            if (result == null)
                result = _workBook.dM(org.apache.poi.hssf.a.p.aTd());
        } else if (_selection.isAllColumns()) {
            af rEl = sheetModel.getRow(row);
            result = rEl == null ? _workBook.dM(org.apache.poi.hssf.a.p.aTd())
                    : rEl.blC();
            if (result == null)
                result = _workBook.dM(org.apache.poi.hssf.a.p.aTd());
        } else {
            // An existing cell returns its own style at once; otherwise the workbook style is
            // used.
            if (isValidCell(row, col)) {
                org.apache.poi.hssf.usermodel.f cell = sheetModel.getCell(row, col);
                if (cell != null)
                    return cell.bis();
            }

            result = _workBook.dM(org.apache.poi.hssf.a.p.aTd());
        }

        return result;
    }

    public Flags getSelectionCellTypes() {
        Flags result = new Flags();
        int startRow = _selection.top;
        int startCol = _selection.left;
        int endRow = _selection.bottom;
        int endCol = _selection.right;
        int lastRow = sheetModel.getLastRow();
        int lastCol = sheetModel.getLastColumn();
        // End bounds are clamped to the last row and column. A selection starting beyond them
        // leaves both flags false.
        if (endCol > lastCol)
            endCol = lastCol;
        if (endRow > lastRow)
            endRow = lastRow;
        for (int i = startRow; i <= endRow; i++)
            for (int j = startCol; j <= endCol; j++) {
                // first becomes true if any cell has a bic() range; colsChanged becomes true if
                // any cell is absent or has none.
                org.apache.poi.hssf.usermodel.f cell = sheetModel.getCell(i, j);
                if (cell != null && cell.bic() != null)
                    result.first = true;
                else
                    result.colsChanged = true;
            }

        return result;
    }

    public void scrollPageDown() {
        try {
            int yFrom = getRowScrollPosition(_selection.top);
            // Taken before scrolling. A top row inside the frozen band is replaced by a point just
            // below it.
            int s = yFrom >= frozenY ? yFrom : (frozenY + 2);
            int height = getRowHeight();
            // Scrolls a screen minus the frozen band, one row and 2 pixels. With a height of 800,
            // frozenY 100 and a row height of 20, that is 678.
            scrollBy(0, getHeight() - frozenY - height - 2);
            s -= height + 2;
            // The row is looked up after the scroll, at the position taken before it.
            s = getRowIndexAt(s);
            selectAndNotify(s, _selection.left);
        } catch (Throwable e) {
        }
    }

    public void scrollPageUp() {
        try {
            int yFrom = getRowScrollPosition(_selection.top);
            int s = yFrom >= frozenY ? yFrom : (frozenY + 2);
            int height = getRowHeight();
            // Same distance as scrollPageDown, upwards.
            scrollBy(0, -(getHeight() - frozenY - height - 2));
            s -= height + 2;
            s = getRowIndexAt(s);
            selectAndNotify(s, _selection.left);
        } catch (Throwable e) {
        }
    }

    public void clearCacheAndRedraw() {
        sheetModel.invalidateCache();
        invalidate();
    }

    public TableViewState saveViewState() {
        if (savedStates == null)
            savedStates = new android.util.SparseArray<TableViewState>();
        // store under current sheet index
        int index = getActiveSheetIndex();
        // One state is kept per sheet index and updated in place. The returned object is the
        // stored one, so later changes to it change the saved state too.
        TableViewState viewState = savedStates.get(index);
        if (viewState == null) {
            viewState = new TableViewState();
            viewState._selection = _selection.copy();
            savedStates.append(index, viewState);
        } else
            viewState._selection.copyFrom(_selection);

        viewState._sheetIdx = index;
        viewState._fr_scrollX = _fr_scrollX;
        viewState._fr_scrollY = _fr_scrollY;
        viewState._scrollX = _scrollX;
        viewState._scrollY = _scrollY;
        viewState._zoom = zoomPercent;
        return viewState;
    }

    public CharSequence getSelectionText() {
        return sheetModel.getSelectionText(_selection, cellPaintStyle, columnModel, getDefaultCharWidth());
    }

    public void clearSelectionContents() throws IOException {
        sheetModel.clearContents(_selection);
        clearCacheAndRedraw();
        if (_activity != null)
            _activity.refreshMenuAsync();
    }

    public boolean isModified() {
        return dragMode;
    }

    public void commitEdit() {
        clearCacheAndRedraw();
        // Cache and metrics are reset before the offset tables are rebuilt.
        resetMetrics();
        updateColumnOffsets();
        updateRowOffsets();
        postInvalidate();
        undoOrRedo(false);

        String s = getSelectionSummary();
        _activity.setSearchText(s);
        _activity.refreshPanel();
    }

    public SheetAccess getDataModel() {
        return sheetModel;
    }

    public String getSelectionString() {
        String result = "";
        try {
            if (sheetModel != null) {
                Selection range = getCurrentSelection();
                return range.toString();
            }
        } catch (Throwable e) {
            // nothing
        }
        // Empty when there is no sheetModel or reading the selection fails.
        return result;
    }

    public void finishEdit() {
        if (cellEditor != null) {
            // The selection collapses to the edited cell and the anchor moves with it.
            _selection.selectCell(activeRow, activeColumn);
            anchorRow = activeRow;
            anchorCol = activeColumn;
            if (activeRow != -1 && activeColumn != -1) {
                org.apache.poi.hssf.usermodel.f cell = sheetModel.getCell(activeRow, activeColumn);
                if (cell != null) {
                    org.apache.poi.hssf.b.b address = cell.bic();
                    // If the cell lies in a range from bic(), the selection grows to that range
                    // while the edited cell stays active.
                    if (address != null) {
                        _selection.setRange(address.aXz(), address.aWD(), address.aXA(), address
                                .aWE(), activeRow, activeColumn);
                        _selection.selRow = activeRow;
                        _selection.selCol = activeColumn;
                    }
                }
            }
        }
        // These run even when no edit is active.
        commitPending(false);
        setSelectionMode((SelectionManager) null);
    }

    public boolean isEditing() {
        return cellEditor != null;
    }

    public synchronized boolean isRenderPending() {
        return editing;
    }

    public synchronized boolean isZooming() {
        return isSearching;
    }

    public synchronized boolean isLayoutDirty() {
        return busy;
    }

    public synchronized boolean isScrollPending() {
        return importing;
    }

    public void initShapesManager() {
        _shapesManager = sheetModel.getShapesManager();
        if (_shapesManager != null) {
            _shapesManager.setClickListener((com.fenlerel.office.excel.drawing.ShapeSelector.ShapeClickListener) this);
            _shapesManager.setSelectionListener((com.fenlerel.office.excel.drawing.ShapeSelector.ShapeSelectionListener) this);
            // Requires _workBook to be set whenever a shapes manager exists.
            _shapesManager.initialize(_activity, this, _workBook.bmz());
        }
    }

    protected void updateColumnOffsets() {
        try {
            refreshShapes();
            if (printMode && _activity != null && _activity.cellEditor2 != null)
                _activity.cellEditor2.onRowLayoutChanged();
            // Cleared first, so a failure or a missing sheetModel leaves null rather than an old
            // table.
            columnOffsets = null;
            if (sheetModel != null) {
                // One entry per index up to getLastRow(). Each holds the sum of the earlier
                // getColumnWidthChars values plus one per visible entry, so widths 10, 0, 5 give
                // 0, 11, 11.
                int colCount = sheetModel.getLastRow() + 1;
                if (colCount > 0) {
                    columnOffsets = new int[colCount];
                    int accLength = 0;
                    for (int i = 0; i < colCount; i++) {
                        columnOffsets[i] = accLength;
                        int charWidth = getColumnWidthChars(i);

                        // a size of 0 means hidden
                        if (charWidth > 0) {
                            accLength += charWidth + 1;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            columnOffsets = null;
        }
    }

    protected void updateRowOffsets() {
        try {
            refreshShapes();
            if (printMode && _activity != null && _activity.cellEditor2 != null)
                _activity.cellEditor2.onColumnLayoutChanged();
            columnPositions = null;
            if (sheetModel != null) {
                // At least getMaxColumn() + 2 entries are kept, so the entry after getMaxColumn()
                // exists and holds where that column ends. Widths 20, 0, 30 give 0, 21, 21.
                int colCount = sheetModel.getLastColumn() + 1;
                int maxCol = sheetModel.getMaxColumn();
                if (maxCol + 2 > colCount)
                    colCount = maxCol + 2;
                if (colCount > 0) {
                    columnPositions = new int[colCount];
                    int accLength = 0;
                    for (int i = 0; i < colCount; i++) {
                        columnPositions[i] = accLength;
                        int pixelWidth = getColumnWidthPixels(i);

                        // a size of 0 means hidden
                        if (pixelWidth > 0) {
                            accLength += pixelWidth + 1;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            columnPositions = null;
        }
    }

    /**
     * Passes a pending shape position from the workbook to the shapes manager and clears it.
     */
    public void applyPendingShapeChanges() {
        if (_shapesManager != null && _workBook != null) {
            if (_workBook.eJu) {
                int idx = getActiveSheetIndex();
                _shapesManager.drawToSheet(_workBook.eJv, _workBook.eJw, _workBook, idx);
                // Cleared after use so the same position is not applied twice.
                _workBook.eJu = false;
                _workBook.eJw = -1;
                _workBook.eJv = -1;
            }
        }
    }

    public org.apache.poi.hssf.usermodel.f getActiveCell() {
        return sheetModel.getCell(_selection.top, _selection.left);
    }

    public int getSelectedColumn() {
        return _selection.left;
    }

    public void showCellComment() {
        org.apache.poi.hssf.usermodel.f cell = sheetModel.getCell(_selection.top, _selection.left);
        if (cell != null) {
            org.apache.poi.hssf.usermodel.p ecf = cell.biv();
            if (ecf != null && ecf.bma() != null)
                this.statusListener.onTitleChanged(ecf.bma().toString());
        }
    }

    public Selection getCurrentSelection() {
        // cellEditor2 takes precedence over cellEditor, which takes precedence over _selection.
        return cellEditor2 != null ? cellEditor2.selection : cellEditor == null ? _selection : cellEditor.getSelection();
    }

    public int getFrozenRowCount() {
        return sheetModel.hasFrozenPanes() ? sheetModel.getFrozenRows() : 0;
    }

    public int getFrozenColCount() {
        return sheetModel.hasFrozenPanes() ? sheetModel.getFrozenColumns() : 0;
    }

    public int getHeaderSize() {
        return columnModel.scaleSize(14);
    }

    public int getFrozenWidth() {
        return columnModel.widthToPixels(sheetModel.getDefaultWidthChars());
    }

    public int getScaledDefaultWidth() {
        float width = columnUnit < 0 ? getDefaultCharWidth() : columnUnit;
        final int width256th = sheetModel.getDefaultWidth256();
        width *= width256th;
        // Rounds to the nearest pixel. A character width of 7.0 and a width of 2304 give (16128 +
        // 128) / 256 = 63.
        int result = (int) (((width + 128) / 256));
        return result;
    }

    public float getDefaultCharWidth() {
        // Computed once and cached; a negative columnUnit (-1 at start) means it is not yet
        // computed.
        if (columnUnit < 0)
            columnUnit = columnModel.charWidthToPixels(6.1023F);

        return columnUnit;
    }

    public int getViewScrollY() {
        return _scrollY;
    }

    public int getViewScrollX() {
        return _scrollX;
    }

    public String getSelectionAddress() {
        int c = _selection.selCol;
        int r = _selection.selRow;
        org.apache.poi.hssf.usermodel.f cell = sheetModel.getCell(r, c);
        // A cell inside a bic() range reports the range's first cell. The row is shown 1-based, so
        // row 0, column 0 gives getColumnName(0) followed by "1".
        if (cell != null && cell.bic() != null) {
            r = cell.bic().aXz();
            c = cell.bic().aWD();
        }
        if (c < 0)
            c = 0;

        if (r < 0)
            r = 0;
        return "" + getColumnName(c) + (r + 1);
    }

    protected int getPendingRow() {
        return pendingRow;
    }

    protected int getPendingCol() {
        return contentWidth;
    }

    /**
     * Sums the numeric cells of the selection, counting a merged region only by its first cell.
     * 
     * @return null if there are fewer than two numeric cells or the selection is too big, else the formatted sum
     *         followed by the formatted average
     */
    public String getSelectionSummary() {
        // Selections of more than MC cells are not summed. 50 by 20 cells (1000) is summed; 1001
        // cells is not.
        final int MC = 1000;
        String result = null;
        if (_selection != null) {
            if (_selection.isSingleCell())
                return result;
            if (sheetModel == null)
                return result;

            int startRow = _selection.top;
            int endRow = _selection.bottom;
            int startCol = _selection.left;
            int endCol = _selection.right;

            // Whole-row or whole-column selections are bounded by the last used row or column
            // before the size check.
            if (_selection.isAllRows()) {
                endRow = sheetModel.getLastRow();
                startRow = 0;
            }
            if (_selection.isAllColumns()) {
                endCol = sheetModel.getLastColumn();
                startCol = 0;
            }

            int totalCells = (endCol - startCol + 1) * (endRow - startRow + 1);
            if (totalCells > MC)
                return result;

            double acc = 0;
            int numberCells = 0;

            for (int i = startRow; i <= endRow; i++) {
                for (int j = startCol; j <= endCol; j++) {
                    try {
                        org.apache.poi.hssf.usermodel.f cell = sheetModel.getCell(i, j);
                        if (cell != null) {
                            boolean mainCell = true;
                            if (cell.bic() != null) {
                                int fR = cell.bic().aXz();
                                int fC = cell.bic().aWD();
                                mainCell = i == fR && j == fC;
                            }
                            if (mainCell) {
                                int cellType = cell.big();
                                if (cellType == 2)
                                    cellType = cell.bix();
                                switch (cellType) {
                                case 0:
                                    acc += cell.bil();
                                    numberCells++;
                                    break;

                                default:
                                    break;
                                }
                            }
                        }
                    } catch (Throwable e) {
                        // Any failure reading a cell drops the whole summary, not just that cell.
                        return result;
                    }
                }
            }

            if (_activity == null)
                return result;

            if (numberCells <= 1)
                return result;

            // The format is picked per value, so the sum and the average may be formatted
            // differently.
            Format formatter = HSSFDataFormatter.ac(acc) ? HSSFDataFormatter.eHm : HSSFDataFormatter.eHo;

            final CharSequence sumLabel = _activity.getText(AppResources.AppStrings.sum);

            result = sumLabel + "=";
            result += formatter.format(new Double(acc));
            final CharSequence avg = _activity.getText(AppResources.AppStrings.average);
            result += "   " + avg + "=";

            // The average is taken after the sum is formatted. A sum of 10 over 4 numbers shows
            // 10, then 2.5.
            acc /= numberCells;

            formatter = HSSFDataFormatter.ac(acc) ? HSSFDataFormatter.eHm
                    : HSSFDataFormatter.eHo;
            result += formatter.format(new Double(acc));
        }
        return result;
    }

    public void showShapeProperties() {
        try {

            if (_shapesManager != null) {
                com.fenlerel.office.excel.drawing.CellShape shape = _shapesManager.getSelectedShape();
                if (shape != null) {
                    if (shape instanceof com.fenlerel.office.excel.drawing.ImageCell)
                        a((com.fenlerel.office.excel.drawing.ImageCell) shape);
                    else if (shape instanceof com.fenlerel.office.excel.drawing.SheetObjectView) {
                        a((com.fenlerel.office.excel.drawing.SheetObjectView) shape);
                    }
                }
            }
        } catch (Throwable e) {
            // Failures are logged and passed to the activity rather than thrown.
            e.printStackTrace();
            if (_activity != null)
                _activity.reportError(e);
        }
    }
}
