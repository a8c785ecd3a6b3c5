package com.fenlerel.office.excel.tableView;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import com.fenlerel.KeyCodes;
import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.office.excel.ExcelConfig;
import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.shapes.ShapeController;
import com.fenlerel.office.ui.BaseSheetView;
import com.fenlerel.office.ui.ListenerHolder;
import org.apache.poi.hssf.usermodel.at;

public class TableView extends BaseSheetView implements GestureDetector.OnDoubleTapListener,
                                                        GestureDetector.OnGestureListener,
                                                        ShapeController.ShapeSelectionListener,
                                                        ShapeController.ShapeChangeListener,
                                                        ListenerHolder.Listener,
                                                        at.a
{
    /**
     * Pixel offsets subtracted from every frozen-pane, grid and heading coordinate when drawing.
     * Both start at 0, which leaves drawing unshifted.
     */
    public int _fr_scrollX = 0;
    public int _fr_scrollY = 0;

    protected TableViewHost sheetModel = new EmptyTableSheet();

    int firstColumnX;
    private int headingColumnX = 0;
    private int headingRowY = 0;

    /**
     * Starts at 4 (neither), the value every reset path in updateTouchMode returns to.
     */
    private int headingMode = 4;

    private Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DashPathEffect dashEffect = null;
    private int arrowSize = 5;

    // Records whether a touch-down falls on the frozen rows (2), the frozen columns (3), both (1) or neither (4).
    private void updateTouchMode(MotionEvent event) {
        if(event == null)
            return;
        try {
            // Masking with 0xff keeps only the action code, and 0 is ACTION_DOWN. Moves and ups
            // therefore keep the mode chosen at touch-down.
            if((event.getAction() & 0xff) != 0)
                return;
            boolean flag = sheetModel.isSheetProtected();
            // An unprotected sheet never has frozen bands to hit, so the mode stays 4 wherever the
            // touch lands.
            if(!flag) {
                headingMode = 4;
                return;
            }
            float y = event.getY();
            float x = event.getX();
            int headingHeight = getHeadingRowHeightInPixels();
            int firstX = firstColumnX;
            headingMode = 4;
            int frozenCols = 0;
            int frozenRows = 0;
            if(flag) {
                // The model's scroll values serve as the frozen row and column counts. A count of
                // 0 skips that band's test.
                frozenRows = sheetModel.getScrollY();
                frozenCols = sheetModel.getScrollX();
            }
            if(flag) {
                headingHeight++;
                if(frozenRows > 0) {
                    if(y < getRowTop(frozenRows) + (firstX + 1))
                        headingMode = 2;
                }
                // Rows are tested first so that a point inside both bands turns 2 into 1 instead
                // of being overwritten with 3.
                if(frozenCols > 0) {
                    if(x < getColumnLeft(frozenCols) + headingHeight)
                        if(2 == headingMode)
                            headingMode = 1;
                        else
                            headingMode = 3;
                }
            }
        }
        catch(Throwable throwable) {
            // Any failure while measuring falls back to 4, so a stale band from an earlier touch
            // is never kept.
            headingMode = 4;
        }
    }

    public interface StatusListener {
        void onEditModeChanged(boolean flag);

        void onSelectionChanged(String s, String s1);

        void onNameChanged(String name);
    }

    /**
     * No-op default so the listener can be called without null checks until a real one is set.
     */
    StatusListener listener = new StatusListener()
    {
        public void onEditModeChanged(boolean flag)
        {
        }

        public void onSelectionChanged(String s, String s1)
        {
        }

        public void onNameChanged(String name)
        {
        }
    }
    ;
    private SelectionStore cellEditor = null;
    public AutoFillController auxSelection = null;

    /**
     * -2 marks no drag in progress. drawSplitLines draws a split only for values of 0 or more.
     */
    private int dragStartCol = -2;
    private int dragEndCol = -2;

    boolean autoScroll = true;
    protected CellPainter cellRenderer;
    protected Selection _selection;
    protected ExcelViewer _excelViewer;

    protected Rect clipBounds2 = new Rect();

    public interface TextListener {
        public void onNameSelected(String name);
    }

    private void endEditing() {
        this.listener.onEditModeChanged(false);
    }

    private boolean hasActiveEditor() {
        // With no viewer attached, no shortcut modifier is treated as active.
        return _excelViewer == null ? false : _excelViewer.isShortcutModifierActive();
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        boolean flag = false;

        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Clipboard and select-all shortcuts apply only while shortcuts are enabled and no
            // cell is being edited. Either Ctrl or the viewer's shortcut modifier qualifies. Each
            // one leaves selection mode before acting.
            if (!ExcelConfig.shortcutsDisabled && (_excelViewer == null || !_excelViewer.isCellEditing) && event != null
                && (VersionCompatibilityUtils.getInstance().isCtrlPressed(event) || hasActiveEditor())) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_V:
                        setSelectionMode(false);
                        if (_excelViewer != null)
                            _excelViewer.paste();
                        flag = true;
                        break;

                    case KeyEvent.KEYCODE_A:
                        setSelectionMode(false);
                        selectAll();
                        flag = true;
                        break;

                    case KeyEvent.KEYCODE_X:
                        setSelectionMode(false);
                        if (_excelViewer != null)
                            _excelViewer.cut();
                        flag = true;
                        break;

                    case KeyEvent.KEYCODE_C:
                        setSelectionMode(false);
                        if (_excelViewer != null)
                            _excelViewer.copy();
                        flag = true;
                        break;

                    default:
                        break;
                }
            }

            // Arrow keys clear this so the selection-changed notification below is not sent for
            // them. Every other key down still sends it.
            boolean useCodec = true;

            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // The repeat count makes a held key move further. A repeat count of 2 moves 3
                    // cells. Shift extends the selection instead of moving it.
                    flag = moveSelectionBy(0 - event.getRepeatCount() - 1, 0, event.isShiftPressed(), true);
                    useCodec = false;
                    break;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    flag = moveSelectionBy(0 + event.getRepeatCount() + 1, 0, event.isShiftPressed(), true);
                    useCodec = false;
                    break;

                case KeyEvent.KEYCODE_DPAD_UP:
                    flag = moveSelectionBy(0, 0 - event.getRepeatCount() - 1, event.isShiftPressed(), true);
                    useCodec = false;
                    break;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    flag = moveSelectionBy(0, 0 + event.getRepeatCount() + 1, event.isShiftPressed(), true);
                    useCodec = false;
                    break;

                case KeyEvent.KEYCODE_FORWARD_DEL:
                    // Delete clears cells only on SDK 11 or later, with shortcuts enabled and no
                    // cell being edited. Otherwise it falls into default, leaves flag false and
                    // lets the fallbacks below try the key.
                    if (VersionCompatibilityUtils.getSdkVersion() >= 11
                        && !ExcelConfig.shortcutsDisabled
                        && _excelViewer != null
                        && !_excelViewer.isCellEditing) {
                        _excelViewer.clearAll();
                        flag = true;
                        break;
                    }
                    // no break
                default:
                    break;
                // Java matches cases by value, not position, so these still apply even though they
                // follow default.
                case KeyEvent.KEYCODE_PAGE_UP:
                    flag = true;
                    scrollPageUp();
                    break;
                case KeyEvent.KEYCODE_PAGE_DOWN:
                    scrollPageDown();
                    flag = true;
                    break;
            }

            if (! flag) {
                // These KeyCodes constants are checked only when the switch left the key
                // unhandled. Zoom with Shift zooms out, and without Shift zooms in.
                if (keyCode == KeyCodes.KEYCODE_ZOOM) {
                    if (event.isShiftPressed())
                        zoomOut();
                    else
                        zoomIn();
                    flag = true;
                } else if (keyCode == KeyCodes.KEYCODE_PAGE_UP) {
                    flag = true;
                    scrollPageUp();
                } else if (keyCode == KeyCodes.KEYCODE_PAGE_DOWN) {
                    scrollPageDown();
                    flag = true;
                }
            }
            // fall back to the default handling when nothing above took the key
            if (! flag) {
                flag = super.onKeyDown(keyCode, event);
            }

            // The notification is sent only when neither a selection store nor an auto-fill
            // controller is active.
            if (useCodec && cellEditor == null && auxSelection == null) {
                this.listener.onSelectionChanged(this.getSelectedCellText(true), this.getCurrentCellPosition());
            }
        }
        // Non-down events skip all handling and return false, so key-ups are never consumed here.
        return flag;
    }

    /** Cache last frozen location in pixels */
    private int lastFrozenX;
    private int lastFrozenY;

    protected void drawFrozenPaneLines(Canvas canvas, Paint paint, CellBounds bounds) {
        boolean sheetProtected = this.sheetModel.isSheetProtected();
        // The cached frozen positions reset to 0 whenever the sheet is unprotected.
        if (! sheetProtected) {
            lastFrozenX = 0;
            lastFrozenY = 0;
            return;
        }
        int column_heading_h = this.getHeadingRowHeightInPixels();
        int headingWidth = computeHeadingWidth(bounds.topEdge);
        int width = this.getWidth();
        int height = this.getHeight();
        // The +2 clears the heading border, and the line is drawn one pixel above the boundary.
        // For example, a 20px heading, a frozen row top of 60 and _fr_scrollY 0 give frozen_y 82
        // and a line at y 81.
        int frozen_y = this.getRowTop(this.sheetModel.getScrollY()) + column_heading_h + 2 - _fr_scrollY;
        int frozen_x = this.getColumnLeft(this.sheetModel.getScrollX()) + headingWidth + 2 - _fr_scrollX;

        this.cellRenderer.setShadowPaint(paint);
        canvas.drawLine(headingWidth + 2, frozen_y - 1, width, frozen_y - 1, paint);
        canvas.drawLine(frozen_x - 1, column_heading_h + 2, frozen_x - 1, height, paint);
        this.lastFrozenX = frozen_x;
        this.lastFrozenY = frozen_y;
    }

    protected void drawSplitLines(Canvas canvas, CellBounds bounds) {
        if (this.dragEndCol >= 0) {
            int width = this.getWidth();
            int height = this.headingRowY;
            // Each split is drawn as a solid white line with a dashed black line over it, so the
            // dashes stay visible on any background. -1 is opaque white and -16777216 is opaque
            // black.
            this.gridPaint.setPathEffect(null);
            this.gridPaint.setColor(-1);
            canvas.drawLine(0.0F, height - 1, width, height - 1, this.gridPaint);
            this.gridPaint.setColor(-16777216);
            this.gridPaint.setPathEffect(this.dashEffect);
            canvas.drawLine(0.0F, height - 1, width, height - 1, this.gridPaint);

            // Two arrows sit at the middle, one pointing away on each side of the line. With
            // arrowSize 5, the upper shaft runs from height-7 to height-17 and its head's barbs
            // end at height-12.
            int middle = width / 2;
            this.gridPaint.setPathEffect(null);
            canvas.drawLine(middle, height - 2 - this.arrowSize, middle, height - 2 - this.arrowSize * 3, this.gridPaint);
            canvas.drawLine(middle, height - 2 - this.arrowSize * 3, middle - this.arrowSize, height - 2 - this.arrowSize * 2, this.gridPaint);
            canvas.drawLine(middle, height - 2 - this.arrowSize * 3, middle + this.arrowSize, height - 2 - this.arrowSize * 2, this.gridPaint);
            canvas.drawLine(middle, this.arrowSize + height, middle, this.arrowSize * 3 + height, this.gridPaint);
            canvas.drawLine(middle, this.arrowSize * 3 + height, middle - this.arrowSize, this.arrowSize * 2 + height, this.gridPaint);
            canvas.drawLine(middle, this.arrowSize * 3 + height, this.arrowSize + middle, this.arrowSize * 2 + height, this.gridPaint);
        }
        if (this.dragStartCol >= 0) {
            int height = this.getHeight();
            int width = this.headingColumnX;
            this.gridPaint.setPathEffect(null);
            this.gridPaint.setColor(-1);
            canvas.drawLine(width - 1, 0.0F, width - 1, height, this.gridPaint);
            this.gridPaint.setColor(-16777216);
            this.gridPaint.setPathEffect(this.dashEffect);
            canvas.drawLine(width - 1, 0.0F, width - 1, height, this.gridPaint);

            int middle = height / 2;
            this.gridPaint.setPathEffect(null);
            canvas.drawLine(width - this.arrowSize - 2, middle, width - this.arrowSize * 3 - 2, middle, this.gridPaint);
            canvas.drawLine(width - this.arrowSize * 3 - 2, middle, width - this.arrowSize * 2 - 2, middle - this.arrowSize, this.gridPaint);
            canvas.drawLine(width - this.arrowSize * 3 - 2, middle, width - this.arrowSize * 2 - 2, this.arrowSize + middle, this.gridPaint);

            canvas.drawLine(this.arrowSize + width, middle, this.arrowSize * 3 + width, middle, this.gridPaint);
            canvas.drawLine(this.arrowSize * 3 + width, middle, this.arrowSize * 2 + width, middle - this.arrowSize, this.gridPaint);
            canvas.drawLine(this.arrowSize * 3 + width, middle, this.arrowSize * 2 + width, this.arrowSize + middle, this.gridPaint);
        }
    }

    protected void drawGridLines(Canvas canvas, Paint paint, CellBounds bounds) {
        if (this.sheetModel != null && !this.sheetModel.isEditing())
            return;
        int heading_h = this.getHeadingRowHeightInPixels();
        int headingWidth = computeHeadingWidth(bounds.topEdge);
        int width = this.getWidth();
        int height = this.getHeight();
        boolean isProtected = this.sheetModel.isSheetProtected();
        int firstFrozenRow = 0;
        int jCount = 0;
        if (isProtected) {
            firstFrozenRow = this.sheetModel.getScrollY();
            jCount = this.getRowTop(0) + heading_h + 2;
            // Hidden (zero-height) rows are skipped so no second line lands on the same pixel.
            // Lines scrolled above _fr_scrollY are not drawn.
            for (int i = 0; i < firstFrozenRow; ++i) {
                int rowHeight = this.getRowPixelHeight(i);
                if (rowHeight == 0)
                    continue;
                jCount += rowHeight;
                if (jCount < _fr_scrollY)
                    continue;
                this.cellRenderer.setErrorPaint(paint);
                canvas.drawLine(headingWidth + 2, jCount - 1 - _fr_scrollY, width, jCount - 1 - _fr_scrollY, paint);
            }
        }
        // In this view bounds.leftEdge holds the first visible row and topEdge the last. Scrolled
        // rows never start inside the frozen range.
        int firstRow = bounds.leftEdge;
        if (firstRow >= firstFrozenRow)
            firstFrozenRow = firstRow;
        int frozenRowsBottom = jCount - _fr_scrollY;
        jCount = this.getRowTop(firstFrozenRow) - this._scrollY - _fr_scrollY + heading_h + 2;
        for (int row = firstFrozenRow; row <= bounds.topEdge; ++row) {
            int rowHeight = this.getRowPixelHeight(row);
            if (rowHeight == 0)
                continue;
            jCount += rowHeight;
            this.cellRenderer.setErrorPaint(paint);
            // Scrolled-row lines that would fall inside the frozen band are suppressed so the
            // frozen rows keep their own lines.
            if (jCount < frozenRowsBottom)
                continue;
            canvas.drawLine(headingWidth + 2, jCount - 1, width, jCount - 1, paint);
        }
        int firstFrozenColumn = 0;
        jCount = 0;
        if (isProtected) {
            firstFrozenColumn = this.sheetModel.getScrollX();
            jCount = this.getColumnLeft(0) + headingWidth + 2;
            for (int col = 0; col < firstFrozenColumn; ++col) {
                jCount += this.getColumnPixelWidth(col);
                if (jCount < this._fr_scrollX)
                    continue;
                this.cellRenderer.setErrorPaint(paint);
                canvas.drawLine(jCount - 1 - this._fr_scrollX, heading_h + 2, jCount - 1 - this._fr_scrollX, height, paint);
            }
        }
        // bounds.rightEdge holds the first visible column and bottomEdge the last.
        int firstColumn = bounds.rightEdge;
        if (firstColumn >= firstFrozenColumn)
            firstFrozenColumn = firstColumn;
        int frozenColumnsRight = jCount - this._fr_scrollX;
        jCount = this.getColumnLeft(firstFrozenColumn) - this._scrollX - _fr_scrollX + headingWidth + 2;
        for (int col = firstFrozenColumn; col <= bounds.bottomEdge; ++col) {
            jCount += this.getColumnPixelWidth(col);
            this.cellRenderer.setErrorPaint(paint);
            if (jCount < frozenColumnsRight)
                continue;
            canvas.drawLine(jCount - 1, heading_h + 2, jCount - 1, height, paint);
        }
    }

    protected void drawHeadings(Canvas canvas, Paint paint, CellBounds bounds) {
        LabelDrawable label = new LabelDrawable(this.cellRenderer);
        int heading_h = this.getHeadingRowHeightInPixels();
        int headingWidth = computeHeadingWidth(bounds.topEdge);
        Rect bounds2 = new Rect();
        bounds2.left = 1;
        bounds2.right = headingWidth + 1;
        boolean isProtected = this.sheetModel.isSheetProtected();
        int firstFrozenRow = 0;
        int jCount = 0;
        boolean hideNextRow = false;
        if (isProtected) {
            firstFrozenRow = this.sheetModel.getScrollY();
            jCount = this.getRowTop(0) + heading_h + 2;
            for (int row = 0; row < firstFrozenRow; ++row) {
                int rowHeight = this.getRowPixelHeight(row);
                // After a zero-height row, a 2px marker is drawn and further zero-height rows are
                // skipped. A run of hidden rows therefore shows a single marker.
                if (hideNextRow && rowHeight == 0)
                    continue;
                hideNextRow = false;
                bounds2.top = jCount;
                bounds2.bottom = jCount + rowHeight;
                if (bounds2.bottom >= this._fr_scrollY) {
                    bounds2.top -= this._fr_scrollY;
                    bounds2.bottom -= this._fr_scrollY;
                    label.setLabel(this.getRowLabel(row), true, this.autoScroll && this._selection.containsRow(row));
                    label.draw(canvas, paint, bounds2, this);
                    if (rowHeight > 0) {
                        this.cellRenderer.setBorderPaint(paint);
                        canvas.drawRect(0.0F, bounds2.top - 1, headingWidth + 1, bounds2.bottom, paint);
                    } else {
                        hideNextRow = true;
                        this.cellRenderer.setBorderPaint(paint);
                        canvas.drawRect(0.0F, bounds2.top - 2, headingWidth + 1, bounds2.top, paint);
                    }
                }
                jCount += rowHeight;
            }
        }
        int firstRow = bounds.leftEdge;
        if (firstRow < firstFrozenRow)
            firstRow = firstFrozenRow;
        int frozenRowsBottom = jCount - this._fr_scrollY;
        int j = this.getRowTop(firstRow) - this._scrollY - this._fr_scrollY + heading_h + 2;
        // The first scrolled row may start under the frozen rows. Rows wholly beneath them are
        // skipped. The one straddling the boundary is clipped to start at frozenRowsBottom,
        // intersected with clipBounds2, and the clip is restored after its label is drawn.
        boolean clipRows = j < frozenRowsBottom;
        hideNextRow = false;
        for (int row = firstRow; row <= bounds.topEdge; ++row) {
            int rowHeight = this.getRowPixelHeight(row);
            if (hideNextRow && rowHeight == 0)
                continue;
            bounds2.top = j;
            bounds2.bottom = j + rowHeight;
            if (clipRows) {
                if (bounds2.bottom < frozenRowsBottom) {
                    j = bounds2.bottom;
                    hideNextRow = false;
                    continue;
                }
                if (j < frozenRowsBottom) {
                    bounds2.top = frozenRowsBottom;
                    canvas.clipRect(bounds2, Region.Op.REPLACE);
                    canvas.clipRect(this.clipBounds2);
                    j = frozenRowsBottom;
                } else
                    clipRows = false;
            }
            label.setLabel(this.getRowLabel(row), true, this.autoScroll && this._selection.containsRow(row));
            label.draw(canvas, paint, bounds2, this);
            if (clipRows) {
                canvas.clipRect(this.clipBounds2, Region.Op.REPLACE);
                clipRows = false;
            }
            if (rowHeight > 0) {
                this.cellRenderer.setBorderPaint(paint);
                canvas.drawRect(0.0F, j - 1, headingWidth + 1, j + rowHeight, paint);
                hideNextRow = false;
            } else {
                this.cellRenderer.setSelectionPaint(paint);
                canvas.drawRect(0.0F, j - 2, headingWidth + 1, j, paint);
                hideNextRow = true;
            }
            j = bounds2.bottom;
        }
        bounds2.top = 1;
        bounds2.bottom = heading_h + 1;
        int firstFrozenColumn = 0;
        jCount = 0;
        if (isProtected) {
            firstFrozenColumn = this.sheetModel.getScrollX();
            jCount = this.getColumnLeft(0) + headingWidth + 2;
            for (int col = 0; col < firstFrozenColumn; jCount += bounds2.right - bounds2.left, ++col) {
                int columnWidth = this.getColumnPixelWidth(col);
                bounds2.left = jCount;
                bounds2.right = jCount + columnWidth;
                if (bounds2.right < this._fr_scrollX)
                    continue;
                bounds2.left -= this._fr_scrollX;
                bounds2.right -= this._fr_scrollX;
                label.setLabel(this.getColumnName(col), false, this.autoScroll && this._selection.containsColumn(col));
                label.draw(canvas, paint, bounds2, this);
                if (columnWidth > 0) {
                    this.cellRenderer.setBorderPaint(paint);
                    canvas.drawRect(bounds2.left - 1, 0.0F, bounds2.right, heading_h + 1, paint);
                } else {
                    this.cellRenderer.setSelectionPaint(paint);
                    canvas.drawRect(bounds2.left - 2, 0.0F, bounds2.left, heading_h + 1, paint);
                }
            }
        }
        int firstColumn = bounds.rightEdge;
        if (firstColumn < firstFrozenColumn)
            firstColumn = firstFrozenColumn;
        int frozenColumnsRight = jCount - this._fr_scrollX;
        j = this.getColumnLeft(firstColumn) - this._scrollX - _fr_scrollX + headingWidth + 2;
        // Same clipping as for rows, except that a column ending exactly at the frozen edge is
        // also skipped.
        boolean clipColumns = j < frozenColumnsRight;
        for (int col = firstColumn; col <= bounds.bottomEdge; j += bounds2.right - bounds2.left, ++col) {
            int columnWidth = this.getColumnPixelWidth(col);
            bounds2.left = j;
            bounds2.right = j + columnWidth;
            if (clipColumns) {
                if (bounds2.right <= frozenColumnsRight)
                    continue;
                if (j < frozenColumnsRight) {
                    bounds2.left = frozenColumnsRight;
                    canvas.clipRect(bounds2, Region.Op.REPLACE);
                    canvas.clipRect(this.clipBounds2);
                    j = frozenColumnsRight;
                } else
                    clipColumns = false;
            }
            label.setLabel(this.getColumnName(col), false, this.autoScroll && this._selection.containsColumn(col));
            label.draw(canvas, paint, bounds2, this);
            if (clipColumns) {
                canvas.clipRect(this.clipBounds2, Region.Op.REPLACE);
                clipColumns = false;
            }
            if (columnWidth > 0) {
                this.cellRenderer.setBorderPaint(paint);
                canvas.drawRect(j - 1, 0.0F, j + columnWidth, heading_h + 1, paint);
            } else {
                this.cellRenderer.setSelectionPaint(paint);
                canvas.drawRect(j - 2, 0.0F, j, heading_h + 1, paint);
            }
        }
        // The selected row and column headings are highlighted only for the part outside the
        // frozen panes. For example, frozenRowsBottom 100, selRowTop 90 and height 30 give a 20px
        // highlight starting at 100.
        if (this.autoScroll) {
            this.cellRenderer.setHandlePaint(paint);
            int selLeft = this.getColumnLeft(this._selection.selCol);
            int selTop = this.getRowTop(this._selection.selRow);
            int selColLeft = selLeft - this._scrollX - _fr_scrollX + headingWidth + 2;
            int selRowTop = selTop - this._scrollY - _fr_scrollY + heading_h + 2;
            int selRowHeight = this.getRowHeightNoGap(this._selection.selRow);
            int selColWidth = this.getColumnWidthNoGap(this._selection.selCol);
            if (isProtected) {
                if (frozenRowsBottom > selRowTop) {
                    if (selRowTop + selRowHeight > frozenRowsBottom) {
                        selRowHeight -= frozenRowsBottom - selRowTop;
                        selRowTop = frozenRowsBottom;
                    } else
                        selRowHeight = 0;
                }
                if (frozenColumnsRight > selColLeft) {
                    if (selColLeft + selColWidth > frozenColumnsRight)
                        selColWidth -= frozenColumnsRight - selColLeft;
                    else {
                        selColWidth = 0;
                        // From here on frozenColumnsRight holds the left edge of the column
                        // highlight, not the frozen boundary.
                        frozenColumnsRight = selColLeft;
                    }
                } else
                    frozenColumnsRight = selColLeft;
            } else
                frozenColumnsRight = selColLeft;
            if (selRowHeight > 0)
                canvas.drawRect(0.0F, selRowTop - 1, headingWidth + 1, selRowHeight + selRowTop, paint);
            if (selColWidth > 0)
                canvas.drawRect(frozenColumnsRight - 1, 0.0F, frozenColumnsRight + selColWidth, heading_h + 1, paint);
        }
        this.cellRenderer.setBorderPaint(paint);
        // The top-left corner cell is drawn last with an empty label so it covers where the two
        // heading strips meet.
        canvas.drawRect(0.0F, 0.0F, headingWidth + 1, heading_h + 1, paint);
        bounds2.left = 1;
        bounds2.right = headingWidth + 1;
        bounds2.top = 1;
        bounds2.bottom = heading_h + 1;
        label.setLabel(null, false, false);
        label.draw(canvas, paint, bounds2, this);
        // The clip is left at clipBounds2 for whatever draws next.
        canvas.clipRect(this.clipBounds2, Region.Op.REPLACE);
    }

    protected static class RowMetrics {
        protected int firstCol;
        protected int colSpan;
        protected int rowHeight;
        protected int bottom;
        protected int colStart;
        protected int colEnd;
    }
    protected static class CellPosition {
        protected int _sheetIndex = 0;
        protected int _row = 0;
        protected int _col = 0;
        protected boolean active = false;
    }

}
