package com.fenlerel.office.excel.tableView;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.text.TextPaint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewParent;

import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.commands.Command;
import com.fenlerel.office.excel.drawing.CellShape;
import com.fenlerel.office.excel.drawing.ShapeSelector;
import com.fenlerel.office.ui.ScaleGestureHelper;
import com.fenlerel.office.ui.ScrollView;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.text.DateFormat;
import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.w;

public class TableView extends ScrollView implements GestureDetector.OnDoubleTapListener,
        GestureDetector.OnGestureListener, ShapeSelector.ShapeSelectionListener,
        ShapeSelector.ShapeClickListener, ScaleGestureHelper.ScaleListener, an.a
{

    public static interface TextCallback
    {
        void onTextChanged(String text);
    }
    
    private boolean cellDragging = false;

    public static interface StatusListener
    {
        public void onMessage(String title, String message);

        public void onTitleChanged(String title);

        public void onBusyChanged(boolean busy);
    }

    public static interface ViewCallback
    {
        /**
         * Called when text changes
         */
        void onTextChanged(String text);

        void onShapeChanged(org.apache.poi.hssf.usermodel.h chart);

        /**
         * Called when error occurs
         */
        void onError(Throwable e);

        void onScrollChanged(int scrollX, int scrollY);

        void onEditStarted();

        void onEditEnded();

        void onColumnRemoved(int nCol);

        void onRowChanged(int row);

        void onColumnChanged(int col);

        DateFormat getDateFormat();
    }

    private ViewCallback listener;

    /**
     * additional horizontal scroll for frozen panes
     */
    public int _fr_scrollX = 0;

    /**
     * additional vertical scroll for frozen panes
     */
    public int _fr_scrollY = 0;

    protected ExcelViewer _activity;

    protected SheetAccess sheetModel = new SheetAccessImpl();

    protected ColumnModel columnModel;

    int pendingRow = -1;

    float columnUnit = -1;

    int cachedMaxScrollX = -1;

    int cachedMaxScrollY = -1;

    /**
     * -2 means no column resize is pending. It is reset to -2 after each release.
     */
    private int freezeCol = -2;

    /**
     * Holds the row index for row resizing (touchMode 1); -2 means none is pending.
     */
    private int colResizeIndex = -2;

    private int columnHandleX = 0;

    private int freezeY = 0;

    int contentWidth;

    private int anchorLeft2 = -1;

    private int anchorTop = -1;

    private int headerWidth;

    private int anchorRow;

    private int anchorCol;

    /**
     * Size captured when a resize starts and committed on release. -1 when unset.
     */
    private int _originalSize = -1;

    // 0 idle, 1 row resize, 2 column resize, 3 selection drag, 4 pan
    private int touchMode = 0;

    /**
     * distance a touch has to move before it counts as a move
     */
    protected int baseSize = 12;

    private boolean autoZoom = true;

    private boolean isContextMenuPending = false;

    protected SelectionResizer cache = new SelectionResizer(20);

    protected Selection _selection;

    private boolean touchMoved = false;

    private long touchDownTime = 0;

    private int anchorLeft = 0;

    private int lastTapX = -1;

    private int lastTapWidth = -1;

    private Rect drawingRect = new Rect();

    protected RenderOptions cellPaintStyle;

    protected ShapeSelector _shapesManager = null;

    private int headerMode = 4;

    private static Rect scratchRect;

    private int downX = -1, downY = -1;

    private boolean longPressHandled = false;

    StatusListener statusListener = new StatusListener()
    {

        @Override
        public void onTitleChanged(String title)
        {
        }

        @Override
        public void onMessage(String title, String message)
        {
        }

        @Override
        public void onBusyChanged(boolean busy)
        {
        }
    };

    private CellEditor cellEditor = null;

    public SecondaryCellEditor cellEditor2 = null;

    protected an _workBook = null;

    protected ScaleGestureHelper textInputHandler = null;

    protected GestureDetector gestureDetector = null;

    protected boolean dragActive = false;

    /**
     * Measures column widths on a worker and always dismisses the dialog, even on failure. The
     * error is reported only after the dialog is gone.
     */
    protected class AutofitTask implements Runnable
    {
        ProgressDialog progressDialog;

        protected AutofitTask(ProgressDialog progressDialog)
        {
            this.progressDialog = progressDialog;
        }

        @Override
        public void run()
        {
            Throwable error = null;
            try
            {
                TextPaint p = new TextPaint();
                ColumnModel cm = TableView.this.columnModel;
                float maxW = 0;
                // Every column is measured, but only _selection.left is resized, to the largest
                // value found.
                for (int i = 0; i < sheetModel.getColumnCount(); i++)
                {
                    float w = measureColumnWidth(p, cm, i, _selection.left, true);
                    if (w > maxW)
                        maxW = w;
                }

                int rh = getRowInnerHeight(_selection.left);
                // Converted to 1/256 of the default character width, the same unit used when
                // resizing by touch.
                rh = (int) (rh * 256 / getDefaultCharWidth());

                // A zero measurement writes nothing, so an empty result never sets a zero width.
                if (maxW > 0)
                {
                    sheetModel.setColumnWidthValue(_selection.left, (int) maxW);
                    sheetModel.applyResize(false, _selection.left, rh);
                }
                // Cached layout is dropped before offsets are rebuilt, so the new offsets see the
                // new width.
                invalidateLayout();
                updateColumnOffsets();
                updateRowOffsets();
                postInvalidate();
            }
            catch (Throwable e)
            {
                error = e;
            }
            finally
            {
                progressDialog.dismiss();
            }

            if (error != null)
            {
                reportError(error);
            }
        }
    };

    public void loadFile(Context context, String fname) throws IOException
    {
        // The sheet edit nests inside the batch and both close in reverse order of opening, before
        // the redraw.
        sheetModel.beginBatch();
        beginSheetEdit();
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
        int row = getSelectionTop();
        int column = getSelectionLeft();
        sheetModel.loadContent(row, column, fname, dateFormat);
        endSheetEdit();
        sheetModel.endBatch();
        clearCacheAndRedraw();
    }

    public void setBorderStyle(short style)
    {
        try
        {
            org.apache.poi.hssf.usermodel.g s = _workBook.bmm();
            s.hr(false);
            s.hs(false);
            s.ho(false);
            s.hn(false);
            s.hp(false);
            s.hq(true);
            s.bs(style);
            applyFormatting(s, null);
        }
        catch (Throwable e)
        {
        }
    }

    public void selectAll()
    {
        _selection.selectAll();
        postInvalidate();
    }

    /**
     * Offsets are rebuilt for the new zoom before the scroll is clamped, so the clamp sees the new
     * extents.
     */
    public void setZoom(int percent)
    {
        applyZoom(percent);
        updateColumnOffsets();
        updateRowOffsets();
        clampScroll();
        invalidate();
    }

    @Override
    public void uM()
    {
        if (listener != null)
            listener.onEditStarted();
    }

    @Override
    public void uN()
    {
        if (listener != null)
            listener.onEditEnded();
    }

    public void finishEditing() throws IOException
    {
        sheetModel.flush();
    }

    @Override
    public DateFormat uO()
    {
        if (listener != null)
            return listener.getDateFormat();
        return null;
    }

    public int getActiveSheetIndex()
    {
        // Returns 0 when no workbook is loaded.
        return _workBook == null ? 0 : _workBook.f(sheetModel.getSheet());
    }

    public aj getCurrentSheet()
    {
        return sheetModel.getSheet();
    }

    public void clearColumn() throws IOException
    {
        sheetModel.beginBatch();
        beginSheetEdit();
        sheetModel.clearColumns(_selection.left);
        endSheetEdit();
        sheetModel.endBatch();

        updateRowOffsets();
        clearCacheAndRedraw();
    }

    public void copySelection() throws IOException
    {
        sheetModel.beginBatch();
        beginSheetEdit();
        sheetModel.copyRange(_selection);
        endSheetEdit();
        sheetModel.endBatch();

        updateColumnOffsets();
        clearCacheAndRedraw();
    }

    public void pasteSelection() throws IOException
    {
        sheetModel.beginBatch();
        beginSheetEdit();
        sheetModel.pasteRange(_selection);
        endSheetEdit();
        sheetModel.endBatch();

        updateRowOffsets();
        clearCacheAndRedraw();
    }

    public void commitEdit2()
    {
        if (cellEditor != null)
        {
            finishEdit();
            postInvalidate();
        }
    }

    public void moveSelectionDown()
    {
        try
        {
            if (_selection != null)
            {
                // Only a single-cell selection moves; a range is left as it is.
                if (!_selection.isSingleCell())
                    return;
                updateSelection(0, 1, false, false);
                statusListener.onMessage(getSelectedText(true), getSelectionAddress());
            }
        }
        catch (Throwable e)
        {

        }
    }

    public void deleteColumn() throws IOException
    {
        sheetModel.deleteColumns(_selection.left);
    }

    public void deleteRow() throws IOException
    {
        sheetModel.deleteRows(_selection.top);
    }

    public void clearCell() throws IOException
    {
        sheetModel.clearCellAt(_selection.top, _selection.left);
        invalidate();
    }

    // 0: no shape selected, 1: image, 2: other sheet object
    public int getShapeType()
    {
        int res = 0;
        try
        {
            if (_shapesManager != null)
            {
                CellShape cellShape = _shapesManager.getSelectedShape();
                if (cellShape != null && _activity != null)
                {
                    if (cellShape instanceof com.fenlerel.office.excel.drawing.ImageCell)
                    {
                        res = 1;
                    }
                    else if (cellShape instanceof com.fenlerel.office.excel.drawing.SheetObjectView)
                    {
                        res = 2;
                    }
                }
            }
        }
        catch (Throwable e)
        {
        }
        return res;
    }

    public void clearShapeSelection()
    {
        if (_shapesManager != null)
        {
            _shapesManager.clearSelection();

            postInvalidate();
        }
    }

    public void setActivity2(ExcelViewer activity)
    {
        this._activity = activity;
    }

    public aj getSheet2()
    {
        return sheetModel.getSheet();
    }

    /**
     * The height is measured once from the cell font and cached in pendingRow. -1 means not yet
     * measured.
     */
    protected int getRowHeight()
    {
        if (pendingRow == -1)
        {
            Paint p = new Paint();
            cellPaintStyle.applyPaint(p);
            Paint.FontMetricsInt fm = p.getFontMetricsInt();
            pendingRow = fm.bottom - fm.top;
        }
        return pendingRow;
    }

    /**
     * -1 forces each cached metric to be recomputed on next use, for example after a zoom or font
     * change.
     */
    public void resetMetrics()
    {
        columnUnit = -1;
        pendingRow = -1;

        cachedMaxScrollX = -1;
        cachedMaxScrollY = -1;
    }

    public class Flags
    {
        public boolean first = false;

        public boolean colsChanged = false;
    }

    protected static class CellBounds
    {
        protected int left;

        protected int top;

        protected int right;

        protected int bottom;

        protected int columnWidth;

        protected int rowHeight;
    }

    public static class TableViewState implements Command, Serializable
    {
        /**
         * Changing this makes previously serialized states unreadable.
         */
        private static final long serialVersionUID = -1420848008334426580L;

        public Selection _selection;

        public int _sheetIdx;

        public int _scrollX = 0;

        public int _scrollY = 0;

        public int _fr_scrollX = 0;

        public int _fr_scrollY = 0;

        public int _zoom = 75;

        private void resetState()
        {
            _selection.selectCell(0, 0);
            _sheetIdx = 0;
            _scrollX = 0;
            _scrollY = 0;
            _fr_scrollX = 0;
            _fr_scrollY = 0;
            _zoom = 75;
        }

        @Override
        public void load(ExcelViewer e, an workBook, RandomAccessFile file)
        {
            try
            {
                int header = 0x100001;
                int head = file.readInt();
                if (head == header)
                {
                    _sheetIdx = file.readInt();
                    _selection = new Selection();
                    _selection.top = file.readInt();
                    _selection.bottom = file.readInt();
                    _selection.left = file.readInt();
                    _selection.right = file.readInt();
                    _selection.selCol = file.readInt();
                    _selection.selRow = file.readInt();
                    _selection.bColSelected = file.readBoolean();
                    _selection.bRowSelected = file.readBoolean();
                    _scrollX = file.readInt();
                    _scrollY = file.readInt();
                    _fr_scrollX = file.readInt();
                    _fr_scrollY = file.readInt();
                    _zoom = file.readInt();
                }
                else
                    resetState();

            }
            catch (Throwable e2)
            {
                resetState();
            }
        }

        @Override
        public void save(RandomAccessFile file)
        {
            try
            {
                // The record is 13 ints and 2 booleans, 54 bytes in total. Any field change needs
                // a new header value so old records are rejected by load.
                int head = 0x100001;
                file.writeInt(head);
                file.writeInt(_sheetIdx);
                file.writeInt(_selection.top);
                file.writeInt(_selection.bottom);
                file.writeInt(_selection.left);
                file.writeInt(_selection.right);
                file.writeInt(_selection.selCol);
                file.writeInt(_selection.selRow);
                file.writeBoolean(_selection.bColSelected);
                file.writeBoolean(_selection.bRowSelected);
                file.writeInt(_scrollX);
                file.writeInt(_scrollY);
                file.writeInt(_fr_scrollX);
                file.writeInt(_fr_scrollY);
                file.writeInt(_zoom);
            }
            catch (Throwable e)
            {
            }
        }

        @Override
        public int getCommandId()
        {
            return 9;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        recordTouch(event);

        // Shapes get the touch first. If they don't consume it, any shape selection and the action
        // mode end, and a redraw is requested only when a shape had been selected.
        if (_shapesManager != null && !isContextMenuPending)
        {
            getDrawingRect(drawingRect);
            int rh = getRowHeight();
            // The bounds are the header size minus the combined scroll. Modes 3 and 1 add _scrollX
            // back, and modes 2 and 1 add _scrollY back, so on those axes only the frozen-pane
            // scroll is subtracted. For example, contentWidth 40, _scrollX 100 and _fr_scrollX 20
            // give -79, or 21 in mode 3. The same computation is repeated for taps further down
            // and must stay in step with this one.
            int rowsWidth = contentWidth + 1 - _scrollX - _fr_scrollX;
            int rowsHeight = rh + 1 - _scrollY - _fr_scrollY;
            if (headerMode == 3)
            {
                rowsWidth += _scrollX;
            }

            else if (headerMode == 2)
            {
                rowsHeight += _scrollY;
            }

            else if (headerMode == 1)
            {
                rowsWidth += _scrollX;
                rowsHeight += _scrollY;
            }

            if (_shapesManager.handleTouch(this, drawingRect, event, rowsWidth, rowsHeight))
                return true;
            boolean hasSelectedShape = _shapesManager.getSelectedShape() != null;
            _shapesManager.clearSelection();
            if (_activity != null)
                _activity.finishActionMode();
            if (hasSelectedShape)
                invalidate();
        }

        // Pointer-up is never swallowed by the scale helper. It has to reach the switch so the
        // move anchors are rebased onto the remaining pointer.
        if (textInputHandler != null && textInputHandler.onTouchEvent(event)
                && ((event.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_POINTER_UP))
            return true;
        else if (gestureDetector != null && gestureDetector.onTouchEvent(event))
            return true;

        boolean handled = false;

        // Masking drops the pointer index, so pointer-up from any finger matches one case.
        int action = event.getAction() & MotionEvent.ACTION_MASK;

        float y = event.getY();
        float x = event.getX();

        switch (action)
        {
        case MotionEvent.ACTION_DOWN:
        {
            longPressHandled = false;
            ViewParent parent = getParent();
            if (parent != null)
            {
                // Keeps enclosing scroll containers from taking over a resize or selection drag
                // mid-gesture.
                parent.requestDisallowInterceptTouchEvent(true);
            }
            downX = (int) x;
            downY = (int) y;
            if (_activity != null)
            {
                _activity.showNextPageLater();
            }
            resetTouchState();
            isContextMenuPending = false;
            touchMode = 0;
            columnHandleX = (int) x;
            freezeY = (int) y;
            touchMoved = false;

            Selection sel = getCurrentSelection();
            // A selection drag records the selection's top-left cell as its anchor. touchDownTime
            // is later used for the double-tap test.
            if (cache.startDrag((int) x, (int) y, this))
            {
                touchDownTime = SystemClock.uptimeMillis();
                dragActive = true;
                touchMode = 3;
                anchorRow = sel.top;
                anchorCol = sel.left;
                postInvalidate();
            }

            autoZoom = true;
            // anchorLeft2/anchorTop remember the single cell selected at touch-down, or -1 for a
            // range. The release code compares against them to detect a second tap on the same
            // cell.
            if (sel.isSingleCell())
            {
                anchorLeft2 = sel.left;
                anchorTop = sel.top;
            }
            else
            {
                anchorLeft2 = -1;
                anchorTop = -1;
            }
            requestFocus();
            break;
        }
        case MotionEvent.ACTION_POINTER_UP:
            handled = true;
            try
            {
            	if (VersionCompatibilityUtils.getInstance().isMultiTouch(event))
            	{
            		// Anchors move to the pointer at index 1, so later moves are measured from it
            		// rather than from the lifted finger.
            		int idx = 1;
                    y = event.getY(idx);
                    x = event.getX(idx);
                    downX = (int) x;
                    downY = (int) y;
                    columnHandleX = (int) x;
                    freezeY = (int) y;
            	}
            }
            catch (Throwable e)
            {
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            isContextMenuPending = false;
            longPressHandled = false;
            break;
        case MotionEvent.ACTION_MOVE:
            if (isContextMenuPending)
            {
                handled = true;
            }
            else if (touchMode == 2)
            {
                setColumnWidth(freezeCol, Math.round(x - columnHandleX));

                postInvalidate();
                autoZoom = false;
                handled = true;
            }
            else if (touchMode == 1)
            {
                resizeRow(colResizeIndex, Math.round(y - freezeY));

                postInvalidate();
                autoZoom = false;
                handled = true;
            }
            else if (touchMode == 3)
            {
                boolean supercede = true;
                if (!touchMoved)
                {
                    // do not supercede very early if move is very small
                    int touchSlop = baseSize * baseSize;
                    float dx = Math.abs(x - columnHandleX);
                    float dy = Math.abs(y - freezeY);
                    if ((dx * dx + dy * dy) < touchSlop)
                    {
                        supercede = false;
                    }
                    else
                    {
                        touchMoved = true;
                    }
                }
                if (supercede)
                {
                    autoZoom = false;
                    cache.continueDrag((int) x, (int) y, this);
                    String st = getSelectionSummary();
                    _activity.setSearchText(st);
                    _activity.refreshPanel();
                    postInvalidate();
                }
                handled = true;
            }
            else if (touchMode == 0)
            {
                float dx = Math.abs(x - columnHandleX);
                float dy = Math.abs(y - freezeY);

                int touchSlop = baseSize * baseSize;
                if ((dx * dx + dy * dy) > touchSlop)
                {
                    // touch moved substantially
                    // initiate either column or row resizing
                    // or generic scrolling
                    int rh = getRowHeight();
                    int scrollXHere = _scrollX + _fr_scrollX;
                    int scrollYHere = _scrollY + _fr_scrollY;
                    scratchRect.set(scrollXHere, scrollYHere, scrollXHere + getWidth(), scrollYHere + getHeight());
                    int bottomRow = getBottomRow(scratchRect);
                    int cw = getScrollMargin(bottomRow);
                    // Only touches that start in the left strip below the column header, or in the
                    // top strip, can reach the resize branches. colResizeIndex and freezeCol are
                    // read right after these calls. A value of 0 or more in colResizeIndex selects
                    // row resizing (mode 1), and in freezeCol selects column resizing (mode 2).
                    if (columnHandleX >= 0 && columnHandleX <= cw)
                    {
                        if (freezeY > rh)
                        {
                            snapToRow(freezeY - getPendingRow());
                        }
                    }
                    else if (freezeY >= 0 && freezeY <= rh)
                    {
                        snapToColumn(columnHandleX - getPendingCol());
                    }

                    if (colResizeIndex >= 0)
                    {
                        // freezeY becomes the screen y of the row's lower edge, used as the origin
                        // for later moves. It is the next row's offset minus the scroll, plus 2,
                        // plus the header height rh. Rows above the freeze line subtract only the
                        // frozen scroll. For example, offset 300, _scrollY 100, _fr_scrollY 0 and
                        // rh 20 give 222.
                        freezeY = 0;
                        freezeY = getRowOffset(colResizeIndex + 1);

                        if (sheetModel.hasFrozenPane() && sheetModel.getFreezeRowIndex() > colResizeIndex)
                            freezeY -= _fr_scrollY;
                        else
                            freezeY -= _scrollY + _fr_scrollY;

                        freezeY += 2;
                        {
                            freezeY += rh;
                        }
                        touchMode = 1;
                        autoZoom = false;
                        _originalSize = getColumnInnerWidth(colResizeIndex);
                        _originalSize = columnModel.clampWidth(_originalSize);
                        handled = true;
                    }

                    else if (freezeCol >= 0)
                    {
                        // columnHandleX becomes the screen x of the column's right edge, built the
                        // same way as freezeY for rows but adding the header width cw. For
                        // example, offset 500, _scrollX 120, _fr_scrollX 0 and cw 40 give 422.
                        columnHandleX = 0;
                        columnHandleX = getColumnOffset(freezeCol + 1);

                        if (sheetModel.hasFrozenPane() && sheetModel.getFreezeColIndex() > freezeCol)
                            columnHandleX -= _fr_scrollX;
                        else
                            columnHandleX -= _scrollX + _fr_scrollX;
                        columnHandleX += 2;
                        headerWidth = cw;
                        {
                            columnHandleX += headerWidth;
                        }

                        touchMode = 2;
                        autoZoom = false;
                        // The column size is kept in 1/256 of the default character width. With 64
                        // px and a character width of 8 the stored value is 2048. AutofitTask uses
                        // the same scaling.
                        _originalSize = getRowInnerHeight(freezeCol);

                        // measured in font size
                        _originalSize = (int) (_originalSize * 256 / getDefaultCharWidth());
                        handled = true;
                    }
                    else
                    {
                        // processed in super.onTouchEvent block
                        touchMode = 4;
                    }
                }
                else
                {
                    // Small moves are consumed here so ScrollView doesn't scroll before the slop
                    // is passed.
                    handled = true;
                }
            }
            break;
        case MotionEvent.ACTION_UP:
            downX = (int) x;
            downY = (int) y;

            if (touchMode == 3)
            {
                boolean supercede = true;
                if (!touchMoved)
                {
                    // do not supercede very early if move is very small
                    int touchSlop = baseSize * baseSize;
                    float dx = Math.abs(x - columnHandleX);
                    float dy = Math.abs(y - freezeY);
                    if ((dx * dx + dy * dy) < touchSlop)
                    {
                        supercede = false;
                    }
                    else
                    {
                        touchMoved = true;
                    }
                }

                cache.endDrag((int) x, (int) y, this, supercede);
            }
            dragActive = false;
            cellDragging = false;
            if (isContextMenuPending)
            {
                isContextMenuPending = false;
                handled = true;
                break;
            }
            // Taps are handled only when no long press consumed the gesture and the touch was
            // either idle or a selection drag that never passed the slop.
            if (!longPressHandled && (touchMode == 0 || (touchMode == 3 && !touchMoved)))
            {
                int colX = (int) (x - getPendingCol());
                int rowY = (int) (y - getPendingRow());

                int column = columnAtX(colX);
                int row = getRowIndexAt(rowY);

                // handle double tap

                boolean doubleTap = false;
                if (touchMode == 3)
                {
                    long tapTime = SystemClock.uptimeMillis();
                    // A selection drag released within 190 ms of its start counts as a double tap
                    // and runs the same selection path as an idle tap.
                    if (tapTime - touchDownTime < 190)
                    {
                        doubleTap = true;
                    }
                }
                if (touchMode == 0 || doubleTap)
                {
                    if (_shapesManager != null)
                    {
                        getDrawingRect(drawingRect);
                        int rh = getRowHeight();
                        int rowsWidth = contentWidth + 1 - _scrollX - _fr_scrollX;
                        int rowsHeight = rh + 1 - _scrollY - _fr_scrollY;
                        if (headerMode == 3)
                        {
                            rowsWidth += _scrollX;
                        }

                        else if (headerMode == 2)
                        {
                            rowsHeight += _scrollY;
                        }

                        else if (headerMode == 1)
                        {
                            rowsWidth += _scrollX;
                            rowsHeight += _scrollY;
                        }

                        if (_shapesManager.handleTap(this, drawingRect, event, rowsWidth, rowsHeight))
                        {
                            handled = true;
                            if (_activity != null)
                                _activity.startActionMode2();
                            postInvalidate();
                            break;
                        }
                        postInvalidate();
                    }
                    // Taps in the top strip pass -1 as the row, taps in the left strip pass -1 as
                    // the column, and the corner passes both. Both strips are measured with the
                    // row height here.
                    if (y >= 0 && y <= getRowHeight())
                    {
                        if (x >= 0 && x <= getRowHeight())
                        {
                            selectCell(-1, -1);
                        }
                        else
                            selectCell(-1, column);
                        if (cellEditor == null)
                        {
                            statusListener.onMessage("", getSelectionAddress());
                        }
                    }
                    else if (x >= 0 && x <= getRowHeight())
                    {
                        selectCell(row, -1);
                        if (cellEditor == null)
                        {
                            statusListener.onMessage("", getSelectionAddress());
                        }

                    }
                    else
                    {
                        selectCell(row, column);

                        if (cellEditor == null)
                        {
                            statusListener.onMessage(getSelectedText(true), getSelectionAddress());
                            showCellComment();
                        }
                    }
                    if (cellEditor != null)
                        cellEditor.ensureSelection();
                    String selText = getSelectionSummary();

                    _activity.setSearchText(selText);
                    _activity.refreshPanel();

                }
                Selection sel = getCurrentSelection();
                boolean bSingleCell = sel.isSingleCell();
                // A multi-cell selection counts as a single cell when its top-left cell reports a
                // range whose four bounds equal the selection's top, left, bottom and right.
                if (!bSingleCell)
                {
                    try
                    {
                        if (!sel.isAllRows() && !sel.isAllColumns())
                        {
                            int r = sel.top;
                            int c = sel.left;
                            org.apache.poi.hssf.usermodel.f lcc = sheetModel.getCell(r, c);
                            if (lcc != null)
                            {
                                org.apache.poi.hssf.b.b addr = lcc.bic();
                                if (addr != null && addr.aXz() == sel.top && addr.aWD() == sel.left
                                        && addr.aXA() == sel.bottom && addr.aWE() == sel.right)
                                {
                                    bSingleCell = true;
                                    
                                    try
                                    {
                                        // set indents
                                        anchorLeft = column;
                                        // lastTapX is the scroll position of the tapped column and
                                        // lastTapWidth is its width. Positions 120 and 200 give a
                                        // width of 80. On failure both fall back to -1.
                                        int leftIndent = getColumnScrollPosition(column);
                                        lastTapX = leftIndent;
                                        int rightIndent = getColumnScrollPosition(column + 1) - leftIndent;
                                        lastTapWidth = rightIndent;
                                    }
                                    catch (Throwable e)
                                    {
                                        // not critical
                                        anchorLeft = column;
                                        lastTapX = -1;
                                        lastTapWidth = -1;
                                    }                                
                                }
                            }
                        }
                    }
                    catch (Throwable e)
                    {
                        bSingleCell = false;
                    }
                }
                else
                {
                    anchorLeft = sel.left;
                    lastTapWidth = -1;
                    lastTapX = -1;
                }

                if (bSingleCell && cellEditor == null && cellEditor2 == null)
                {
                    w pan2 = sheetModel.getAutoFilterRange();
                    if (pan2 != null && pan2.aXz() == row
                            && isRowInSheet(column))
                    {
                        int columnWidth = getColumnInnerWidth(row);
                        {
                            columnWidth = clampLeftOffset(columnWidth);
                            // leftOffset marks the right-hand strip of the cell. For example, the
                            // next column at 300 and a clamped width of 24 give 276. A tap at or
                            // past it starts cellDragging, and so does a tap on the cell that was
                            // already the single selection at touch-down.
                            int leftOffset = getColumnScrollPosition(column + 1) - columnWidth;
                            if (x >= leftOffset || (anchorLeft2 == sel.left && anchorTop == sel.top))
                            {
                                cellDragging = true;
                            }
                        }
                    }
                }

                handled = true;
            }
            columnHandleX = 0;
            freezeY = 0;

            // -2 is the idle value, so any index of -1 or more commits a resize on release. Both
            // blocks share _originalSize. This block resets it to -1 before the row block reads
            // it, so one gesture commits its measured size only once.
            if (freezeCol >= -1)
            {
                try
                {
                    sheetModel.applyResize(false, freezeCol, _originalSize);
                    if (_activity != null)
                        _activity.refreshMenuAsync();
                }
                catch (Throwable t)
                {
                    if (listener != null)
                        listener.onError(t);
                }
                freezeCol = -2;
                _originalSize = -1;

            }

            if (colResizeIndex >= -1)
            {
                try
                {
                    sheetModel.applyResize(true, colResizeIndex, _originalSize);
                    if (_activity != null)
                        _activity.refreshMenuAsync();
                }
                catch (Throwable t)
                {
                    if (listener != null)
                        listener.onError(t);
                }
                colResizeIndex = -2;
                _originalSize = -1;
            }

            // Only a selection drag that really moved, with no editor open, marks the view for
            // refresh.
            if (touchMode == 3 && cellEditor == null && cellEditor2 == null && touchMoved)
                markNeedsRefresh();
            touchMode = 0;
            longPressHandled = false;
            postInvalidate();
            // While an editor is open, focus returns to the cell text field after every release,
            // with the editing flag raised only around the request.
            if (cellEditor != null)
            {
                _activity.setCellEditing(true);

                _activity.getCellText().requestFocus();

                _activity.setCellEditing(false);
            }

            break;
        default:
            break;
        }
        // Only unhandled events, including pan mode 4, reach ScrollView. Returning true keeps the
        // rest of the gesture coming to this view.
        if (!handled)
        {
            super.onTouchEvent(event);
        }

        return true;
    }

    protected int getColumnAt(Rect clip)
    {
        return columnAtOffset(clip.right);
    }
}
