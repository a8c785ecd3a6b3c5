package com.fenlerel.office.excel.tableView;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.fenlerel.KeyCodeCompat;
import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.drawing.ShapeSelector;
import com.fenlerel.office.excel.ui.CellText;
import com.fenlerel.office.ui.ScaleGestureHelper;
import com.fenlerel.office.ui.ScrollView;
import java.text.DateFormat;
import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.w;

public class TableView extends ScrollView implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener,
                                                     ShapeSelector.ShapeSelectionListener, ShapeSelector.ShapeClickListener,
                                                     ScaleGestureHelper.ScaleListener, an.a {

    int contentWidth;
    /**
     * Added to _scrollX everywhere content is placed, and it is the only horizontal offset applied
     * to frozen columns, so it shifts frozen and scrolling panes alike.
     */
    public int _fr_scrollX = 0;
    public int _fr_scrollY = 0;
    protected SheetAccess sheetModel = new DefaultSheetAccess();
    protected ExcelViewer _activity;
    protected ColumnModel columnModel;
    protected RenderOptions cellPaintStyle;
    protected int prevCursorRow = 0;
    protected int prevCursorColumn = 0;
    protected int lastDrawnRow = 0;
    protected int lastDrawnCol = 0;
    protected boolean needsRedraw = false;
    protected SelectionResizer cache = new SelectionResizer(20);
    protected ShapeSelector _shapesManager = null;
    protected Rect clipBounds = new Rect();
    protected boolean dragActive = false;
    public boolean printMode = false;
    private boolean cellDragging = false;
    private int touchMode = 0;
    private int anchorRow;
    private int anchorCol;
    private int activeRow = -1;
    private int activeColumn = -1;
    private IntRect lastDrawnRegion;
    private Rect lastDrawnRect;
    private boolean autoZoom = true;
    private boolean isContextMenuPending = false;
    private Rect drawingRect = new Rect();
    private int headerMode = 4;
    private int downX = -1;
    private int downY = -1;
    private boolean needsRefresh = false;
    /**
     * The default listener does nothing, so onKeyPreIme can report status without a null check.
     */
    StatusListener statusListener = new StatusListener() {
        @Override
        public void onMessage(String selectedText, String selectedCell) {}

        @Override
        public void onBusyChanged(boolean busy) {}

        @Override
        public void onTitleChanged(String newTitle) {}
    };
    private SelectionManager cellEditor = null;
    public TableFilter cellEditor2 = null;


    public interface TextCallback {
        void onTextChanged(String selectedText);
    }


    public class Flags {
        public boolean first = false;
        public boolean colsChanged = false;
    }

    public interface StatusListener {

        void onMessage(String selectedText, String selectedCell);

        void onBusyChanged(boolean busy);

        void onTitleChanged(String newTitle);
    }

    public interface ViewCallback {
        DateFormat getDateFormat();

        void onTextChanged(String text);

        void onRowChanged(int rowNumber);

        void onColumnChanged(int column);

        void onColumnRemoved(int number);

        void onError(Throwable e);

        void onEditStarted();

        void onEditEnded();

        void onShapeChanged(org.apache.poi.hssf.usermodel.h shape);

        void onScrollChanged(int scrollX, int scrollY);
    }

    protected static class CellBounds {
        protected int left;
        protected int right;
        protected int top;
        protected int bottom;
        protected int columnWidth;
        protected int rowHeight;
    }

    /**
     * In this class the region's left..top hold the first and last visible row and right..bottom
     * the first and last visible column, as drawRows and this method use them.
     */
    protected void drawCellCursor(Canvas canvas, Paint paint, IntRect region) {
        if (cellEditor != null) {
            boolean freezeLines = sheetModel.hasFrozenPanes();
            int fr_topRow = 0;
            int fr_leftColumn = 0;
            if (freezeLines) {
                fr_topRow = this.sheetModel.getFrozenRows();
                fr_leftColumn = this.sheetModel.getFrozenColumns();
            }
            // Outside a frozen pane, a cursor row above the visible range is clamped to one row
            // before it. Offsets are then computed only for rows near the screen, and the clipped
            // edge lands just off screen.
            int _fr_ahActiveRow = this.activeRow;
            if ((!freezeLines || this.activeRow >= fr_topRow)) {
                if (this.activeRow < region.left - 1) {
                    _fr_ahActiveRow = region.left - 1;
                }
            }

            int _fr_ahActiveCol = this.activeColumn;
            if ((!freezeLines || this.activeColumn >= fr_leftColumn)) {
                if (this.activeColumn < region.right - 1) {
                    _fr_ahActiveCol = region.right - 1;
                }
            }

            // The far edge is likewise clamped to one past the last visible row or column.
            int _fr_ahLastRow = _fr_ahActiveRow > region.top + 1 ? region.top + 1 : _fr_ahActiveRow;
            int _fr_ahLastCol = _fr_ahActiveCol > region.bottom + 1 ? region.bottom + 1 : _fr_ahActiveCol;

            boolean _fr_ahIsInSelection = isInSelection(region);

            // Draw when the cursor is in the selection, or when it sits in a frozen column or
            // frozen row that is on screen.
            if (_fr_ahIsInSelection ||
                    (freezeLines) && (this.activeColumn < fr_leftColumn) && ((region.left <= this.activeRow && this.activeRow <= region.top) || (this.activeRow < fr_topRow)) ||
                    (this.activeRow < fr_topRow) && ((region.right <= this.activeColumn && this.activeColumn <= region.bottom) || (this.activeColumn < fr_leftColumn))) {
                int rowHeight = getRowHeight();
                int margin = getScrollMargin(region.top);
                int innerWidth = getColumnInnerWidth(this.activeRow);
                int extent = this.getRowExtent(this.activeColumn);

                int fr_x1 = 0;
                int fr_y1 = 0;
                int fr_x2 = 0;
                int fr_y2 = 0;

                if (freezeLines) {
                    if (this.activeColumn < fr_leftColumn) {
                        // Cells in frozen columns ignore _scrollX, so they stay put while the
                        // sheet scrolls horizontally.
                        fr_x1 = getColumnOffset(_fr_ahActiveCol) + margin + 2 - this._fr_scrollX;
                    } else {
                        fr_x1 = getColumnOffset(_fr_ahActiveCol) - this._scrollX - this._fr_scrollX + margin + 2;
                    }
                    // Left pixel edge of the scrolling column area. A cursor in scrolling columns
                    // is kept to the right of it so it never paints over the frozen pane.
                    int fr_x1Sub = getColumnOffset(fr_leftColumn) + margin + 2 - this._fr_scrollX;

                    if (this.activeColumn < fr_leftColumn) {
                        fr_x2 = getColumnOffset(_fr_ahLastCol) + margin + 2 - this._fr_scrollX;
                    } else {
                        fr_x2 = getColumnOffset(_fr_ahLastCol) - this._scrollX - this._fr_scrollX + margin + 2;
                        if (fr_x2 < fr_x1Sub && this.activeColumn < fr_leftColumn) {
                            extent = fr_x2 + extent - fr_x1Sub;
                            extent = extent < 0 ? 0 : extent;
                            fr_x2 = fr_x1Sub;
                        }
                    }
                    // If the whole cursor lies left of the scrolling area, a zero extent makes the
                    // test before drawing fail, so nothing is drawn.
                    if (this.activeColumn >= fr_leftColumn) {
                        if (fr_x1Sub > fr_x2 + extent) {
                            extent = 0;
                        }
                    }
                    if (this.activeColumn >= fr_leftColumn) {
                        if (fr_x1Sub > fr_x1) fr_x1 = fr_x1Sub;
                    }

                    // Top pixel edge of the scrolling row area. The row logic below mirrors the
                    // column logic above.
                    int fr_y1Sub = getRowOffset(fr_topRow) + rowHeight + 2 - this._fr_scrollY;
                    if (this.activeRow < fr_topRow) {
                        fr_y1 = getRowOffset(_fr_ahActiveRow) + rowHeight + 2 - this._fr_scrollY;
                    } else {
                        fr_y1 = getRowOffset(_fr_ahActiveRow) - this._scrollY + rowHeight + 2 - this._fr_scrollY;
                    }
                    if (this.activeRow < fr_topRow) {
                        fr_y2 = getRowOffset(_fr_ahLastRow) + rowHeight + 2 - this._fr_scrollY;
                    } else {
                        fr_y2 = getRowOffset(_fr_ahLastRow) - this._scrollY + rowHeight + 2 - this._fr_scrollY;
                        if (fr_y2 < fr_y1Sub && this.activeRow < fr_topRow) {
                            innerWidth = fr_y2 + innerWidth - fr_y1Sub;
                            innerWidth = innerWidth < 0 ? 0 : innerWidth;
                            fr_y2 = fr_y1Sub;
                        }

                    }
                    if (this.activeRow >= fr_topRow) {
                        if (fr_y1Sub > fr_y2 + innerWidth) {
                            innerWidth = 0;
                        }
                    }
                    if (this.activeRow >= fr_topRow) {
                        if (fr_y1Sub > fr_y1) fr_y1 = fr_y1Sub;
                    }

                } else {
                    fr_x1 = getColumnOffset(_fr_ahActiveCol) - this._scrollX - this._fr_scrollX + margin + 2;
                    fr_y1 = getRowOffset(_fr_ahActiveRow) - this._scrollY - this._fr_scrollY + rowHeight + 2;
                    fr_x2 = getColumnOffset(_fr_ahLastCol) - this._scrollX - this._fr_scrollX + margin + 2;
                    fr_y2 = getRowOffset(_fr_ahLastRow) - this._scrollY - this._fr_scrollY + rowHeight + 2;
                }

                // Draw only when the clamped rectangle is non-empty on both axes.
                if (fr_y1 < fr_y2 + innerWidth && fr_x1 < fr_x2 + extent) {
                    this.cellPaintStyle.applyCursorOuter(paint);
                    canvas.drawRect((fr_x1 - 1), (fr_y1 - 1), fr_x2 + extent + 1, fr_y2 + innerWidth + 1, paint);
                    this.cellPaintStyle.applyCursorInner(paint);
                    // The stroke width is restored afterwards, but any other paint settings made
                    // by applyCursorInner stay in effect.
                    float sw = paint.getStrokeWidth();
                    paint.setStrokeWidth(4);
                    canvas.drawRect((fr_x1 - 1), (fr_y1 - 1), fr_x2 + extent, fr_y2 + innerWidth, paint);
                    paint.setStrokeWidth(sw);
                }
            }
        }
    }

    protected void drawRows(Canvas canvas, Paint paint, IntRect region) {

        int rowHeight = getRowHeight();
        int margin = getScrollMargin(region.top);

        Rect r = new Rect();
        Rect clipping = new Rect();
        int width = getWidth();
        r.left = 1;
        r.right = margin + 1;
        boolean freezeLines = sheetModel.hasFrozenPanes();
        int fr_topRow = 0;
        int y2 = 0;
        if (freezeLines) {
            fr_topRow = sheetModel.getFrozenRows();
            // Frozen rows start below the header and ignore _scrollY, so they stay fixed under
            // vertical scrolling.
            y2 = getRowOffset(0) + rowHeight + 2 - this._fr_scrollY;
            for (int i = 0; i < fr_topRow; i++) {
                int rowExtent = getColumnExtent(i);
                // A row with zero extent is skipped and takes no space.
                if (rowExtent != 0) {
                    int nextY = rowExtent + y2;
                    // A row that ends above the top of the view is not drawn, but y still advances
                    // past it.
                    if (nextY < 0) {
                        y2 = nextY;
                    } else {
                        y2 = drawRow(i, canvas, paint, region, rowHeight, margin, y2, r, clipping, width, 0);
                    }
                }
            }
        }

        int rowNumber = region.left;
        // Scrolling rows start after the frozen band even when the region starts inside it.
        if (rowNumber < fr_topRow) rowNumber = fr_topRow;
        int y = getRowOffset(rowNumber) - this._scrollY - this._fr_scrollY + rowHeight + 2;

        while (rowNumber <= region.top) {
            // The last argument is where the frozen band ends, or 0 when nothing is frozen.
            y = drawRow(rowNumber, canvas, paint, region, rowHeight, margin, y, r, clipping, width, y2);
            rowNumber++;
        }
        // Resets the clip to the full draw area so a clip narrowed while drawing rows does not
        // limit later steps.
        canvas.clipRect(clipBounds, Region.Op.REPLACE);
    }

    protected void drawColumns(Canvas canvas, Paint paint, IntRect region) {
        int rowHeight = getRowHeight();
        int margin = getScrollMargin(region.top);
        int width = getWidth();

        Rect r = new Rect();
        Rect r2 = new Rect();

        boolean freezeLines = sheetModel.hasFrozenPanes();
        int max = 0;
        int fr_leftColumn = 0;
        int y2 = 0;
        boolean isAutofilterRow = false;
        w autoFilterDropDownRows = sheetModel.getAutoFilter();
        // Stays -1 without an autofilter, so no row is flagged.
        int fr_autoFilterRow = -1;
        if (autoFilterDropDownRows != null) {
            fr_autoFilterRow = autoFilterDropDownRows.aXz();
        }
        if (freezeLines) {
            max = sheetModel.getFrozenRows();
            // Unlike its name suggests, this holds a pixel x position (the left edge of the
            // scrolling columns), not a column index.
            fr_leftColumn = getColumnOffset(sheetModel.getFrozenColumns()) - this._fr_scrollX + margin + 2;
            y2 = getRowOffset(0) + rowHeight + 2 - this._fr_scrollY;
            for (int i = 0; i < max; i++) {
                if (autoFilterDropDownRows != null) {
                    isAutofilterRow = (i == fr_autoFilterRow);
                }
                int colExtent = getColumnExtent(i);
                if (colExtent != 0) {
                    int x1 = colExtent + y2;
                    if (x1 < 0) {
                        y2 = x1;
                    } else {
                        y2 = drawRowCells(i, canvas, paint, region, width, rowHeight, margin, r, r2, y2, 0, fr_leftColumn,
                                isAutofilterRow);
                    }
                }

            }
        }
        int x2 = region.left;
        if (x2 < max) x2 = max;

        // If the first visible cell has a bic() object, drawing starts at the row that object
        // reports. x1 is computed after this so its offset matches that row.
        org.apache.poi.hssf.usermodel.f lastWb = sheetModel.getCell(x2, region.right);
        if (lastWb != null && lastWb.bic() != null)
            x2 = lastWb.bic().aXz();


        int x1 = getRowOffset(x2) - this._scrollY - this._fr_scrollY + rowHeight + 2;


        while (x2 <= region.top) {
            if (autoFilterDropDownRows != null) {
                isAutofilterRow = (x2 == fr_autoFilterRow);
            }
            x1 = drawRowCells(x2, canvas, paint, region, width, rowHeight, margin, r, r2, x1, y2, fr_leftColumn,
                    isAutofilterRow);
            x2++;
        }
        canvas.clipRect(clipBounds, Region.Op.REPLACE);
    }

    protected void drawPageBreaks(Canvas canvas, Paint paint, IntRect region) {
        if (_activity != null) {
            PageBreakCache pbc = _activity.pageBreaks;
            if (pbc == null) return;
            try {
                paint.setFlags(0);
                paint.setShader(null);
                paint.setStrokeWidth(2);
                paint.setStyle(Paint.Style.STROKE);

                float[] intervals = {6, 2};

                // The dash phase follows the scroll offset so the dashes move with the content.
                // The frozen segments (pe1, pe3) use only the _fr_ offset, and the scrolling
                // segments add _scrollY or _scrollX.
                DashPathEffect pe1 = new DashPathEffect(intervals, _fr_scrollY);
                DashPathEffect pe2 = new DashPathEffect(intervals, _fr_scrollY + _scrollY);
                DashPathEffect pe3 = new DashPathEffect(intervals, _fr_scrollX);
                DashPathEffect pe4 = new DashPathEffect(intervals, _fr_scrollX + _scrollX);


                int width = getWidth();
                int height = getHeight();
                int fr_x1 = getScrollMargin(region.top) + 2;
                int fr_y1 = getRowHeight() + 2;
                int fr_leftColumn = getColumnOffset(sheetModel.getFrozenColumns());
                int fr_x2 = fr_leftColumn - _fr_scrollX + fr_x1 - 1;
                int fr_topRow = getRowOffset(sheetModel.getFrozenRows());
                int fr_y2 = fr_topRow - _fr_scrollY + fr_y1 - 1;
                float charWidth = getDefaultCharWidth();
                // Walks the breaks backwards from the one at the far edge of the region until the
                // break index falls before its first column. Each break becomes a vertical line.
                int hpb = pbc.findRowAt(region.bottom + 1);
                int page = pbc.getRowIndex(hpb);
                while (page >= region.right) {
                    int breakWidth = ColumnModel.widthToPixels(pbc.getRowOffset(hpb), charWidth);
                    int colPort = getColumnOffset(page) + breakWidth;
                    int x1;
                    int x1a;
                    int x1b;
                    // A break inside the frozen columns ignores _scrollX and is limited to the
                    // frozen band. Other breaks run from the frozen edge to the view width.
                    if (colPort < fr_leftColumn) {
                        x1 = colPort - _fr_scrollX + fr_x1 - 1;
                        x1a = fr_x1;
                        x1b = fr_x2;
                    } else {
                        x1 = colPort - _fr_scrollX + fr_x1 - 1 - _scrollX;
                        x1a = fr_x2;
                        x1b = width;
                    }
                    if (x1a < x1 && x1 < x1b) {
                        // The frozen part of the line is drawn only while the frozen rows are not
                        // scrolled out of view.
                        if (this._fr_scrollY < fr_topRow) {
                            // Each line is drawn solid in white (-1) first, then dashed on top, so
                            // the gaps in the dash show white instead of the cells.
                            paint.setColor(-1);
                            paint.setPathEffect(null);
                            canvas.drawLine(x1, fr_y1, x1, fr_y2, paint);
                            paint.setColor(-13395457);
                            paint.setPathEffect(pe1);
                            canvas.drawLine(x1, fr_y1, x1, fr_y2, paint);
                        }
                        paint.setColor(-1);
                        paint.setPathEffect(null);
                        canvas.drawLine(x1, fr_y2, x1, height, paint);
                        paint.setColor(-13395457);
                        paint.setPathEffect(pe2);
                        canvas.drawLine(x1, fr_y2, x1, height, paint);
                    }
                    hpb--;
                    page = pbc.getRowIndex(hpb);
                }
                // Same walk for the other axis. These breaks become horizontal lines.
                int vpb = pbc.findColumnAt(region.top + 1);
                page = pbc.getColumnIndex(vpb);
                while (page >= region.left) {
                    int rowPort = columnModel.heightToPixels(pbc.getColumnOffset(vpb));
                    int y1;
                    int y1a;
                    int y1b;
                    rowPort = getRowOffset(page) + rowPort;
                    if (rowPort < fr_topRow) {
                        y1 = rowPort - _fr_scrollY + fr_y1 - 1;
                        y1a = fr_y1;
                        y1b = fr_y2;
                    } else {
                        y1 = rowPort - _fr_scrollY + fr_y1 - 1 - _scrollY;
                        y1a = fr_y2;
                        y1b = height;
                    }
                    if (y1a < y1 && y1 < y1b) {
                        if (this._fr_scrollX < fr_leftColumn) {
                            paint.setColor(-1);
                            paint.setPathEffect(null);
                            canvas.drawLine(fr_x1, y1, fr_x2, y1, paint);
                            paint.setColor(-13395457);
                            paint.setPathEffect(pe3);
                            canvas.drawLine(fr_x1, y1, fr_x2, y1, paint);
                        }
                        paint.setColor(-1);
                        paint.setPathEffect(null);
                        canvas.drawLine(fr_x2, y1, width, y1, paint);
                        paint.setColor(-13395457);
                        paint.setPathEffect(pe4);
                        canvas.drawLine(fr_x2, y1, width, y1, paint);
                    }
                    vpb--;
                    page = pbc.getColumnIndex(vpb);
                }
            } catch (Throwable th) {

            }
            // Runs whether or not drawing threw, so later users of this paint start from defaults.
            paint.reset();
        }
    }

    /**
     * From onDraw, the rectangle is in content coordinates, with scroll already added.
     */
    protected int getTopRow(Rect clipBounds) {
        return getRowIndexAt(clipBounds.top);
    }

    protected int getBottomRow(Rect clipBounds) {
        return getRowIndexAt(clipBounds.bottom);
    }

    protected int getLeftColumn(Rect clipBounds) {
        return getColumnIndexAt(clipBounds.left);
    }


    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // While the cell text editor is visible, the input method is connected to it instead of to
        // the table.
        if (_activity == null)
            return super.onCreateInputConnection(outAttrs);
        CellText cellText = _activity.getCellText();
        if (cellText == null)
            return super.onCreateInputConnection(outAttrs);
        else if (cellText.getVisibility() != TableView.VISIBLE)
            return super.onCreateInputConnection(outAttrs);
        else
            return cellText.onCreateInputConnection(outAttrs);
    }


    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (_activity == null) return false;
        _activity.scheduleDelayedTask();
        return true;
    }


    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent arg0) {
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The clip is built in content coordinates so rows and columns can be looked up by
        // position, then moved back to view coordinates before drawing.
        int _fr_scrollX_Total = this._scrollX + this._fr_scrollX;
        int _fr_scrollY_Total = this._scrollY + this._fr_scrollY;
        Rect clipRect = new Rect(_fr_scrollX_Total, _fr_scrollY_Total,
                getWidth() + _fr_scrollX_Total,
                getHeight() + _fr_scrollY_Total);
        Rect lastDrawnRect2 = new Rect();
        if (canvas.getClipBounds(lastDrawnRect2)) {
            lastDrawnRect2.offset(_fr_scrollX_Total, _fr_scrollY_Total);
            // Nothing of the sheet is inside the canvas clip, so the frame is skipped.
            if (!clipRect.intersect(lastDrawnRect2))
                return;
        }

        int top = getTopRow(clipRect);
        int bottom = getBottomRow(clipRect);

        int left = getLeftColumn(clipRect);
        int right = getColumnAt(clipRect);

        IntRect region = new IntRect(top, bottom, left, right);
        prepareRegion(region);


        Paint paint = new Paint();
        cellPaintStyle.applyBackground(paint);
        clipRect.offset(-_fr_scrollX_Total, -_fr_scrollY_Total);

        clipBounds.set(clipRect);
        canvas.clipRect(clipRect);

        if (sheetModel != null)
            sheetModel.onBeforeDraw();


        canvas.drawRect(clipRect, paint);
        int oldActiveRow = prevCursorRow;
        int oldActiveColumn = prevCursorColumn;

        // Sentinels. The drawing steps are expected to record the cursor cell here. If neither
        // value becomes non-negative, the inline text update below is skipped.
        prevCursorRow = -10000;
        prevCursorColumn = -10000;
        lastDrawnRow = -1;
        lastDrawnCol = -1;
        needsRedraw = false;

        // Order matters. Later steps paint over earlier ones, so cells cover the grid, and
        // headers, shapes and freeze lines cover cells.
        drawGridLines(canvas, paint, region);
        drawRows(canvas, paint, region);
        drawColumns(canvas, paint, region);
        drawSelection(canvas, paint, region);
        drawCellCursor(canvas, paint, region);
        drawCells(canvas, paint, region);
        drawHeaders(canvas, paint, region);
        this.drawShapes(canvas, paint, region);
        drawFreezeLines(canvas, paint, region);
        drawFrozenLines(canvas, paint, region);


        if (printMode) {
            drawPageBreaks(canvas, paint, region);
        }

        lastDrawnRegion = region;
        lastDrawnRect = clipRect;

        // The inline text is refreshed only when this frame drew the cursor at a cell other than
        // the one drawn last time.
        if (prevCursorRow >= 0 && prevCursorColumn >= 0 && (oldActiveRow != prevCursorRow || oldActiveColumn != prevCursorColumn)) {
            if (this._activity != null) {
                this._activity.updateInlineText();
            }
        }


        // One-shot requests, cleared here so each one fires only once, after the next complete
        // frame.
        if (cellDragging) {
            cellDragging = false;
            _activity.scheduleZoomPopupUpdate();
        }
        if (needsRefresh) {
            needsRefresh = false;
            _activity.showPrevPageLater();
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (event != null) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {

                // Shortcuts run while Ctrl is held, or while isActivityBusy() is true. Keys not
                // listed leave handled false.
                if (event != null && (VersionCompatibilityUtils.getInstance().isCtrlPressed(event) || isActivityBusy())) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_A:
                            setDragMode(false);
                            selectAll();
                            handled = true;
                            break;
                        case KeyEvent.KEYCODE_C:
                            setDragMode(false);
                            if (_activity != null) {
                                this._activity.copy();
                            }
                            handled = true;
                            break;
                        case KeyEvent.KEYCODE_V:
                            setDragMode(false);
                            if (_activity != null) {
                                this._activity.paste();
                            }
                            handled = true;
                            break;
                        case KeyEvent.KEYCODE_X:
                            setDragMode(false);
                            if (_activity != null) {
                                this._activity.cut();
                            }
                            handled = true;
                            break;
                        default:
                            handled = false;
                            break;
                    }
                }

                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                        // Moves by the repeat count plus one, so held keys speed up. An event with
                        // repeat count 2 moves three cells.
                        handled = updateSelection(0, -event.getRepeatCount() - 1, event.isShiftPressed(), true);
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        handled = updateSelection(0, event.getRepeatCount() + 1, event.isShiftPressed(), true);
                        break;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        handled = updateSelection(-event.getRepeatCount() - 1, 0, event.isShiftPressed(), true);
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        handled = updateSelection(event.getRepeatCount() + 1, 0, event.isShiftPressed(), true);
                        break;
                    case KeyEvent.KEYCODE_PAGE_UP:
                        this.scrollPageUp();
                        handled = true;
                        break;
                    case KeyEvent.KEYCODE_PAGE_DOWN:
                        this.scrollPageDown();
                        handled = true;
                        break;
                    case KeyEvent.KEYCODE_FORWARD_DEL:
                        // KEYCODE_FORWARD_DEL exists only from API 11. Without an activity the key
                        // stays unhandled.
                        if (VersionCompatibilityUtils.getSdkInt() >= 11)
                            if (_activity != null) {
                                _activity.clearAll();
                                handled = true;
                            }
                        break;
                    default:
                        break;
                }

                // Fallback key codes from KeyCodeCompat are checked only when no earlier case
                // handled the key.
                if (!handled) {
                    if (keyCode == KeyCodeCompat.KEYCODE_ZOOM) {
                        if (event.isShiftPressed()) {
                            zoomOut();
                        } else {
                            zoomIn();
                        }

                        handled = true;
                    } else if (keyCode == KeyCodeCompat.KEYCODE_PAGE_UP) {
                        scrollPageUp();
                        handled = true;
                    } else if (keyCode == KeyCodeCompat.KEYCODE_PAGE_DOWN) {
                        scrollPageDown();
                        handled = true;
                    }
                }
                if (!handled) {
                    // Unhandled keys go through the normal key-down handling before the input
                    // method sees them.
                    handled = super.onKeyDown(keyCode, event);
                }

                // The status is refreshed after every key down, but only while no cell editor is
                // active.
                if (cellEditor == null && cellEditor2 == null) {
                    statusListener.onMessage(getSelectedText(true), getSelectionAddress());
                }
            }
        }
        return handled;
    }

    @Override
    public void onLongPress(MotionEvent e) {

        // Long press does nothing while autoZoom is false.
        if (autoZoom) {
            isContextMenuPending = true;

            // Any drag in progress ends before the long press is interpreted.
            cache.endDrag(0, 0, this, false);
            dragActive = false;

            try {
                this.getDrawingRect(drawingRect);

                if (_shapesManager != null) {
                    updateTouchPosition(e);

                    int rowWidth = getRowHeight();

                    int x = (contentWidth + 1) - _scrollX - _fr_scrollX;
                    int y = rowWidth + 1 - _scrollY - _fr_scrollY;
                    // Cancel the scroll offset on the axes that the header mode keeps fixed
                    if (this.headerMode == 3) {
                        x += _scrollX;
                    } else if (this.headerMode == 2) {
                        y += _scrollY;
                    } else if (this.headerMode == 1) {
                        x += _scrollX;
                        y += _scrollY;
                    }

                    // Shapes get the first chance. If the shape manager takes the touch, no cell
                    // is selected.
                    if (_shapesManager.handleTouchDown(this, drawingRect, e, x, y)) {
                        return;
                    }
                }

                if (_activity == null || cache == null) return;

                // downX and downY come from the earlier touch-down, relative to the visible
                // drawing rectangle.
                if (cellEditor == null && cellEditor2 == null && cache.isInHandle(drawingRect.left + downX, drawingRect.top + downY)) {
                    _activity.showPrevPageLater();
                } else {
                    // Only touch modes 0 and 4 start a cell selection, and the mode becomes 3 even
                    // if the full drag does not begin.
                    if ((touchMode == 0 || touchMode == 4)) {
                        touchMode = 3;
                        isContextMenuPending = false;
                        int col = columnAtX(downX - getPendingCol());
                        int row = rowAtY(downY - getPendingRow());

                        selectCell(row, col);

                        // Read after selectCell so the anchor is the newly selected cell.
                        Selection current = getCurrentSelection();

                        if (cache.beginFullDrag(this)) {
                            dragActive = true;
                            touchMode = 3;
                            // The anchor is set only when the full drag actually starts.
                            anchorRow = current.top;
                            anchorCol = current.left;
                        }

                        postInvalidate();
                    }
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
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Runs before the frozen-scroll and visibility updates, so they work with metrics for the
        // new size.
        resetMetrics();
        updateFrozenScroll();
        ensureSelectionVisible(h, w);
        invalidate();
        refreshLayout();
    }


}
