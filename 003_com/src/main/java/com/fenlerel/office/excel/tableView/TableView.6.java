package com.fenlerel.office.excel.tableView;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.View;
import android.widget.TextView;
import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.drawing.ShapeSelector;
import com.fenlerel.office.ui.ScaleGestureHelper;
import com.fenlerel.office.ui.ScrollView;
import com.fenlerel.office.util.IntRef;
import java.text.DateFormat;
import org.apache.poi.hssf.usermodel.an;

public class TableView extends ScrollView implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, ShapeSelector.ShapeSelectionListener, ShapeSelector.ShapeClickListener, ScaleGestureHelper.ScaleListener, an.a {
    protected ExcelViewer _activity;
    protected Selection _selection;
    protected RenderOptions cellPaintStyle;
    private boolean dragMode;
    private boolean cellDragging = false;
    /**
     * _fr_scrollX and _fr_scrollY are added to _scrollX and _scrollY for the scrolled area. Frozen
     * panes move by them alone.
     */
    public int _fr_scrollX = 0;
    public int _fr_scrollY = 0;
    protected SheetAccess sheetModel = new DefaultSheetAccess();
    /**
     * -1 means no cached maximum, so the scroll range is based on the current scroll.
     */
    int cachedMaxScrollX = -1;
    int cachedMaxScrollY = -1;
    protected int prevCursorRow = 0;
    protected int prevCursorColumn = 0;
    protected int lastDrawnRow = 0;
    protected int lastDrawnCol = 0;
    private boolean autoZoom = true;
    protected Rect shapeClipRect = new Rect();
    protected ShapeSelector _shapesManager = null;
    private int contextMenuType = 0;
    private boolean longPressHandled = false;
    private SelectionManager cellEditor = null;
    boolean isDrawEnabled = true;
    protected Rect clipBounds = new Rect();
    protected int zoomPercent = 75;
    /**
     * When null, getRowAt sums extents row by row instead of looking up an offset.
     */
    protected int[] columnOffsets = null;
    /**
     * When null, getColumnAt sums extents column by column.
     */
    protected int[] columnPositions = null;
    int baseZoom = 0;

    public class Flags {
        public boolean colsChanged = false;
        public boolean first = false;
    }

    protected static class CellBounds {
        protected int top;
        protected int bottom;
        protected int left;
        protected int right;
        protected int columnWidth;
        protected int rowHeight;
    }

    public interface ViewCallback {
        void onScrollChanged(int i, int i2);

        void onShapeChanged(org.apache.poi.hssf.usermodel.h chartModel);

        void onColumnChanged(int i);

        void onColumnRemoved(int i);

        void onRowChanged(int i);

        void onTextChanged(String str);

        void onError(Throwable th);

        void onEditStarted();

        void onEditEnded();

        DateFormat getDateFormat();
    }

    public interface StatusListener {
        void onMessage(String str, String str2);

        void onBusyChanged(boolean z);

        void onTitleChanged(String str);
    }

    public interface TextCallback {
        void onTextChanged(String str);
    }

    /**
     * Row loops run from addr.left to addr.top and use getColumnExtent as the height. Column loops
     * run from addr.right to addr.bottom and use getRowExtent as the width. Lines start below the
     * column-header row (rowh + 2) and right of the row-header column (bwidth + 2).
     */
    protected void drawGridLines(Canvas canvas, Paint paint, IntRect addr) {
        if (this.sheetModel == null || this.sheetModel.isReady()) {
            int rowh = this.getRowHeight();
            int bwidth = this.getScrollMargin(addr.top);
            int w = this.getWidth();
            int h = this.getHeight();
            int y = 0;
            int rowStart = 0;
            boolean freeze = this.sheetModel.hasFrozenPanes();
            // Frozen rows move only with _fr_scrollY. Example: rowh 20, row 0 at offset 0 and two
            // frozen rows of 15 give lines at 36 and 51, and the frozen band ends at 52.
            if (freeze) {
                rowStart = this.sheetModel.getFrozenRowCount();
                y = this.getRowOffset(0) + rowh + 2;

                for (int row = 0; row < rowStart; ++row) {
                    int rh = this.getColumnExtent(row);
                    if (rh != 0) {
                        y += rh;
                        if (y >= this._fr_scrollY) {
                            this.cellPaintStyle.applyGridLineStyle(paint);
                            canvas.drawLine(bwidth + 2, y - 1 - this._fr_scrollY, w, y - 1 - this._fr_scrollY, paint);
                        }
                    }
                }
            }

            // Scrolled rows start at the first visible row, but never inside the frozen band.
            if (addr.left >= rowStart) {
                rowStart = addr.left;
            }

            // lines of the scrolled area are not drawn over the frozen rows
            y = y - this._fr_scrollY;
            int labelTop = this.getRowOffset(rowStart) - this._scrollY - this._fr_scrollY + rowh + 2;

            for (int ri = rowStart; ri <= addr.top; ++ri) {
                int rh1 = this.getColumnExtent(ri);
                if (rh1 != 0) {
                    labelTop += rh1;
                    this.cellPaintStyle.applyGridLineStyle(paint);
                    // Lines that would fall over the frozen band are skipped.
                    if (labelTop >= y) {
                        canvas.drawLine(bwidth + 2, labelTop - 1, w, labelTop - 1, paint);
                    }
                }
            }

            int colStart;
            int colX;
            if (freeze) {
                colStart = this.sheetModel.getFrozenColumnCount();
                colX = this.getColumnOffset(0) + bwidth + 2;

                for (int col = 0; col < colStart; ++col) {
                    colX += this.getRowExtent(col);
                    if (colX >= this._fr_scrollX) {
                        this.cellPaintStyle.applyGridLineStyle(paint);
                        canvas.drawLine(colX - 1 - this._fr_scrollX, rowh + 2, colX - 1 - this._fr_scrollX, h, paint);
                    }
                }
            } else {
                colStart = 0;
                colX = 0;
            }

            if (addr.right >= colStart) {
                colStart = addr.right;
            }

            int frozenRight = colX - this._fr_scrollX;
            int cw = this.getColumnOffset(colStart) - this._scrollX - this._fr_scrollX + bwidth + 2;

            for (int col = colStart; col <= addr.bottom; ++col) {
                cw += this.getRowExtent(col);
                this.cellPaintStyle.applyGridLineStyle(paint);
                if (cw >= frozenRight) {
                    canvas.drawLine(cw - 1, rowh + 2, cw - 1, h, paint);
                }
            }
        }
    }

    @Override
    public void onScaleEnded(ScaleGestureHelper helper) {
        // The zoom percentage shown during the pinch is hidden before the final scale is applied.
        if (_activity != null) {
            TextView dv = _activity.getStatusText();
            if (dv.getVisibility() != View.GONE) {
                dv.setVisibility(View.GONE);
            }
        }

        onScaleChanged(helper);
    }

    /**
     * Selects the cell under view point (x, y), brings it into view, optionally shows the cell
     * comment and passes the selection summary to the activity. Always returns true.
     */
    protected boolean updateSelection(int x, int y, boolean drag, boolean startEdit) {
        // dragMode is flipped only while the cell is selected and scrolled into view. The second
        // flip restores it.
        if (drag) {
            dragMode = !dragMode;
        }

        Selection sel = this.getCurrentSelection();
        int sx = this.resolveIndex(sel.selRow, y, true);
        int sy = this.resolveIndex(sel.selCol, x, false);
        this.selectCell(sx, sy);
        if (!this.ensureSelectionVisible(this.getHeight(), this.getWidth())) {
            this.invalidate();
        }

        if (drag) {
            dragMode = !dragMode;
        }

        if (startEdit) {
            this.showCellComment();
        }

        String formula = this.getSelectionSummary();
        this._activity.setSearchText(formula);
        this._activity.refreshPanel();
        return true;
    }

    @Override
    protected int computeHorizontalScrollRange() {
        // The range grows as the user scrolls. It is the larger of the cached maximum and the
        // current scroll, plus one view width and 200 px, capped at getMaxScrollX. Example: cache
        // -1, scroll 500 and width 1000 give 1700 unless the maximum is smaller.
        return Math.min(this.getMaxScrollX(), Math.max(this.cachedMaxScrollX, this._scrollX) + this.getWidth() + 200);
    }

    @Override
    protected int computeVerticalScrollRange() {
        // Same rule vertically, using the view height.
        return Math.min(this.getMaxScrollY(), Math.max(this.cachedMaxScrollY, this._scrollY) + this.getHeight() + 200);
    }

    @Override
    public void createContextMenu(ContextMenu menu) {
        try {
            // contextMenuType picks cell (0), header (1) or shape (2) items, and other values add
            // none. It is reset to 0 after every menu, even when building it throws, so the next
            // menu defaults to cell items.
            if (this.contextMenuType == 0) {
                this.addCellMenu(menu);
            } else if (this.contextMenuType == 1) {
                this.addHeaderMenu(menu);
            } else if (this.contextMenuType == 2) {
                this.addShapeMenu(menu);
            }

            this.contextMenuType = 0;
        } catch (Throwable t) {
            this.contextMenuType = 0;
        }
    }

    /**
     * Returns the row containing sheet position y, given in EMU. If delta is given, it receives
     * the remainder converted back with pixelsToEmu. Without columnOffsets, heights are summed
     * from row 0 at one call per row, and a position of 0 or less gives row 0.
     */
    public int getRowAt(int y, IntRef delta) {
        int list = this.emuToPixels(y);
        int sum = 0;
        int i = 0;
        if (this.columnOffsets == null) {
            while (sum < list) {
                sum += this.getColumnExtent(i++);
            }

            if (i > 0) {
                --i;
            }
        } else {
            i = this.getRowIndexForOffset(list);
            if (delta != null) {
                sum = this.getRowOffset(i);
            }
        }

        if (delta != null) {
            delta._value = this.pixelsToEmu(list - sum);
        }

        return i;
    }

    /**
     * Corners may come in any order and are sorted so r1/col1 is the low corner. r and s reach
     * setRange unchanged.
     */
    protected void selectRange(int r1, int s1, int r2, int s2, int r, int s) {
        int row;
        if (r1 > r2) {
            row = r1;
            r1 = r2;
        } else {
            row = r2;
        }

        int col;
        int col1;
        if (s1 > s2) {
            col1 = s2;
            col = s1;
        } else {
            col1 = s1;
            col = s2;
        }

        Selection sel = this.getCurrentSelection();
        sel.setRange(r1, col1, row, col, r, s);
        // widen the selection so that it covers every merged region it touches
        if (row < Integer.MAX_VALUE && col < Integer.MAX_VALUE && r1 != -1 && col1 != -1) {
            // The walk covers the range as given. A merge that widens the selection is added, but
            // the cells it adds are not scanned again.
            for (; r1 <= row; ++r1) {
                for (int c = col1; c <= col; ++c) {
                    org.apache.poi.hssf.usermodel.f cell = this.sheetModel.getCell(r1, c);
                    if (cell != null) {
                        org.apache.poi.hssf.b.b range = cell.bic();
                        if (range != null) {
                            sel.extend(range.aXz(), range.aWD(), range.aXA(), range.aWE());
                        }
                    }
                }
            }
        }

        if (this.cellEditor != null) {
            this.cellEditor.ensureSelection();
        }

        this.onSelectionChanged();
    }

    /**
     * Paints one frame, limited to the rows and columns that meet both the view and the canvas
     * clip. The order of the steps decides what ends up on top.
     */
    public void drawTable(Canvas canvas) {
        // The view's sheet-space origin is the sum of both scroll pairs. bounds and the canvas
        // clip are compared in that space, then shifted back to view space.
        int sx = this._scrollX + this._fr_scrollX;
        int sy = this._scrollY + this._fr_scrollY;
        Rect bounds = new Rect(sx, sy, sx + this.getWidth(), sy + this.getHeight());
        Rect clip = new Rect();
        if (canvas.getClipBounds(clip)) {
            clip.offset(sx, sy);
            // With no overlap nothing is drawn, and the cursor and drag state below stay
            // untouched.
            if (!bounds.intersect(clip)) {
                return;
            }
        }

        int top = this.getTopRow(bounds);
        int bottom = this.getBottomRow(bounds);
        int left = this.getLeftColumn(bounds);
        int right = this.getRightColumn(bounds);
        IntRect addr = new IntRect(top, bottom, left, right);
        this.prepareVisibleRange(addr);
        Paint paint = new Paint();
        this.cellPaintStyle.applyDefaultStyle(paint);
        bounds.offset(-sx, -sy);
        // clipBounds is the clip that later steps return to with Region.Op.REPLACE after narrowing
        // it.
        this.clipBounds.set(bounds);
        canvas.clipRect(bounds);
        if (this.sheetModel != null) {
            this.sheetModel.resetDrawState();
        }

        canvas.drawRect(bounds, paint);
        int cursorRow = this.prevCursorRow;
        int cursorColumn = this.prevCursorColumn;
        // -10000 marks the cursor as not drawn this frame. updateInlineText runs only if a draw
        // step sets non-negative values that differ from the previous frame's.
        this.prevCursorRow = -10000;
        this.prevCursorColumn = -10000;
        this.lastDrawnRow = -1;
        this.lastDrawnCol = -1;
        this.drawGridLines(canvas, paint, addr);
        this.drawRows(canvas, paint, addr);
        this.drawColumns(canvas, paint, addr);
        this.drawCellCursor(canvas, paint, addr);
        this.drawSelection(canvas, paint, addr);
        this.drawCells(canvas, paint, addr);
        // Headers come after the cells, so cells scrolled under the header strips are covered.
        this.drawHeaders(canvas, paint, addr);

        // The shapes manager is enabled only while drawShapes runs. Afterwards it is disabled, its
        // cache is cleared and loading is cancelled whether or not drawing threw. A throw is
        // swallowed so the freeze lines are still drawn.
        if (this._shapesManager != null) {
            this._shapesManager.setEnabled(true);

            try {
                this.drawShapes(canvas, paint, addr);
                this._shapesManager.setEnabled(false);
                this._shapesManager.clearCache();
                this._shapesManager.cancelShapeLoading();
            } catch (Throwable t) {
                this._shapesManager.setEnabled(false);
                this._shapesManager.clearCache();
                this._shapesManager.cancelShapeLoading();
            }
        }

        this.drawFreezeLines(canvas, paint, addr);
        this.drawFrozenLines(canvas, paint, addr);
        if (this.prevCursorRow >= 0 && this.prevCursorColumn >= 0 && (cursorRow != this.prevCursorRow || cursorColumn != this.prevCursorColumn) && this._activity != null) {
            this._activity.updateInlineText();
        }

        // cellDragging is cleared here, so the zoom popup update is scheduled once each time the
        // flag is set.
        if (this.cellDragging) {
            this.cellDragging = false;
            this._activity.scheduleZoomPopupUpdate();
        }
    }

    /**
     * Paints row and column headers, the selection highlight in them and the corner cell.
     */
    protected void drawHeaders(Canvas canvas, Paint paint, IntRect addr) {
        NamedCellRenderer HeaderRenderer = new NamedCellRenderer(this.cellPaintStyle);
        int rowh = this.getRowHeight();
        int bwidth = this.getScrollMargin(addr.top);
        Rect t = new Rect();
        t.left = 1;
        t.right = bwidth + 1;
        boolean freeze = this.sheetModel.hasFrozenPanes();
        int y = 0;
        int rowStart = 0;
        boolean prevHidden;
        int k;
        int i;
        if (freeze) {
            rowStart = this.sheetModel.getFrozenRowCount();
            y = this.getRowOffset(0) + rowh + 2;
            prevHidden = false;

            for (i = 0; i < rowStart; ++i) {
                k = this.getColumnExtent(i);
                // prevHidden collapses a run of zero-height rows. Only the first row of the run
                // draws the 2-pixel hidden marker, and the rest are skipped. Example: rows 3 to 5
                // hidden give one marker, at the top of row 3.
                if (!prevHidden || k != 0) {
                    prevHidden = false;
                    t.top = y;
                    t.bottom = y + k;
                    if (t.bottom >= this._fr_scrollY) {
                        t.top -= this._fr_scrollY;
                        t.bottom -= this._fr_scrollY;
                        HeaderRenderer.setLabel(this.getRowLabel(i), true, this.isDrawEnabled && this._selection.containsRow(i));
                        HeaderRenderer.draw(canvas, paint, t, this);
                        if (k > 0) {
                            this.cellPaintStyle.applyHeaderFill(paint);
                            canvas.drawRect(0.0F, t.top - 1, bwidth + 1, t.bottom, paint);
                            prevHidden = false;
                        } else {
                            prevHidden = true;
                            this.cellPaintStyle.applyHeaderFill(paint);
                            canvas.drawRect(0.0F, t.top - 2, bwidth + 1, t.top, paint);
                        }
                    }

                    y += k;
                }
            }
        }

        if (addr.left >= rowStart) {
            rowStart = addr.left;
        }

        // row headers scrolled under the frozen rows are clipped at their lower edge
        y = y - this._fr_scrollY;
        int labelTop = this.getRowOffset(rowStart) - this._scrollY - this._fr_scrollY + rowh + 2;
        // doClip is true when the first scrolled header starts above y, the lower edge of the
        // frozen band.
        boolean doClip = labelTop < y;
        prevHidden = false;

        for (i = rowStart; i <= addr.top; ++i) {
            k = this.getColumnExtent(i);
            if (!prevHidden || k != 0) {
                t.top = labelTop;
                t.bottom = labelTop + k;
                // Headers lying wholly under the frozen band are skipped. The header that
                // straddles y is clipped to its visible part, and the clip goes back to clipBounds
                // once it is drawn.
                if (doClip) {
                    if (t.bottom < y) {
                        labelTop = t.bottom;
                        prevHidden = false;
                        continue;
                    }

                    if (labelTop < y) {
                        t.top = y;
                        canvas.clipRect(t, Region.Op.REPLACE);
                        canvas.clipRect(this.clipBounds);
                        labelTop = y;
                    } else {
                        doClip = false;
                    }
                }

                HeaderRenderer.setLabel(this.getRowLabel(i), true, this.isDrawEnabled && this._selection.containsRow(i));
                HeaderRenderer.draw(canvas, paint, t, this);
                if (doClip) {
                    canvas.clipRect(this.clipBounds, Region.Op.REPLACE);
                    doClip = false;
                }

                if (k > 0) {
                    this.cellPaintStyle.applyHeaderFill(paint);
                    canvas.drawRect(0.0F, labelTop - 1, bwidth + 1, labelTop + k, paint);
                    prevHidden = false;
                } else {
                    this.cellPaintStyle.applyHeaderBorderStyle(paint);
                    canvas.drawRect(0.0F, labelTop - 2, bwidth + 1, labelTop, paint);
                    prevHidden = true;
                }

                labelTop = t.bottom;
            }
        }

        t.top = 1;
        t.bottom = rowh + 1;
        int colStart;
        int kx;
        if (freeze) {
            colStart = this.sheetModel.getFrozenColumnCount();
            kx = this.getColumnOffset(0) + bwidth + 2;

            for (int column = 0; column < colStart; ++column) {
                int cw = this.getRowExtent(column);
                t.left = kx;
                t.right = kx + cw;
                if (t.right >= this._fr_scrollX) {
                    t.left -= this._fr_scrollX;
                    t.right -= this._fr_scrollX;
                    HeaderRenderer.setLabel(this.getColumnName(column), false, this.isDrawEnabled && this._selection.containsColumn(column));
                    HeaderRenderer.draw(canvas, paint, t, this);
                    if (cw > 0) {
                        this.cellPaintStyle.applyHeaderFill(paint);
                        canvas.drawRect(t.left - 1, 0.0F, t.right, rowh + 1, paint);
                    } else {
                        this.cellPaintStyle.applyHeaderBorderStyle(paint);
                        canvas.drawRect(t.left - 2, 0.0F, t.left, rowh + 1, paint);
                    }
                }

                kx += cw;
            }
        } else {
            colStart = 0;
            kx = 0;
        }

        if (addr.right >= colStart) {
            colStart = addr.right;
        }

        // column headers scrolled under the frozen columns are clipped at their right edge
        kx = kx - this._fr_scrollX;
        i = this.getColumnOffset(colStart) - this._scrollX - this._fr_scrollX + bwidth + 2;
        // Column headers are clipped the same way against kx, the right edge of the frozen band.
        // Zero-width columns each draw their own marker, with no collapsing.
        doClip = i < kx;

        for (int column = colStart; column <= addr.bottom; ++column) {
            int cw = this.getRowExtent(column);
            t.left = i;
            t.right = i + cw;
            if (doClip) {
                if (t.right <= kx) {
                    i = t.right;
                    continue;
                }

                if (i < kx) {
                    t.left = kx;
                    canvas.clipRect(t, Region.Op.REPLACE);
                    canvas.clipRect(this.clipBounds);
                    i = kx;
                } else {
                    doClip = false;
                }
            }

            HeaderRenderer.setLabel(this.getColumnName(column), false, this.isDrawEnabled && this._selection.containsColumn(column));
            HeaderRenderer.draw(canvas, paint, t, this);
            if (doClip) {
                canvas.clipRect(this.clipBounds, Region.Op.REPLACE);
                doClip = false;
            }

            if (cw > 0) {
                this.cellPaintStyle.applyHeaderFill(paint);
                canvas.drawRect(i - 1, 0.0F, i + cw, rowh + 1, paint);
            } else {
                this.cellPaintStyle.applyHeaderBorderStyle(paint);
                canvas.drawRect(i - 2, 0.0F, i, rowh + 1, paint);
            }

            i = t.right;
        }

        // The selected row and column are highlighted over the headers. With frozen panes, the
        // part that runs under the frozen band is trimmed. Example: top 40, extent 20 and band
        // edge 52 leave 8 px starting at 52.
        if (this.isDrawEnabled) {
            this.cellPaintStyle.applySelectionStyle(paint);
            i = this.getColumnOffset(this._selection.selCol) - this._scrollX - this._fr_scrollX + bwidth + 2;
            int labelLeft = this.getRowOffset(this._selection.selRow) - this._scrollY - this._fr_scrollY + rowh + 2;
            k = this.getColumnInnerWidth(this._selection.selRow);
            int columnInnerWidth = this.getRowInnerHeight(this._selection.selCol);
            if (freeze) {
                if (y > labelLeft) {
                    if (labelLeft + k > y) {
                        k -= y - labelLeft;
                        labelLeft = y;
                    } else {
                        k = 0;
                    }
                }

                if (kx > i) {
                    if (i + columnInnerWidth > kx) {
                        columnInnerWidth -= kx - i;
                        i = kx;
                    } else {
                        columnInnerWidth = 0;
                    }
                }
            }

            if (k > 0) {
                canvas.drawRect(0.0F, labelLeft - 1, bwidth + 1, labelLeft + k, paint);
            }

            if (columnInnerWidth > 0) {
                canvas.drawRect(i - 1, 0.0F, i + columnInnerWidth, rowh + 1, paint);
            }
        }

        // The corner cell is painted last, over both header strips.
        this.cellPaintStyle.applyHeaderFill(paint);
        canvas.drawRect(0.0F, 0.0F, bwidth + 1, rowh + 1, paint);
        t.left = 1;
        t.right = bwidth + 1;
        t.top = 1;
        t.bottom = rowh + 1;
        HeaderRenderer.setLabel(null, false, false);
        HeaderRenderer.draw(canvas, paint, t, this);
        // Later drawing steps expect the clip to be exactly clipBounds.
        canvas.clipRect(this.clipBounds, Region.Op.REPLACE);
    }

    @Override
    public void onScaleBegun(ScaleGestureHelper helper) {
        // baseZoom keeps the zoom from the start of the pinch. autoZoom stays off once the user
        // zooms by hand.
        this.baseZoom = this.zoomPercent;
        this.autoZoom = false;
        this.longPressHandled = true;
        if (this._activity != null) {
            TextView dv = this._activity.getStatusText();
            dv.setText(this.zoomPercent + "%");
            if (dv.getVisibility() != View.VISIBLE) {
                dv.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Column counterpart of getRowAt, using columnPositions and getRowExtent.
     */
    public int getColumnAt(int x, IntRef lOffset) {
        int list = this.emuToPixels(x);
        int sum = 0;
        int i = 0;
        if (this.columnPositions == null) {
            while (sum < list) {
                sum += this.getRowExtent(i++);
            }

            if (i > 0) {
                --i;
            }
        } else {
            i = this.columnIndexAt(list);
            if (lOffset != null) {
                sum = this.getColumnOffset(i);
            }
        }

        if (lOffset != null) {
            lOffset._value = this.pixelsToEmu(list - sum);
        }

        return i;
    }

    protected void drawShapes(Canvas canvas, Paint paint, IntRect addr) {
        if (this._shapesManager != null) {
            this.applyPendingShapeChanges();
            int rowh = this.getRowHeight();
            int bwidth = this.getScrollMargin(addr.top);
            this.shapeClipRect.set(this.clipBounds);
            // Shapes are kept out of the header strips: the clip starts bwidth + 2 to the right
            // and rowh + 2 down.
            this.shapeClipRect.left = this.shapeClipRect.left + bwidth + 2;
            this.shapeClipRect.top = this.shapeClipRect.top + rowh + 2;
            // The pane clips use Region.Op.REPLACE. restoreToCount below brings back the clip
            // drawTable set up.
            int flags = canvas.save();
            canvas.clipRect(this.shapeClipRect, Region.Op.REPLACE);
            boolean c = this.sheetModel.hasFrozenPanes();
            int tx = 0;
            int ty = 0;
            int dx;
            if (c) {
                ty = this.sheetModel.getFrozenRowCount();
                tx = this.sheetModel.getFrozenColumnCount();
            }

            if (!c) {
                this._shapesManager.drawShapes(canvas, this, addr, bwidth + 1 - this._scrollX - this._fr_scrollX, rowh + 1 - this._scrollY - this._fr_scrollY);
            } else {
                // with frozen panes every pane is drawn on its own, clipped, with its own scroll offset
                dx = this.shapeClipRect.top;
                // dx and x are the bottom and right edges of the frozen band before _fr_scroll is
                // applied. They are measured from the shape clip's top-left corner, which already
                // leaves out the header strips.
                int x = this.shapeClipRect.left;
                if (ty > 0) {
                    dx += this.getRowOffset(ty);
                }

                if (tx > 0) {
                    x += this.getColumnOffset(tx);
                }

                // addr belongs to the caller and is narrowed per pane. Every branch below puts
                // back each field it changed, so drawTable's later steps see the original range.
                int tss = addr.right;
                int tsl = addr.left;
                int tse = addr.bottom;
                int tst = addr.top;
                // Each pane is drawn with its own clip and addr range. The top-left pane uses only
                // the _fr_scroll offsets, the top-right adds _scrollX, the bottom-left adds
                // _scrollY and the bottom-right adds both. Shapes in a frozen band therefore stay
                // put while the rest scrolls.
                if (ty > 0) {
                    if (tx > 0) {
                        this.shapeClipRect.right = x - this._fr_scrollX;
                        this.shapeClipRect.bottom = dx - this._fr_scrollY;
                        canvas.clipRect(this.shapeClipRect, Region.Op.REPLACE);
                        addr.right = 0;
                        addr.left = 0;
                        addr.bottom = tx;
                        addr.top = ty;
                        this._shapesManager.drawShapes(canvas, this, addr, bwidth + 1 - this._fr_scrollX, rowh + 1 - this._fr_scrollY);
                        this.shapeClipRect.left = x - this._fr_scrollX;
                        this.shapeClipRect.right = this.clipBounds.right;
                        canvas.clipRect(this.shapeClipRect, Region.Op.REPLACE);
                        addr.right = tss;
                        addr.bottom = tse;
                        this._shapesManager.drawShapes(canvas, this, addr, bwidth + 1 - this._scrollX - this._fr_scrollX, rowh + 1 - this._fr_scrollY);
                        this.shapeClipRect.left = this.clipBounds.left + bwidth + 2;
                        this.shapeClipRect.right = x - this._fr_scrollX;
                        this.shapeClipRect.top = dx - this._fr_scrollY;
                        this.shapeClipRect.bottom = this.clipBounds.bottom;
                        canvas.clipRect(this.shapeClipRect, Region.Op.REPLACE);
                        addr.right = 0;
                        addr.bottom = tx;
                        addr.top = tst;
                        addr.left = tsl;
                        this._shapesManager.drawShapes(canvas, this, addr, bwidth + 1 - this._fr_scrollX, rowh + 1 - this._scrollY - this._fr_scrollY);
                        this.shapeClipRect.left = x - this._fr_scrollX;
                        this.shapeClipRect.right = this.clipBounds.right;
                        canvas.clipRect(this.shapeClipRect, Region.Op.REPLACE);
                        addr.bottom = tse;
                        addr.right = tss;
                        this._shapesManager.drawShapes(canvas, this, addr, bwidth + 1 - this._scrollX - this._fr_scrollX, rowh + 1 - this._scrollY - this._fr_scrollY);
                    } else {
                        this.shapeClipRect.bottom = dx - this._fr_scrollY;
                        this.shapeClipRect.left = x;
                        this.shapeClipRect.right = this.clipBounds.right;
                        canvas.clipRect(this.shapeClipRect, Region.Op.REPLACE);
                        addr.left = 0;
                        addr.top = ty;
                        this._shapesManager.drawShapes(canvas, this, addr, bwidth + 1 - this._scrollX - this._fr_scrollX, rowh + 1 - this._fr_scrollY);
                        this.shapeClipRect.left = x;
                        this.shapeClipRect.top = dx - this._fr_scrollY;
                        this.shapeClipRect.bottom = this.clipBounds.bottom;
                        canvas.clipRect(this.shapeClipRect, Region.Op.REPLACE);
                        addr.left = tsl;
                        addr.top = tst;
                        this._shapesManager.drawShapes(canvas, this, addr, bwidth + 1 - this._scrollX - this._fr_scrollX, rowh + 1 - this._scrollY - this._fr_scrollY);
                    }
                } else if (tx > 0) {
                    this.shapeClipRect.right = x - this._fr_scrollX;
                    canvas.clipRect(this.shapeClipRect, Region.Op.REPLACE);
                    addr.right = 0;
                    addr.bottom = tx;
                    this._shapesManager.drawShapes(canvas, this, addr, bwidth + 1 - this._fr_scrollX, rowh + 1 - this._scrollY - this._fr_scrollY);
                    this.shapeClipRect.right = this.clipBounds.right;
                    this.shapeClipRect.left = x - this._fr_scrollX;
                    canvas.clipRect(this.shapeClipRect, Region.Op.REPLACE);
                    addr.right = tss;
                    addr.bottom = tse;
                    this._shapesManager.drawShapes(canvas, this, addr, bwidth + 1 - this._scrollX - this._fr_scrollX, rowh + 1 - this._scrollY - this._fr_scrollY);
                } else {
                    this._shapesManager.drawShapes(canvas, this, addr, bwidth + 1 - this._scrollX - this._fr_scrollX, rowh + 1 - this._scrollY - this._fr_scrollY);
                }
            }

            canvas.restoreToCount(flags);
        }
    }
}
