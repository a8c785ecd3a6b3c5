/*
 * Draws and drives a zoomable spreadsheet grid on Android: it paints cells, gridlines, headers,
 * selection frames, autofilter arrows, shapes and page breaks, and turns touches and keys into
 * selection, resizing, handle drags and menus. Layout rests on two cumulative pixel arrays,
 * columnOffsets for row tops and columnPositions for column lefts, rebuilt by updateColumnOffsets
 * and updateRowOffsets and extrapolated with default sizes past their ends. Screen coordinates
 * subtract both the movable scroll (_scrollX/_scrollY) and the frozen-pane scroll
 * (_fr_scrollX/_fr_scrollY). Most edits run as a sheetModel batch framed by view-state commands
 * before and after. TableViewState keeps per-sheet selection, scroll and zoom.
 */
package com.fenlerel.office.excel.tableView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.commands.DeleteChartShapeCommand;
import com.fenlerel.office.excel.commands.DeleteImageCommand;
import com.fenlerel.office.excel.commands.SaveViewStateCommand;
import com.fenlerel.office.excel.drawing.ImageCell;
import com.fenlerel.office.excel.drawing.SheetObjectView;
import com.fenlerel.office.excel.drawing.ShapeSelector;
import com.fenlerel.office.ui.ScaleGestureHelper;
import com.fenlerel.office.ui.ScrollView;
import com.fenlerel.office.util.IntRef;
import com.fenlerel.office.util.TextUtils2;
import java.io.IOException;
import java.text.DateFormat;

import org.apache.poi.hssf.usermodel.HSSFDataFormatter;
import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.x;
import java.text.Format;
import org.apache.poi.hssf.usermodel.af;
import org.apache.poi.hssf.usermodel.w;
import android.graphics.Region;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.widget.Toast;
import com.fenlerel.office.R;
import com.fenlerel.office.excel.commands.ResetImageCommand;
import com.fenlerel.office.excel.drawing.CellShape;
import com.fenlerel.office.excel.drawing.ImageCache;
import com.fenlerel.office.exceptions.ErrorDialogs;
import org.apache.poi.hssf.usermodel.aj;
import android.view.View;
import android.widget.TextView;
import com.fenlerel.office.excel.border.SheetCellModel;
import com.fenlerel.office.excel.clipboard.ClipWorkbook;
import com.fenlerel.office.excel.commands.SetColumnFilterCommand;
import com.fenlerel.office.excel.commands.SetFilterCommand;
import com.fenlerel.office.excel.commands.ShapeTransformCommand;
import com.fenlerel.office.excel.commands.SortCommand;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import android.app.ProgressDialog;
import android.util.DisplayMetrics;
import com.fenlerel.office.excel.commands.FormatCellsCommand;
import com.fenlerel.office.excel.commands.MergeSplitCellsCommand;
import org.apache.poi.hssf.usermodel.a_2;
import com.fenlerel.office.excel.drawing.DrawingObject;
import android.content.Intent;
import android.net.Uri;
import java.io.File;
import android.graphics.DashPathEffect;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import com.fenlerel.KeyCodeCompat;
import com.fenlerel.office.excel.ui.CellText;
import android.os.SystemClock;
import android.view.ViewParent;
import com.fenlerel.office.excel.commands.Command;
import java.io.RandomAccessFile;
import java.io.Serializable;

public class TableView extends ScrollView implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener,
		ShapeSelector.ShapeSelectionListener, ShapeSelector.ShapeClickListener, ScaleGestureHelper.ScaleListener, an.a
{
	public class ResultFlags
	{
		public boolean first = false;
		public boolean second = false;
	}

	// on-screen pixel bounds of the selection
	protected static class CellBounds
	{
		protected int top;
		protected int bottom;
		protected int left;
		protected int right;
		/**
		 * columnWidth and rowHeight hold the inner sizes of the selection's last column and last
		 * row, while right and bottom hold those cells' near edges, so the drawn frame ends at
		 * right + columnWidth and bottom + rowHeight; computeCellBounds shrinks or zeroes them
		 * when that part lies behind a frozen pane.
		 */
		protected int columnWidth;
		protected int rowHeight;
	}

	/**
	 * Every call site checks the listener for null first, so the view runs without one until
	 * setTableListener installs it.
	 */
	public interface ViewCallback
	{
		public void notifyScrollChanged();

		public void onShapeChanged(org.apache.poi.hssf.usermodel.h chart);

		public void selectSheetTab(int sheetIndex);

		public void onColumnChanged(int sheetIndex);

		public void onActiveSheetChanged(int sheetIndex);

		public void setSheetNameLater(String sheetName);

		public void onError(Throwable th);

		public void notifyBeforeChange();

		public void notifyAfterChange();

		public DateFormat getDateFormat();
	}

	public interface StatusListener
	{
		public void onMessage(String selectedText, String selAddress);

		public void onEndBusy();

		public void showMessage(String message);
	}

	public interface TextCallback
	{
		public void onTextChanged(String text);
	}
	/**
	 * Static, so all instances share it, and each initView replaces it; only the touch-move
	 * handler uses it, as a temporary rectangle.
	 */
	private static Rect scratchRect;
	protected ExcelViewer _activity;
	protected Selection _selection;
	protected ColumnModel columnModel;
	/**
	 * Fixed corner of a range selection: selectCell in drag mode spans from here to the new cell,
	 * and handle drags and setDragMode reset it to the selection's top-left cell.
	 */
	private int anchorRow;
	private int anchorCol;
	private boolean cellDragging;
	/**
	 * Row-number header width without its five padding pixels; every getScrollMargin call
	 * overwrites it, and getPendingCol returns it so touch x can be shifted into body coordinates.
	 */
	int contentWidth;
	private int leftPadding;
	/**
	 * Per-sheet view states keyed by sheet index, filled lazily by saveViewState and cleared when
	 * switchSheet attaches a different workbook, because the indexes would then name other sheets.
	 */
	private SparseArray<TableViewState> savedStates;
	/**
	 * Chooses the menu createContextMenu inflates: 0 the full table menu, 1 the image menu, 2 the
	 * sheet-object menu; onShapeSelected sets it and createContextMenu puts it back to 0 after
	 * each use or failure.
	 */
	private int contextMenuType;
	private IntRect lastDrawnRegion;
	private Rect lastDrawnRect;
	private int cursorReferenceX;
	private int cursorReferenceY;
	private ViewCallback listener;
	/**
	 * 174 density-independent pixels converted to pixels once by computeThreshold; 0 means not
	 * computed yet.
	 */
	private int cachedThreshold = 0;// in pixels
	private boolean layoutDone = false;
	/**
	 * Scroll offset of the frozen panes, kept apart from _scrollX and _scrollY; screen positions
	 * in the scrolled area subtract both, while positions inside a frozen pane subtract only this
	 * one.
	 */
	public int _fr_scrollX = 0;
	public int _fr_scrollY = 0;
	/**
	 * Every cell, size and batch operation goes through this model; attachSheet and switchSheet
	 * replace it when another sheet is shown.
	 */
	protected SheetAccess sheetModel = new SheetAccessImpl();
	protected Paint glowPaint = null;
	int pinchStartZoom = -1;
	float pinchStartDistance = -1.0F;
	/**
	 * -1 marks the cached scroll limits as stale; resetMetrics and row or column resizes set it,
	 * and the next getMaxScrollX or getMaxScrollY recomputes them.
	 */
	int cachedMaxScrollX = -1;
	int cachedMaxScrollY = -1;
	/**
	 * Reused by zoomAroundPoint to receive the start offset of the cell under the pinch focus
	 * without allocating.
	 */
	IntRef scratchResult = new IntRef();
	/**
	 * Upper scroll limits in pixels from getMaxScrollX and getMaxScrollY; they include room for
	 * blank rows and columns up to the sheet's maximum size.
	 */
	int maxScrollX = 0;
	int maxScrollY = 0;
	/**
	 * Distance between the touch and the row or column edge that snapToRow or snapToColumn latched
	 * onto; setColumnWidth and resizeRow subtract it so the edge does not jump to the finger when
	 * a drag starts.
	 */
	private int dragOffset = 0;
	/**
	 * Column whose right edge is being dragged in touch mode 2; -2 when no column resize was tried
	 * in this gesture, -1 when snapToColumn found no edge near the touch.
	 */
	private int freezeCol = -2;
	/**
	 * Row whose lower edge is being dragged in touch mode 1, with the same -2 and -1 meanings as
	 * freezeCol but set by snapToRow.
	 */
	private int colResizeIndex = -2;
	/**
	 * Holds the touch-down x until a column resize starts; from then on it is the screen x of the
	 * resize guide that drawFreezeLines paints.
	 */
	private int columnHandleX = 0;
	/**
	 * Holds the touch-down y until a row resize starts; from then on it is the screen y of the
	 * guide line drawn by drawFreezeLines.
	 */
	private int freezeY = 0;
	/**
	 * Column that was tapped when lastTapX and lastTapWidth were recorded; getScrollAnchorX and
	 * getScrollAnchorY fall back to the cursor metrics when it equals the selection's left column.
	 */
	private int anchorLeft = -1;
	private int anchorTop = -1;
	/**
	 * Size of the row or column when its resize drag began, in sheet units; the release passes it
	 * to resizeRowColumn and resets it to -1.
	 */
	private int _originalSize = -1;
	/**
	 * Touch state machine: 0 undecided, 1 row resize, 2 column resize, 3 selection-handle drag, 4
	 * plain scrolling left to the ScrollView base class.
	 */
	private int touchMode = 0;
	/**
	 * Touch slop base in pixels; initView scales it by display density and the touch code compares
	 * squared movement with its square, so at density 2 the value 24 keeps moves shorter than 24
	 * pixels counted as taps.
	 */
	protected int baseSize = 12;
	/**
	 * Read through the synchronized isRenderPending; findNext and findPrevious give up with no
	 * match as soon as it is false, so setEditing(false) from another thread stops a running
	 * search.
	 */
	private boolean editing = false;
	private boolean isSearching = false;
	/**
	 * Read through isLayoutDirty; writeAll keeps replacing matches only while it stays true.
	 */
	private boolean busy = false;
	private boolean importing = false;
	private TextCallback textInputListener = null;
	/**
	 * Cell at which editing started, stored by setSelectionMode; finishEdit puts the selection
	 * back there and drawCellCursor frames it.
	 */
	private int activeRow = -1;
	private int activeColumn = -1;
	/**
	 * Pixel height of the selected row, or of its whole merged block, as the last drawRow measured
	 * it; -1 until a draw pass reaches that row. getSelectionHeight returns it.
	 */
	protected int lastDrawnRow = 0;
	protected int lastDrawnCol = 0;
	protected int lastDrawnRowEnd = 0;
	protected int lastDrawnColEnd = 0;
	protected boolean layoutPending = false;
	/**
	 * True from touch-down until a pinch, resize or drag takes over; onLongPress does nothing once
	 * it is false.
	 */
	private boolean autoZoom = true;
	private boolean touchMoved = false;
	private int textHeight = 0;
	/**
	 * When false and the selection is one cell, drawSelection draws no frame and drawRowCells
	 * leaves the selected cell undrawn.
	 */
	private boolean autoScroll = true;
	/**
	 * Handles the selection's drag handles; startTableFilter swaps in the filter's own resizer and
	 * commitPending installs a new one built with the same argument.
	 */
	protected SelectionResizer cache = new SelectionResizer(20);
	/**
	 * Set by drawRow when the selected cell belongs to a merged region and cleared at the start of
	 * onDraw; hasSpanningSelection reports it.
	 */
	protected boolean needsRedraw = false;
	/**
	 * Time of a touch-down that started a handle drag; a release within 190 ms without movement is
	 * then treated like a tap on a cell.
	 */
	private long touchDownTime = 0L;
	private int cachedColumnIndex = 0;
	/**
	 * Top centre of the last plain selection frame, recorded by drawSelection.
	 */
	private int menuX = -1;
	private int menuY = -1;
	protected Rect shapeClipRect = new Rect();
	private Rect drawingRect = new Rect();
	protected ShapeSelector _shapesManager = null;
	/**
	 * Pane the last touch-down fell in, from updateTouchRegion: 4 the scrolled area or no frozen
	 * panes, 2 the frozen rows, 3 the frozen columns, 1 both; shape hit tests add scroll back on
	 * the axes these panes keep still.
	 */
	private int headerMode = 4;
	private int touchState = 0;
	private int downX = -1;
	private int downY = -1;
	private int lastX = -1;
	private int lastY = -1;
	/**
	 * True while a context menu is posted or a long press owns the gesture; moves are then
	 * swallowed, shape touch handling is skipped, and the next release ends the gesture early and
	 * clears it.
	 */
	private boolean isContextMenuPending = false;
	private PointF focusPoint = new PointF(0.0F, 0.0F);
	/**
	 * Set by onScaleBegun so the release that ends a pinch does not also select a cell; cleared on
	 * touch-down, cancel and release.
	 */
	private boolean longPressHandled = false;

	/**
	 * Placeholder that ignores every call, so statusListener can be called without a null check
	 * until setStatusListener installs a real listener; that setter calls onMessage at once and
	 * therefore needs a non-null argument.
	 */
	StatusListener statusListener = new StatusListener()
	{
		@Override
		public void onMessage(String selectedText, String selAddress)
		{

		}

		@Override
		public void onEndBusy()
		{

		}

		@Override
		public void showMessage(String message)
		{

		}

	};

	/**
	 * Multi-range selection helper, active while non-null: getCurrentSelection answers with its
	 * current range, selectCell skips the after-change notification, and drawSelection hands
	 * painting to drawEditor.
	 */
	private SelectionManager cellEditor = null;
	private CellBounds cellBounds = new CellBounds();
	boolean drawGridLines = true;
	/**
	 * View-space clip of the current draw pass; helpers that narrow the clip with
	 * Region.Op.REPLACE restore or intersect with this rectangle afterwards.
	 */
	protected Rect clipBounds = new Rect();
	/**
	 * Zoom in percent, held within 25 and 150 by the zoom paths; 75 is the reset value and the one
	 * inflateFullMenu treats as not zoomed.
	 */
	protected int zoomPercent = 75;
	boolean tabletMode = false;
	/**
	 * Top pixel of each row, cumulative, with one separator pixel after each visible row, so
	 * hidden rows share the next row's value; null before updateColumnOffsets runs or after it
	 * failed, and lookups then sum heights row by row.
	 */
	protected int[] columnOffsets = null;
	/**
	 * Left pixel of each column, built the same way by updateRowOffsets from column widths; null
	 * means lookups sum widths column by column.
	 */
	protected int[] columnPositions = null;
	protected an _workBook = null;
	/**
	 * Pinch helper whose scale callbacks drive zooming; initView leaves it null when
	 * isApiLevel5OrHigher is false, and onTouchEvent checks for that.
	 */
	protected ScaleGestureHelper textInputHandler = null;
	protected GestureDetector gestureDetector = null;
	int pointerCount = 0;
	public boolean printMode = false;
	/**
	 * Centre and edge colours of the radial glow behind an autofilter button; the second pair is
	 * used when drawCells passes true as the pressed flag for that column.
	 */
	private final int[] normalColors =
			{ -1, 12566463 };
	private final int[] pressedColors =
			{ -136501, 16710128 };
	public boolean handlesEnabled = false;

	/**
	 * Both constructors end in initView, so inflated and coded views start with the same gestures,
	 * metrics and empty selection.
	 */
	public TableView(Context context)
	{
		super(context);
		VersionCompatibilityUtils.getInstance().setViewFlag(this, 1);
		initView(context);
	}

	public TableView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		VersionCompatibilityUtils.getInstance().setViewFlag(this, 1);
		initView(context);
	}

	/**
	 * First view-state step of an undoable batch: call it after sheetModel.beginBatch and before
	 * the edit command; it snapshots through saveViewState, which also updates savedStates, and
	 * queues a SaveViewStateCommand initialized with true.
	 */
	private void saveViewStateBefore() throws IOException
	{
		TableViewState state = saveViewState();
		SaveViewStateCommand stateCommand = new SaveViewStateCommand();
		stateCommand.initialize(_workBook, state, true);
		sheetModel.execute(stateCommand);
	}

	/**
	 * Closing twin of saveViewStateBefore: call it after the edit command and before endBatch; its
	 * command is initialized with false.
	 */
	private void saveViewStateAfter() throws IOException
	{
		TableViewState state = saveViewState();
		SaveViewStateCommand stateCommand = new SaveViewStateCommand();
		stateCommand.initialize(_workBook, state, false);
		sheetModel.execute(stateCommand);
	}

	/**
	 * Applies the saved view of the active sheet through onObjectChanged, or, with none saved,
	 * starts at the first cell with all four scroll offsets at zero.
	 */
	private void restoreSheetView()
	{
		TableViewState state = null;
		if (savedStates != null)
		{
			int sheetId = getActiveSheetIndex();
			state = savedStates.get(sheetId);
		}
		if (state == null)
		{
			selectCell(0, 0);
			_scrollX = 0;
			_scrollY = 0;
			_fr_scrollX = 0;
			_fr_scrollY = 0;
		}
		else
		{
			onObjectChanged(state);
		}
	}

	/**
	 * Sends the current selection's string form to the text listener, but only while an editor is
	 * active, has a current range and a listener is set.
	 */
	private void notifySelectionText()
	{
		if (cellEditor != null && cellEditor.hasCurrentSelection() && (textInputListener != null))
		{
			String s = getSelectionString();
			textInputListener.onTextChanged(s);
		}
	}

	/**
	 * Without an editor the resizer is enabled; with one it follows whether the editor has a
	 * current range.
	 */
	private void updateCacheEnabled()
	{
		if (cellEditor == null)
		{
			cache.setEnabled(true);
		}
		else
		{
			boolean hasSelection = cellEditor.hasCurrentSelection();
			cache.setEnabled(hasSelection);
		}
	}

	private void notifyNotBusy()
	{
		statusListener.onEndBusy();
	}

	/**
	 * Runs only while the activity is not full screen. Adds the chrome height when the chrome is
	 * shown, then asks for scheduleUpdate(false) if that total is under the threshold, or
	 * scheduleUpdate(true) if the chrome is hidden and the height reaches it; other cases do
	 * nothing. Example at density 2: the threshold is 348, so a 300-pixel view with 40 pixels of
	 * chrome gives 340 and scheduleUpdate(false). Exceptions are swallowed.
	 */
	private void updateFullScreenState()
	{
		if (_activity != null && !_activity.isFullScreen())
		{
			try
			{
				int visibleHeight = getHeight();
				boolean edgesVisible = _activity.isChromeVisible();
				// count the chrome height too while it is shown
				if (edgesVisible) visibleHeight += _activity.getChromeHeight();

				int threshold = computeThreshold();
				if (edgesVisible && visibleHeight < threshold) _activity.scheduleUpdate(false);
				else if (!edgesVisible && visibleHeight >= threshold) _activity.scheduleUpdate(true);
			}
			catch (Throwable th)
			{

			}
		}
	}

	/**
	 * Converts 174 dip to pixels once and rounds by adding 0.5 before truncating; at density 1.5
	 * that is 261 + 0.5, giving 261. Later calls return the cached value.
	 */
	private int computeThreshold()
	{
		int snapThreshold = 0;
		if (cachedThreshold > 0)
			snapThreshold = cachedThreshold;
		else
		{
			cachedThreshold = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 174, _activity.getResources().getDisplayMetrics()) + .5f);
			snapThreshold = cachedThreshold;
		}
		return snapThreshold;
	}

	/**
	 * Creates the antialiased paint on first use and gives it a fresh radial gradient of radius
	 * diameter/2 centred at (x, y) on each call; CLAMP keeps the edge colour beyond the radius.
	 */
	private void setGlowShader(float diameter, float x, float y, boolean pressed)
	{
		if (glowPaint == null)
			glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		RadialGradient gradient;
		if (pressed)
			gradient = new RadialGradient(x, y, diameter / 2, pressedColors, (float[]) null, Shader.TileMode.CLAMP);
		else
			gradient = new RadialGradient(x, y, diameter / 2, normalColors, (float[]) null, Shader.TileMode.CLAMP);
		glowPaint.setShader(gradient);
		glowPaint.setStyle(Paint.Style.FILL);
	}

	/**
	 * Menu for a selected image: the shared object menu with edit and delete shown and format
	 * hidden.
	 */
	private void inflateEditMenu(ContextMenu menu)
	{
		MenuInflater inflater = _activity.getMenuInflater();
		inflater.inflate(AppResources.Menus.objectContextMenu, menu);
		menu.findItem(AppResources.Ids.popupEdit).setVisible(true);
		menu.findItem(AppResources.Ids.popupDelete).setVisible(true);
		menu.findItem(AppResources.Ids.popupFormat).setVisible(false);
	}

	/**
	 * Does nothing unless a shape, workbook and activity are present. Runs the deletion as one
	 * batch framed by view-state commands; an exception propagates to the caller, which for
	 * showShapeProperties reports it.
	 */
	private void deleteChartShape(SheetObjectView shape) throws IOException
	{
		if (shape != null && _workBook != null && _activity != null)
		{
			int sheetId = this.getActiveSheetIndex();
			sheetModel.beginBatch();
			saveViewStateBefore();

			DeleteChartShapeCommand command = new DeleteChartShapeCommand();
			command.setup(_activity, _workBook, sheetId, shape);

			sheetModel.execute(command);

			saveViewStateAfter();
			sheetModel.endBatch();
		}
	}

	/**
	 * Same batch framing as deleteChartShape, for an image cell.
	 */
	private void deleteImage(ImageCell imageCell) throws IOException
	{
		if (imageCell != null && _workBook != null && _activity != null)
		{
			int sheetId = this.getActiveSheetIndex();

			sheetModel.beginBatch();
			saveViewStateBefore();

			DeleteImageCommand command = new DeleteImageCommand();
			command.deleteImage(_activity, _workBook, sheetId, imageCell);
			sheetModel.execute(command);

			saveViewStateAfter();
			sheetModel.endBatch();

		}
	}

	/**
	 * Refuses the paste before any batch starts: when the copied area answers bmS() the target
	 * must have bColSelected, and when it answers bmT() the target must have bRowSelected;
	 * otherwise SelectionNotCompatibleForPaste is thrown.
	 */
	private void checkPasteCompatible(org.apache.poi.hssf.b.d copyArea)
	{
		if (copyArea.bmS() && !_selection.bColSelected || copyArea.bmT() && !_selection.bRowSelected)
		{
			throw new SelectionNotCompatibleForPaste();
		}
	}

	/**
	 * Treats fontIndexesArray as a list of font indexes already seen, ended by the first negative
	 * entry. A listed font returns at once; a new one goes to fontMatchState.b and is stored in
	 * the first free slot. Example: with {3, 5, -1, ...} index 5 returns, while 7 is passed on and
	 * stored third. Once the array is full, new fonts still reach b() but are no longer
	 * remembered.
	 */
	private void recordFontIndex(org.apache.poi.hssf.usermodel.g style, org.apache.poi.hssf.usermodel.c fontMatchState, int[] fontIndexesArray)
	{
		short fontIndex = org.apache.poi.hssf.usermodel.al.j(style);
		x fontRec = _workBook.dK(fontIndex);
		if (fontRec != null)
		{
			int count = fontIndexesArray.length;
			int fontIdx = 0;
			for (int i = 0; i < count; i++)
			{
				int fi = fontIndexesArray[i];
				if (fi < 0) break;
				fontIdx++;
				if (fi == fontIndex) return;
			}
			fontMatchState.b(fontRec);
			if (fontIdx < count)
			{
				fontIndexesArray[fontIdx] = fontIndex;
			}
		}
	}

	/**
	 * Computes the on-screen frame of a selection into cellBounds and returns false when none of
	 * it can be seen. In this class the visible IntRect carries the first and last visible row in
	 * left and top and the first and last visible column in right and bottom, as drawRows and
	 * drawColumns read them.
	 */
	private boolean computeCellBounds(IntRect visibleRange, Selection selection)
	{
		boolean retVal;
		boolean isFrozen = sheetModel.hasFrozenPanes();
		int frozenY = 0, frozenX = 0;
		// first find the coordinates of the selection
		if (isFrozen)
		{
			frozenY = sheetModel.getFrozenHeight();
			frozenX = sheetModel.getFrozenWidth();
		}
		// Clamps the selection to one row or column beyond the visible range so a huge selection
		// does not yield coordinates far off screen; the top and left edges stay unclamped when
		// they lie in a frozen pane. Example: rows 0 to 5000 with rows 40 to 70 visible become 39
		// to 71.
		int selTop = selection.top;
		if (!isFrozen || selTop >= frozenY)
		{
			if (selTop < visibleRange.left - 1) selTop = visibleRange.left - 1;
		}
		int selLeft = selection.left;
		if (!isFrozen || selLeft >= frozenX)
		{
			if (selLeft < visibleRange.right - 1) selLeft = visibleRange.right - 1;
		}
		int selBottom = selection.bottom;
		if (selBottom > visibleRange.top + 1) selBottom = visibleRange.top + 1;
		int selRight = selection.right;
		if (selRight > visibleRange.bottom + 1) selRight = visibleRange.bottom + 1;

		// Invisible only when the selection misses the visible range and also misses what the
		// frozen rows and columns show; without frozen panes the decision rests mainly on the
		// intersection test.
		if (!selection.intersects(visibleRange)
				&& (!isFrozen || selection.left >= frozenX
						|| (visibleRange.left > selection.bottom || selection.top > visibleRange.top) && selection.top >= frozenY)
				&& (selection.top >= frozenY
						|| (visibleRange.right > selection.right || selection.left > visibleRange.bottom) && selection.left >= frozenX))
		{
			retVal = false;
		}
		else
		{
			// rowH is the column-header height and headerOffset the row-header width, the bands
			// every coordinate is shifted by, plus two border pixels; rowInnerH and colInnerW are
			// the height of the last row and width of the last column, added to the far edges.
			int rowH = getRowHeight();
			int headerOffset = this.getScrollMargin(visibleRange.top);
			int rowInnerH = getColumnInnerWidth(selection.bottom);
			int colInnerW = getRowInnerHeight(selection.right);
			int selection_left, selection_top, selection_right, selection_bottom;
			// With frozen panes each edge is placed by its own pane: edges in frozen rows or
			// columns ignore the movable scroll and subtract only the frozen scroll.
			if (isFrozen)
			{
				// compute the offsets relative to the frozen columns
				if (selection.left < frozenX)
					selection_left = getColumnOffset(selLeft) + headerOffset + 2 - _fr_scrollX;
				else
					selection_left = getColumnOffset(selLeft) - _scrollX - _fr_scrollX + headerOffset + 2;

				int frozenEdge = getColumnOffset(frozenX) + headerOffset + 2 - _fr_scrollX;
				if (selection.right < frozenX)
				{
					selection_right = getColumnOffset(selRight) + headerOffset + 2 - _fr_scrollX;
				}
				else
				{
					selection_right = getColumnOffset(selRight) - _scrollX - _fr_scrollX + headerOffset + 2;
					// the right edge is scrolled behind the frozen columns:
					// cut off the part of the width that is not visible
					if (selection_right < frozenEdge && selection.left < frozenX)
					{
						colInnerW = selection_right + colInnerW - frozenEdge;
						if (colInnerW < 0)
						{
							colInnerW = 0;
						}
						selection_right = frozenEdge;
					}
				}
				// An edge scrolled under the frozen columns clips the frame: the width drops to 0
				// or the left edge moves to the frozen boundary, so the frame stops at that
				// boundary.
				if (selection.right >= frozenX && frozenEdge > selection_right + colInnerW) colInnerW = 0;
				if (selection.left >= frozenX && frozenEdge > selection_left) selection_left = frozenEdge;

				// frozenEdge is reused for the bottom of the frozen rows; the top and bottom edges
				// below follow the same rules as the left and right edges above.
				frozenEdge = getRowOffset(frozenY) + rowH + 2 - _fr_scrollY;
				// now, selection top and bottom
				if (selection.top < frozenY)
					selection_top = getRowOffset(selTop) + rowH + 2 - _fr_scrollY;
				else
					selection_top = getRowOffset(selTop) - _scrollY + rowH + 2 - _fr_scrollY;

				if (selection.bottom < frozenY)
					selection_bottom = getRowOffset(selBottom) + rowH + 2 - _fr_scrollY;
				else
				{
					selection_bottom = getRowOffset(selBottom) - _scrollY + rowH + 2 - _fr_scrollY;
					// the bottom edge is scrolled behind the frozen rows:
					// cut off the part of the height that is not visible
					if (selection_bottom < frozenEdge && selection.top < frozenY)
					{
						rowInnerH = selection_bottom + rowInnerH - frozenEdge;
						if (rowInnerH < 0)
						{
							rowInnerH = 0;
						}
						selection_bottom = frozenEdge;
					}
				}
				if (selection.bottom >= frozenY && frozenEdge > selection_bottom + rowInnerH) rowInnerH = 0;
				if (selection.top >= frozenY && frozenEdge > selection_top) selection_top = frozenEdge;
			}
			else
			{
				// Without frozen panes all four edges are document offsets minus both scrolls plus
				// the header band; example: a row offset of 200 with _scrollY 50 and a 20-pixel
				// header gives a top edge of 200 - 50 + 20 + 2 = 172.
				selection_left = getColumnOffset(selLeft) - _scrollX - _fr_scrollX + headerOffset + 2;
				selection_top = getRowOffset(selTop) - _scrollY - _fr_scrollY + rowH + 2;
				selection_right = getColumnOffset(selRight) - _scrollX - _fr_scrollX + headerOffset + 2;
				selection_bottom = getRowOffset(selBottom) - _scrollY - _fr_scrollY + rowH + 2;
			}

			cellBounds.top = selection_top;
			cellBounds.bottom = selection_bottom;
			cellBounds.rowHeight = rowInnerH;
			cellBounds.left = selection_left;
			cellBounds.right = selection_right;
			cellBounds.columnWidth = colInnerW;
			retVal = true;
		}
		return retVal;
	}

	/**
	 * Tests one cell against a search and records the result in matchData: startCol becomes 1 on a
	 * match, which writeAll and the callers of findNext read, and endCol receives the match
	 * position, or 0 for a whole-text match. Type 3 cells return false at once; numbers use
	 * formatter c when HSSFDataFormatter.a accepts the cell's format and d otherwise.
	 */
	private boolean matchesCell(org.apache.poi.hssf.usermodel.f cell, CellData matchData)
	{
		boolean found = false;
		int type = cell.big();
		// formulas are matched by their result unless formulas are searched
		if (!matchData.underlined && type == 2)
		{
			type = cell.bix();
		}
		String text = null;
		switch (type)
		{
			case 0:
				if (HSSFDataFormatter.a(cell, _workBook.bmp().getDataFormat()))
				{
					text = matchData.formatter.c(cell);
				}
				else
				{
					text = matchData.formatter.d(cell);
				}
				break;
			case 1:
				text = cell.bio().toString();
				break;
			case 5:
				int errCode = cell.bir();
				text = org.apache.poi.hssf.record.formula.eval.j.getText(errCode);
				break;
			case 2:
				text = cell.bii();
				break;
			case 3:
				return found;
			case 4:
				if (cell.biq())
					text = "true";
				else
					text = "false";
				break;
			default:
				break;
		}

		// When italic is false the comparison ignores case: both texts are lowercased and the
		// lowered search value is cached in matchData.formula for later cells. Example: value "Ab"
		// becomes "ab" and matches inside "XAB" at index 1.
		String theValue = matchData.value;

		if (!matchData.italic)
		{
			text = text.toLowerCase();
			if (matchData.formula == null)
			{
				matchData.formula = matchData.value.toLowerCase();
			}
			theValue = matchData.formula;
		}

		// bold demands that the whole text equals the value; otherwise any occurrence counts and
		// its start index goes into endCol.
		if (matchData.bold)
		{
			found = theValue.equals(text);
			matchData.endCol = 0;
		}
		else
		{
			matchData.endCol = text.indexOf(theValue);
			found = (matchData.endCol != -1);
		}

		if (found)
		{
			matchData.startCol = 1;
		}
		return found;
	}

	// steps count visible rows (or columns) from the given index, skipping hidden ones
	private int findNextVisible(int from, int count, boolean dirOrient)
	{
		// Counts only indexes the sheet does not hide, within 0..65535 for rows (dirOrient true)
		// or 0..255 for columns. If the sheet edge comes first, the last visible index found is
		// returned, or from itself when none was; count 0 returns from. Example: with rows 5 and 6
		// hidden, from 4 and count 1 give 7, and count -1 gives 3 if row 3 is shown.
		int found = 0;
		int max;
		if (dirOrient)
		{
			max = 65535;
		}
		else
		{
			max = 255;
		}
		if (count > 0)
		{
			int index;
			for (index = from + 1; index <= max; index++)
			{
				if (dirOrient ? !sheetModel.isRowHidden(index) : !sheetModel.isColumnHidden(index))
				{
					found++;
					from = index;
				}
				if (found == count)
				{
					break;
				}
			}
			if (index > max)
			{
				return from;
			}
			from = index;
			return from;
		}
		if (count < 0)
		{
			int index;
			for (index = from - 1; index >= 0; index--)
			{
				if (dirOrient ? !sheetModel.isRowHidden(index) : !sheetModel.isColumnHidden(index))
				{
					found--;
					from = index;
				}
				if (found == count)
				{
					break;
				}
			}
			if (index >= 0)
			{
				from = index;
			}
			return from;
		}
		return from;
	}

	/**
	 * Clamps the wished zoom into 25..150 and zooms around the focus only if that changes the
	 * current value, so pinch callbacks at a limit do no work.
	 */
	private void setZoomClamped(int desiredPercent, PointF focus)
	{
		desiredPercent = desiredPercent <= 150 ? desiredPercent : 150;
		desiredPercent = desiredPercent >= 25 ? desiredPercent : 25;
		if (desiredPercent != zoomPercent)
		{
			zoomAroundPoint(zoomPercent, desiredPercent, (int) focus.x, (int) focus.y);
		}
	}

	/**
	 * Draws the autofilter button in the bottom-right corner of rect: a glow circle with a
	 * downward triangle. Its diameter is clampLeftOffset(height); 0 draws nothing. Example:
	 * diameter 14 puts the triangle's top edge 4 pixels (a third) below the circle's top, running
	 * from 3 pixels inside the right to 3 pixels inside the left, with the tip at the centre 4
	 * pixels above the circle's bottom.
	 */
	private void drawDropdownArrow(Canvas canvas, Paint paint, Rect rect, boolean pressed)
	{
		int shapeDiam = clampLeftOffset(rect.height());
		if (shapeDiam > 0)
		{
			int bTop = rect.bottom - shapeDiam - 2;
			int right = rect.right;
			float mid = shapeDiam / 2;
			float glowX = right - mid;
			float glowY = bTop + mid;

			// draw the circle around the arrow
			setGlowShader(shapeDiam, glowX, glowY, pressed);
			canvas.drawCircle(glowX, glowY, mid, glowPaint);

			// now draw the arrow
			Path shape = new Path();
			shape.reset();
			int arrowInset = shapeDiam / 4;
			int arrowOffset = shapeDiam / 3;
			float left = right - arrowInset;
			float top = bTop + arrowOffset;
			float arrowRight = arrowInset + (right - shapeDiam);
			float bottom2 = shapeDiam + bTop - arrowOffset;
			float tipX = right - mid;

			shape.moveTo(left, top);
			shape.lineTo(arrowRight, top);
			// arrow tip
			shape.lineTo(tipX, bottom2);
			// and back home
			shape.lineTo(left, top);

			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			if (pressed)
				paint.setColor(-67858);
			else
				paint.setColor(Color.WHITE);
			canvas.drawPath(shape, paint);
			// now, draw the outline of the arrow
			paint.setStyle(Paint.Style.STROKE);
			if (pressed)
				paint.setColor(-5013145);
			else
				paint.setColor(-1435669139);
			// top bar
			canvas.drawLine(left, top, arrowRight, top, paint);
			// diagonal right side
			canvas.drawLine(arrowRight, top, tipX, bottom2, paint);
			// diagonal left side
			canvas.drawLine(tipX, bottom2, left, top, paint);
		}
	}

	/**
	 * Menu for a selected sheet object: the shared object menu with only format shown.
	 */
	private void inflateSheetMenu(ContextMenu menu)
	{
		MenuInflater inflater = _activity.getMenuInflater();
		inflater.inflate(AppResources.Menus.objectContextMenu, menu);
		menu.findItem(AppResources.Ids.popupEdit).setVisible(false);
		menu.findItem(AppResources.Ids.popupDelete).setVisible(false);
		menu.findItem(AppResources.Ids.popupFormat).setVisible(true);

	}

	/**
	 * Attaches a sheet without keeping view state: a(null) is called on the old workbook and
	 * a(this) on the new one, shapes are initialized and attached to the sheet, any failure there
	 * leaves shapes off for this sheet, and the view starts at the first cell with zero scroll
	 * before both offset arrays are rebuilt.
	 */
	private void attachSheet(SheetAccess sheet, an workbook)
	{
		sheetModel = sheet;
		_shapesManager = null;
		if (_workBook != workbook)
		{
			if (_workBook != null)
			{
				_workBook.a(null);
			}
			_workBook = workbook;
			if (_workBook != null) _workBook.a(this);
		}
		if (sheet != null)
		{
			_shapesManager = sheetModel.getDataModel();
			try
			{
				if (_shapesManager != null)
				{
					_shapesManager.initialize(_activity, this, _workBook.bmz());
					_shapesManager.clearSelection();
					_shapesManager.attachAllToSheet(_workBook, getActiveSheetIndex());
				}
			}
			catch (Throwable th)
			{
				_shapesManager = null;
			}
		}

		resetMetrics();
		selectCell(0, 0);
		_scrollX = 0;
		_scrollY = 0;
		_fr_scrollX = 0;
		_fr_scrollY = 0;
		updateColumnOffsets();
		updateRowOffsets();
		updateFrozenScroll();
	}

	/**
	 * Builds the full table menu: undo and redo enabled from the workbook's xl() and xm() answers
	 * and disabled without a workbook, save shown instead of export when isModified holds, and
	 * reset-zoom hidden at 75 percent.
	 */
	private void inflateFullMenu(ContextMenu menu)
	{
		MenuInflater inflater = _activity.getMenuInflater();
		inflater.inflate(AppResources.Menus.tableContextMenu, menu);

		MenuItem undoItem = menu.findItem(AppResources.Ids.menuUndo);
		undoItem.setEnabled(_workBook != null ? _workBook.xl() : false);
		MenuItem redoItem = menu.findItem(AppResources.Ids.menuRedo);
		redoItem.setEnabled(_workBook != null ? _workBook.xm() : false);

		boolean dirty = isModified();
		// Save or Export menu
		menu.findItem(AppResources.Ids.menuExport).setVisible(!dirty);
		menu.findItem(AppResources.Ids.menuSave).setVisible(dirty);

		// Reset zoom level
		if (zoomPercent == 75)
			menu.findItem(AppResources.Ids.menuResetZoom).setVisible(false);
		else
			menu.findItem(AppResources.Ids.menuResetZoom).setVisible(true);
	}

	/**
	 * Unlike attachSheet, saves the outgoing sheet's view before sheetModel changes, because
	 * saveViewState keys by the sheet index read from sheetModel; it then wires the shapes
	 * manager, restores the incoming sheet's saved view, clears the search text and reports the
	 * new selection.
	 */
	private void switchSheet(SheetAccess sheet, an workbook)
	{
		// save the view state of the current sheet
		saveViewState();
		sheetModel = sheet;

		_shapesManager = null;
		if (_workBook != workbook)
		{
			if (_workBook != null)
			{
				_workBook.a(null);
			}
			_workBook = workbook;
			if (_workBook != null) _workBook.a(this);
			if (savedStates != null) savedStates.clear();
		}
		_shapesManager = sheetModel.getDataModel();
		if (_shapesManager != null)
		{
			_shapesManager.setEnabled(false);
			_shapesManager.setClickListener(this);
			_shapesManager.setSelectionListener(this);
			_shapesManager.initialize(_activity, this, _workBook.bmz());
			_shapesManager.clearSelection();
			_shapesManager.attachAllToSheet(_workBook, getActiveSheetIndex());
		}

		resetMetrics();

		restoreSheetView();
		if (_activity != null)
		{
			_activity.setSearchText(null);
		}

		postInvalidate();
		updateColumnOffsets();
		updateRowOffsets();
		updateFrozenScroll();

		statusListener.onMessage(getSelectedText(true), getSelectionAddress());
	}

	/**
	 * Replaces search text inside one cell: the formatted, uncached text goes through
	 * TextUtils2.replace with value, displayText and the italic flag, is written back with the
	 * locale's date format, and net._value is added to pendingData.anchorRow, which load and
	 * exportRange test to keep or cancel their batch. A missing cell or null text changes nothing.
	 */
	private void replaceInCell(Context context, CellData pendingData) throws IOException
	{
		org.apache.poi.hssf.usermodel.f cell = sheetModel.getCell(pendingData._row, pendingData._col);
		if (cell != null)
		{
			String formattedValue = formatCellValue(cell, false, false, false);
			if (formattedValue != null)
			{
				IntRef net = new IntRef();
				String replacedValue = TextUtils2.replace(formattedValue, pendingData.value, pendingData.displayText, pendingData.italic, net);
				DateFormat format = android.text.format.DateFormat.getDateFormat(context);
				sheetModel.setCellText(pendingData._row, pendingData._col, replacedValue, format);
				pendingData.anchorRow += net._value;
			}
		}
	}

	/**
	 * Acts only on ACTION_DOWN and classifies the touch into headerMode for shape hit tests; an
	 * error falls back to 4.
	 */
	private void updateTouchRegion(MotionEvent event)
	{
		if (event != null)
		{
			try
			{
				if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN)
				{
					boolean isFrozen = sheetModel.hasFrozenPanes();
					if (!isFrozen)
					{
						this.headerMode = 4;
					}
					else
					{
						float y = event.getY();
						float x = event.getX();
						int frozenX = 0, frozenY = 0;
						int rowH = getRowHeight();
						int currentHeaderWidth = this.contentWidth;

						this.headerMode = 4;
						// compute the left and top rectangles of the frozen regions
						if (isFrozen)
						{
							frozenY = sheetModel.getFrozenHeight();
							frozenX = sheetModel.getFrozenWidth();
						}
						if (isFrozen)
						{
							rowH++;
							// y above the frozen-row boundary gives mode 2; an x left of the
							// frozen-column boundary then turns it into 1, or into 3 on its own.
							if ((frozenY > 0) && (y < getRowOffset(frozenY) + (currentHeaderWidth + 1)))
							{
								this.headerMode = 2;
							}
							if ((frozenX > 0) && (x < getColumnOffset(frozenX) + rowH))
							{
								if (2 == headerMode)
									this.headerMode = 1;
								else
									this.headerMode = 3;
							}
						}
					}
				}
			}
			catch (Throwable th)
			{
				headerMode = 4;
			}
		}
	}

	/**
	 * Left padding is the row-header width plus 3 and top padding the column-header height plus 3;
	 * setPadding runs only when the left value changes, since each call asks for a new layout.
	 */
	private void updatePadding(IntRect pos)
	{
		int offset = getScrollMargin(pos.top) + 3;
		// reset the padding only when the header width changes
		if (leftPadding != offset)
		{
			setPadding(offset, getRowHeight() + 3, 1, 1);
			leftPadding = offset;
		}
	}

    /**
     * Extend mode: while true, selectCell spans from the anchor cell instead of moving a single
     * cursor; updateSelection flips it around one move for shift-arrow keys.
     */
    private boolean dragMode;

    /**
     * Screen y of the frozen-row boundary from the last drawFrozenLines, 0 without frozen panes;
     * scrollPageDown and scrollPageUp measure the page below it.
     */
    private int frozenY;

    protected RenderOptions cellPaintStyle;

    /**
     * Cached column-header height in pixels from getRowHeight; -1 means stale and is set by
     * resetMetrics.
     */
    int pendingRow = -1;

    /**
     * Cached width of one default character in pixels; -1 means stale, set by resetMetrics and
     * refilled by getDefaultCharWidth.
     */
    float columnUnit = -1.0F;

    /**
     * Set after a handle drag that moved and consumed by the next onDraw, which then calls
     * showPrevPageLater.
     */
    private boolean needsRefresh = false;

    /**
     * Active table filter, or null; while set it owns the selection returned by
     * getCurrentSelection, the resizer in cache and the copy-range drawing, and commitPending ends
     * it.
     */
    public TableFilter cellEditor2 = null;

    /**
     * Answer of getSelectionCellTypes: first is set when some cell of the selection is merged,
     * colsChanged when some cell is missing or not merged.
     */
    public class Flags {
        public boolean first = false;
        public boolean colsChanged = false;
    }

    public void resetZoom() {
        setZoom(75);
    }

    /**
     * Rounds up to the next multiple of ten, so 75 becomes 80 and 80 becomes 90, capped at 150;
     * errors are swallowed.
     */
    public void zoomIn() {
        try {
            int newZoom = (zoomPercent + 10) / 10 * 10;
            setZoom(newZoom <= 150 ? newZoom : 150);
        } catch (Throwable e) {
        }
    }

    /**
     * Rounds down to the previous multiple of ten, (zoom - 1) / 10 * 10, so 75 gives 70 and 70
     * gives 60, floored at 25.
     */
    public void zoomOut() {
        try {
            int newZoom = (zoomPercent - 10 + 10 - 1) / 10 * 10;
            setZoom(newZoom >= 25 ? newZoom : 25);
        } catch (Throwable e) {
        }
    }

    /**
     * Changes the zoom while keeping the document point under the view centre in place, converting
     * positions to 100 percent before the switch and back after. Example: _scrollX 300, width 600
     * and zoom 75 give a centre of (300 + 300) * 100 / 75 = 800; at zoom 100 the new _scrollX is
     * 800 - 300 = 500. The offset arrays are not rebuilt here; setZoom does that next.
     */
    private void applyZoom(int newZoom) {
        // 25 % is the smallest zoom and 150 % is the biggest
        if (newZoom <= 150 && newZoom >= 25) {
            if (newZoom != zoomPercent) {
                int halfWidth = getWidth() >> 1;
                int halfHeight = getHeight() >> 1;

                int prevX = (_scrollX + halfWidth) * 100 / zoomPercent;
                int prevY = (_scrollY + halfHeight) * 100 / zoomPercent;
                int prevFrozenX = _fr_scrollX * 100 / zoomPercent;
                int prevFrozenY = _fr_scrollY * 100 / zoomPercent;
                zoomPercent = newZoom;
                columnModel.setZoom(zoomPercent);

                invalidateLayout();
                _scrollX = prevX * zoomPercent / 100 - halfWidth;
                _scrollY = prevY * zoomPercent / 100 - halfHeight;
                _fr_scrollX = prevFrozenX * zoomPercent / 100;
                _fr_scrollY = prevFrozenY * zoomPercent / 100;
            }
        }
    }

    /**
     * The parameter is a column index at every call site; true only when an autofilter exists and
     * the index lies within its bkv()..bfA() span, the span drawCells puts buttons on, so such
     * cells give up room for the button.
     */
    private boolean isRowInSheet(int row) {
        boolean result = false;
        w sheet = sheetModel.getAutoFilter();
        if (sheet != null) {
            result = (row >= sheet.bkv() && row <= sheet.bfA());
        }
        return result;
    }

    /**
     * Size of an autofilter button for a given cell height: four pixels less, at least 0 and at
     * most getHeaderSize(). Example: 20 gives 16 unless the header size is smaller.
     */
    private int clampLeftOffset(int offset) {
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
                topRow++;
                break;
            }
        }

        // Example: text in row 1, numbers in rows 2 and 3, nothing in row 4, asked for row 5: row
        // 4 is passed as a leading blank, rows 3 and 2 are numbers, row 1 stops the walk, and the
        // range spans rows 2 to 4.
        if (found) {
            if (topRow < minRow)
                topRow = minRow;

            la = new org.apache.poi.hssf.b.b(topRow, row - 1, col, col);
        }

        return la;
    }

    /**
     * Zooms so the same cell stays under the pinch focus: records the index under the focus and
     * the offset inside it, switches the zoom and rebuilds the offset arrays, scales the inner
     * offset with rounding to nearest, then sets the scroll that brings index and offset back
     * under the focus and clamps it. Example: an inner offset of 10 going from 75 to 100 percent
     * becomes (37 + 1000) / 75 = 13.
     */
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

        int prevFrozenX = _fr_scrollX * 100 / prevZoom;
        int prevFrozenY = _fr_scrollY * 100 / prevZoom;

        _fr_scrollX = prevFrozenX * newZoom / 100;
        _fr_scrollY = prevFrozenY * newZoom / 100;

        zoomPercent = newZoom;
        columnModel.setZoom(zoomPercent);

        invalidateLayout();
        updateColumnOffsets();
        updateRowOffsets();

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
        // Example: text in column 1, numbers in columns 2 and 3, column 4 empty, asked from column
        // 5: the range covers columns 2 to 4 of that row.
        if (found) {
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

    /**
     * Restores a saved view: switches sheets when the state belongs to another one, reselects the
     * saved range and restores the scroll; the frozen scroll is kept only when the now-current
     * sheet has frozen panes, else reset to zero. Sheet tabs are refreshed only after a sheet
     * switch.
     */
    @Override
    public void onObjectChanged(Object hint) {
        if (hint instanceof TableViewState) {
            TableViewState viewState = (TableViewState) hint;
            boolean sheetChanged = getActiveSheetIndex() != viewState._sheetIdx;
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
        return sheetModel == null ? null : sheetModel.getAutoFilter();
    }

    protected void invalidateLayout() {
        resetMetrics();
        sheetModel.clearCache();
    }

    public boolean isFrozen() {
        return sheetModel.hasFrozenPanes();
    }

    /**
     * Callback for changed contents: drops cached metrics, redraws and rebuilds both offset arrays
     * before recomputing the frozen scroll, which reads them.
     */
    @Override
    public void onSheetContentChanged() {
        resetMetrics();
        postInvalidate();
        updateColumnOffsets();
        updateRowOffsets();
        updateFrozenScroll();
    }

    /**
     * Size changes keep the metrics, so only the offsets are rebuilt before the frozen scroll is
     * recomputed.
     */
    @Override
    public void onSheetSizesChanged() {
        updateColumnOffsets();
        updateRowOffsets();
        postInvalidate();
        updateFrozenScroll();
    }

    /**
     * With frozen panes, resets the frozen scroll: frozen rows or columns reaching past the middle
     * of the area below or beside the header are scrolled until their far edge sits about
     * mid-view, smaller ones get 0. Example: frozen rows ending at 700 in a 1000-pixel view with a
     * 40-pixel header give _fr_scrollY = 700 - 480 = 220. Without frozen panes nothing changes.
     */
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

                int frozenRow = sheetModel.getFrozenHeight();
                int frozenCol = sheetModel.getFrozenWidth();
                int w = getWidth();
                int h = getHeight();
                _fr_scrollX = _fr_scrollY = 0;
                if (frozenRow > 0) {
                    _fr_scrollY = getRowOffset(frozenRow) - (h - rowHeight) / 2;
                    if (_fr_scrollY < 0)
                        _fr_scrollY = 0;
                }
                if (frozenCol > 0) {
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

    /**
     * Style shown for the selection: when isAllRows() holds the left column's style, when
     * isAllColumns() holds the top row's style, otherwise the top-left cell's style if that cell
     * exists; each falls back to the workbook default. Negative corners from header selections
     * count as 0.
     */
    public org.apache.poi.hssf.usermodel.g getSelectedStyle() {
        int row = _selection.top;
        int col = _selection.left;
        if (row < 0)
            row = 0;
        if (col < 0)
            col = 0;

        org.apache.poi.hssf.usermodel.g result = null;
        if (_selection.isAllRows()) {
            result = sheetModel.getColumnStyle(col);
            if (result == null)
                result = _workBook.dM(org.apache.poi.hssf.a.p.getDefaultXfIndex());
        } else if (_selection.isAllColumns()) {
            af rEl = sheetModel.getRow(row);
            result = rEl == null ? _workBook.dM(org.apache.poi.hssf.a.p.getDefaultXfIndex())
                    : rEl.blC();
            if (result == null)
                result = _workBook.dM(org.apache.poi.hssf.a.p.getDefaultXfIndex());
        } else {
            if (isValidCell(row, col)) {
                org.apache.poi.hssf.usermodel.f cell = sheetModel.getCell(row, col);
                if (cell != null)
                    return cell.bis();
            }

            result = _workBook.dM(org.apache.poi.hssf.a.p.getDefaultXfIndex());
        }

        return result;
    }

    /**
     * Scans the selection clipped to the sheet's used extent, which can be large; a cell counts as
     * merged when bic() returns a region.
     */
    public Flags getSelectionCellTypes() {
        Flags result = new Flags();
        int startRow = _selection.top;
        int startCol = _selection.left;
        int endRow = _selection.bottom;
        int endCol = _selection.right;
        int lastRow = sheetModel.getRowCount();
        int lastCol = sheetModel.getOutlineLevelCount();
        if (endCol > lastCol)
            endCol = lastCol;
        if (endRow > lastRow)
            endRow = lastRow;
        for (int i = startRow; i <= endRow; i++)
            for (int j = startCol; j <= endCol; j++) {
                org.apache.poi.hssf.usermodel.f cell = sheetModel.getCell(i, j);
                if (cell != null && cell.bic() != null)
                    result.first = true;
                else
                    result.colsChanged = true;
            }

        return result;
    }

    /**
     * Scrolls one page down and moves the selection to the row that now sits where the cursor was
     * on screen. The page is the view height minus the frozen rows and the header; a cursor inside
     * the frozen rows is treated as just below them. Exceptions are swallowed.
     */
    public void scrollPageDown() {
        try {
            int yFrom = getRowScrollPosition(_selection.top);
            int s = yFrom >= frozenY ? yFrom : (frozenY + 2);
            int height = getRowHeight();
            scrollBy(0, getHeight() - frozenY - height - 2);
            s -= height + 2;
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
            scrollBy(0, -(getHeight() - frozenY - height - 2));
            s -= height + 2;
            s = getRowIndexAt(s);
            selectAndNotify(s, _selection.left);
        } catch (Throwable e) {
        }
    }

    public void clearCacheAndRedraw() {
        sheetModel.clearCache();
        invalidate();
    }

    /**
     * Stores selection, scroll and zoom for the active sheet, creating the entry on first use and
     * overwriting it in place afterwards; the returned object is that stored entry, so for one
     * sheet each call hands back the same instance.
     */
    public TableViewState saveViewState() {
        if (savedStates == null)
            savedStates = new android.util.SparseArray<TableViewState>();
        // store under current sheet index
        int index = getActiveSheetIndex();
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
        return sheetModel.getTextInSelection(_selection, cellPaintStyle, columnModel, getDefaultCharWidth());
    }

    /**
     * Clears the selected range through sheetModel.deleteRange, redraws and asks the activity to
     * refresh its menu.
     */
    public void clearSelectionContents() throws IOException {
        sheetModel.deleteRange(_selection);
        clearCacheAndRedraw();
        if (_activity != null)
            _activity.refreshMenuAsync();
    }

    public boolean isModified() {
        return dragMode;
    }

    public void commitEdit() {
        clearCacheAndRedraw();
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

    /**
     * Returns an empty string without a sheet model or on any exception.
     */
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
        return result;
    }

    /**
     * While an editor is active, puts the selection back on the cell where editing started,
     * widened to its merged region. In every case it then commits a pending table filter and
     * leaves edit mode, which turns refreshing back on.
     */
    public void finishEdit() {
        if (cellEditor != null) {
            _selection.selectCell(activeRow, activeColumn);
            anchorRow = activeRow;
            anchorCol = activeColumn;
            if (activeRow != -1 && activeColumn != -1) {
                org.apache.poi.hssf.usermodel.f cell = sheetModel.getCell(activeRow, activeColumn);
                if (cell != null) {
                    org.apache.poi.hssf.b.b address = cell.bic();
                    if (address != null) {
                        _selection.setRange(address.aXz(), address.aWD(), address.aXA(), address
                                .aWE(), activeRow, activeColumn);
                        _selection.selRow = activeRow;
                        _selection.selCol = activeColumn;
                    }
                }
            }
        }
        commitPending(false);
        setSelectionMode((SelectionManager) null);
    }

    public boolean isEditing() {
        return cellEditor != null;
    }

    /**
     * These four synchronized getters expose the flags editing, isSearching, busy and importing,
     * in that order.
     */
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

    /**
     * Wires the listeners and initializes the shapes manager of the current sheet; unlike
     * switchSheet it does not clear the shape selection or attach shapes to the sheet.
     */
    public void initShapesManager() {
        _shapesManager = sheetModel.getDataModel();
        if (_shapesManager != null) {
            _shapesManager.setClickListener((com.fenlerel.office.excel.drawing.ShapeSelector.ShapeClickListener) this);
            _shapesManager.setSelectionListener((com.fenlerel.office.excel.drawing.ShapeSelector.ShapeSelectionListener) this);
            _shapesManager.initialize(_activity, this, _workBook.bmz());
        }
    }

    /**
     * Rebuilds columnOffsets from row heights (getColumnWidthChars) with getRowCount() + 1
     * entries. Example: heights 20, hidden, 30 give [0, 21, 21, 52]; the hidden row shares its
     * offset with the next row, which the binary searches resolve by taking the last equal entry.
     * Shape loading is cancelled first since positions change; on any error the array stays null.
     */
    protected void updateColumnOffsets() {
        try {
            refreshShapes();
            if (printMode && _activity != null && _activity.cellEditor2 != null)
                _activity.cellEditor2.clearColumnCache();
            columnOffsets = null;
            if (sheetModel != null) {
                int colCount = sheetModel.getRowCount() + 1;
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

    /**
     * Rebuilds columnPositions from column widths with enough entries for both
     * getOutlineLevelCount() + 1 and getColumnCount() + 2; entries follow the same rule as
     * columnOffsets, one separator pixel per visible column.
     */
    protected void updateRowOffsets() {
        try {
            refreshShapes();
            if (printMode && _activity != null && _activity.cellEditor2 != null)
                _activity.cellEditor2.clearRowCache();
            columnPositions = null;
            if (sheetModel != null) {
                int colCount = sheetModel.getOutlineLevelCount() + 1;
                int maxCol = sheetModel.getColumnCount();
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
                this.statusListener.showMessage(ecf.bma().toString());
        }
    }

    /**
     * The table filter's selection wins, then the editor's current one, then the view's own, so
     * selection changes made through this land in whichever mode is active.
     */
    public Selection getCurrentSelection() {
        return cellEditor2 != null ? cellEditor2.selection : cellEditor == null ? _selection : cellEditor.getCurrentSelection();
    }

    public int getFrozenRowCount() {
        return sheetModel.hasFrozenPanes() ? sheetModel.getFrozenHeight() : 0;
    }

    public int getFrozenColCount() {
        return sheetModel.hasFrozenPanes() ? sheetModel.getFrozenWidth() : 0;
    }

    /**
     * Base size of autofilter buttons, scaled with the zoom.
     */
    public int getHeaderSize() {
        return columnModel.scaleSize(14);
    }

    /**
     * Returns the sheet's default row height in pixels; getRowOffset, rowIndexAt, findColumnAt and
     * getMaxScrollY use it for rows past the cached array.
     */
    public int getFrozenWidth() {
        return columnModel.heightToPixels(sheetModel.getDefaultRowHeight());
    }

    /**
     * Default column width in 1/256 character units times the character width, rounded. Example:
     * 2304 units at 7 pixels per character give (16128 + 128) / 256 = 63 pixels.
     */
    public int getScaledDefaultWidth() {
        float width = columnUnit < 0 ? getDefaultCharWidth() : columnUnit;
        final int width256th = sheetModel.getDefaultColumnWidth();
        width *= width256th;
        return (int) (((width + 128) / 256));
    }

    /**
     * Character width in pixels at the current zoom, measured once through columnModel and cached
     * until resetMetrics.
     */
    public float getDefaultCharWidth() {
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

    /**
     * A1-style address of the selected cell, using the first cell of its merged region; negative
     * indexes from header selections count as 0. Example: column 27, row 4 gives "AB5".
     */
    public String getSelectionAddress() {
        int c = _selection.selCol;
        int r = _selection.selRow;
        org.apache.poi.hssf.usermodel.f cell = sheetModel.getCell(r, c);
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

    /**
     * Column-header height cached by getRowHeight, or -1 when getRowHeight has not run since the
     * last resetMetrics; touch code subtracts it to turn view y into body y.
     */
    protected int getPendingRow() {
        return pendingRow;
    }

    /**
     * Row-header width from the last getScrollMargin call; touch code subtracts it to turn view x
     * into body x.
     */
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

            if (_selection.isAllRows()) {
                endRow = sheetModel.getRowCount();
                startRow = 0;
            }
            if (_selection.isAllColumns()) {
                endCol = sheetModel.getOutlineLevelCount();
                startCol = 0;
            }

            // Example: 40 rows by 26 columns is 1040 cells, over the limit, so no summary;
            // whole-row or whole-column selections are first widened to the used extent.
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
                            // A merged region contributes once, through its first cell; formulas
                            // count by their cached result type.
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
                        return result;
                    }
                }
            }

            if (_activity == null)
                return result;

            // A single number yields no summary either: at least two numeric cells are needed.
            if (numberCells <= 1)
                return result;

            // The sum and the average each choose their formatter through HSSFDataFormatter.ac.
            Format formatter = HSSFDataFormatter.ac(acc) ? HSSFDataFormatter.eHm : HSSFDataFormatter.eHo;

            final CharSequence sumLabel = _activity.getText(AppResources.AppStrings.sum);

            result = sumLabel + "=";
            result += formatter.format(new Double(acc));
            final CharSequence avg = _activity.getText(AppResources.AppStrings.average);
            result += "   " + avg + "=";

            acc /= numberCells;

            formatter = HSSFDataFormatter.ac(acc) ? HSSFDataFormatter.eHm
                    : HSSFDataFormatter.eHo;
            result += formatter.format(new Double(acc));
        }
        return result;
    }

    /**
     * Deletes the selected shape, as an image or as a sheet object; errors are printed and
     * reported to the activity.
     */
    public void showShapeProperties() {
        try {

            if (_shapesManager != null) {
                com.fenlerel.office.excel.drawing.CellShape shape = _shapesManager.getSelectedShape();
                if (shape != null) {
                    if (shape instanceof com.fenlerel.office.excel.drawing.ImageCell)
                        deleteImage((com.fenlerel.office.excel.drawing.ImageCell) shape);
                    else if (shape instanceof com.fenlerel.office.excel.drawing.SheetObjectView) {
                        deleteChartShape((com.fenlerel.office.excel.drawing.SheetObjectView) shape);
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            if (_activity != null)
                _activity.reportError(e);
        }
    }

	protected int prevCursorRow = 0;

	protected int prevCursorColumn = 0;

	private int lastTapX = -1;

	public String getShapeFileName()
	{
		aj sh = sheetModel.getSheet();
		if (sh != null)
		{
			ShapeSelector s = sh.AN();
			if (s != null)
			{
				CellShape sel = s.getSelectedShape();
				if (sel instanceof ImageCell)
				{
					ImageCache.ImageEntry e = ((ImageCell) sel).getEntry();
					if (e != null)
						return e.getFileName();
				}
			}
		}
		return null;
	}

	public void resetPendingRefresh()
	{
		isContextMenuPending = false;
	}

	public int getDragRow()
	{
		return downX;
	}

	public int getDragCol()
	{
		return downY;
	}

	/**
	 * Starts a table filter on a plain range only; a range TableFilter.isBlocked rejects gets a
	 * toast and false. While it runs, the filter's resizer replaces cache and refreshing is off;
	 * commitPending undoes both.
	 */
	public boolean startTableFilter()
	{
		boolean result = false;
		if (cellEditor2 == null)
		{
			if (!_selection.isAllColumns() && !_selection.isAllRows())
			{
				aj sh = getCurrentSheet();
				if (TableFilter.isBlocked(sh, _selection))
				{
					Toast.makeText(_activity, R.string.table_filter_not_allowed, Toast.LENGTH_LONG)
							.show();
				}
				else
				{
					result = true;
					cellEditor2 = new TableFilter(_activity, sh, _selection);
					cellEditor2.start();
					cache = cellEditor2.selectionResizer;
					_activity.setRefreshEnabled(false);
					postInvalidate();
				}
			}
		}
		return result;
	}

	public boolean isReadOnly()
	{
		org.apache.poi.hssf.usermodel.g es = getSelectedStyle();
		return org.apache.poi.hssf.usermodel.al.n(es);
	}

	public boolean hasAnchor()
	{
		org.apache.poi.hssf.usermodel.f entry = getActiveCell();
		return ((entry != null) && (entry.bic() != null));
	}

	/**
	 * During editing or filtering these return the cell where editing started rather than the
	 * current selection, so loadFile writes into that cell even after a range was picked.
	 */
	public int getSelectionTop()
	{
		return ((cellEditor == null) && (cellEditor2 == null)) ? _selection.top
				: activeRow;
	}

	public int getSelectionLeft()
	{
		return ((cellEditor == null) && (cellEditor2 == null)) ? _selection.left
				: activeColumn;
	}

	/**
	 * Inserts a SUM formula next to the selection; whole-row and whole-column selections do
	 * nothing and errors are swallowed. When the summed range overlaps the autofilter area
	 * (isRangeVisible), SUBTOTAL with function 9 is written instead, which leaves out rows the
	 * filter hides.
	 */
	public void insertSum()
	{
		if (!_selection.isAllRows() && !_selection.isAllColumns())
		{
			try
			{
				if (_selection.isSingleCell())
				{
					// Single cell selected. Apply autosum.
					org.apache.poi.hssf.b.b ra = findMergedRowSpan(_selection.top,
							_selection.left, 0);
					if (ra == null)
						ra = findMergedColumnSpan(_selection.top,
								_selection.left, 0);

					String txt = "=SUM()";
					// Without numbers above or to the left, the activity opens the function picker
					// for SUM and nothing is written.
					if (ra == null)
					{
						if (_activity != null)
						{
							_activity.onFunctionPicked("SUM");
							return;
						}
					}
					else
					{
						boolean filtered = isRangeVisible(ra);
						String rangeText = org.apache.poi.hssf.b.d.r(ra);
						if (!filtered)
						{
							txt = "=SUM(" + rangeText + ")";
						}
						else
						{
							txt = "=SUBTOTAL(9," + rangeText + ")";
						}
					}
					try
					{
						this.loadFile(_activity, txt);
					}
					catch (Throwable e)
					{
						ErrorDialogs.showError(_activity, e);
					}
					statusListener.onMessage(getSelectedText(true),
							getSelectionAddress());
				}
				else if (_selection.top != _selection.bottom)
				{
					// A range of cells on more than one row is selected: the sum
					// goes into the first column whose cell below the selection
					// is empty.
					int left = _selection.left;
					int right = _selection.right;
					int bottom = _selection.bottom;
					int top = _selection.top;
					// Only the first column whose cell below the selection is free is used, and
					// the method returns there whether or not numbers were found above it.
					// Example: A1:C3 with A4 filled and B4 empty writes into B4 the sum of column
					// B's numbers in rows 1 to 3.
					for (int cv = left; cv <= right; cv++)
					{
						// Now iterate over columns
						org.apache.poi.hssf.usermodel.f entry = sheetModel.getCell(bottom + 1,
								cv);
						boolean freeTarget = entry == null || entry.big() == 3;
						if (freeTarget)
						{
							org.apache.poi.hssf.b.b cra = findMergedRowSpan(bottom + 1, cv, top);
							if (cra != null)
							{
								String rangeText = org.apache.poi.hssf.b.d.r(cra);
								boolean filtered = isRangeVisible(cra);
								String sum = "";
								if (!filtered)
								{
									sum = "=SUM(" + rangeText + ")";
								}
								else
								{
									sum = "=SUBTOTAL(9," + rangeText + ")";
								}
								this.selectCell(bottom + 1, cv);
								this.loadFile(_activity, sum);
								statusListener.onMessage(getSelectedText(true),
										getSelectionAddress());
							}
							return;
						}
					}
				}
				else
				{
					// A single row of cells is selected: the sum goes into the
					// cell right of the selection if it is empty.
					org.apache.poi.hssf.usermodel.f entry = sheetModel.getCell(_selection.top,
							_selection.right + 1);
					// A single-row range sums leftwards from the cell right of it down to the
					// selection's first column, only when that cell is free.
					boolean freeTarget = entry == null || entry.big() == 3;
					if (freeTarget)
					{
						org.apache.poi.hssf.b.b cra = this.findMergedColumnSpan(
								_selection.top, _selection.right + 1, _selection.left);
						if (cra != null)
						{
							String rangeText = org.apache.poi.hssf.b.d.r(cra);
							boolean filtered = isRangeVisible(cra);
							String sum = "";
							if (!filtered)
							{
								sum = "=SUM(" + rangeText + ")";
							}
							else
							{
								sum = "=SUBTOTAL(9," + rangeText + ")";
							}
							this.selectCell(_selection.top, _selection.right + 1);
							this.loadFile(_activity, sum);
							statusListener.onMessage(getSelectedText(true),
									getSelectionAddress());
						}
					}
				}
			}
			catch (Throwable e)
			{
			}
		}
	}

	/**
	 * Each of these three builds a new style from bmm(), sets one value with dl() and applies it
	 * to the selection through applyFormatting; errors are swallowed.
	 */
	public void setCellStyle5()
	{
		try
		{
			org.apache.poi.hssf.usermodel.g es = _workBook.bmm();
			es.dl((short) 5);
			applyFormatting(es, null);
		}
		catch (Throwable e)
		{
		}
	}

	public void setCellStyle9()
	{
		try
		{
			org.apache.poi.hssf.usermodel.g es = _workBook.bmm();
			es.dl((short) 9);
			applyFormatting(es, null);
		}
		catch (Throwable e)
		{
		}
	}

	public void setCellStyle0()
	{
		try
		{
			org.apache.poi.hssf.usermodel.g es = _workBook.bmm();
			es.dl((short) 0);
			applyFormatting(es, null);
		}
		catch (Throwable e)
		{
		}
	}

	/**
	 * Same pattern, setting ds(0) and hs(true) before applying.
	 */
	public void setWrapStyle()
	{
		try
		{
			org.apache.poi.hssf.usermodel.g es = _workBook.bmm();
			es.ds((short) 0);
			es.hs(true);
			applyFormatting(es, null);
		}
		catch (Throwable e)
		{
		}
	}

	public ColumnModel getZoom()
	{
		return columnModel;
	}

	public int getTextHeight()
	{
		return textHeight;
	}

	public int getSelectionScreenX()
	{
		return prevCursorRow;
	}

	public int getSelectionScreenY()
	{
		return prevCursorColumn;
	}

	public boolean hasSpanningSelection()
	{
		return needsRedraw;
	}

	public int getSelectionHeight()
	{
		return lastDrawnRow;
	}

	public int getSelectionWidth()
	{
		return lastDrawnCol;
	}

	public int getScrollAnchorX()
	{
		return ((lastTapX < 0) || (anchorLeft == _selection.left)) ? getSelectionScreenX()
				: lastTapX;
	}

	private int lastTapWidth = -1;

	public int getScrollAnchorY()
	{
		return ((lastTapWidth < 0) || (anchorLeft == _selection.left)) ? getSelectionWidth()
				: lastTapWidth;
	}

	public int getAnchorLeft()
	{
		return anchorLeft;
	}

	public int getSheetRowCount()
	{
		return sheetModel.getRowCount();
	}

	/**
	 * Cancels shapes that are still loading; the offset rebuilders call it first because shape
	 * positions depend on the offsets.
	 */
	public void refreshShapes()
	{
		if (_shapesManager != null)
		{
			_shapesManager.cancelShapeLoading();
		}
	}

	/**
	 * Visible row and column indexes for the current scroll, in the same IntRect layout that
	 * onDraw builds.
	 */
	public IntRect getVisibleRange()
	{
		Rect r = new Rect();
		int scrolllX = _scrollX + _fr_scrollX;
		int scrolllY = _scrollY + _fr_scrollY;
		r.set(scrolllX, scrolllY, getWidth() + scrolllX, getHeight()
				+ scrolllY);
		int top = getTopRow(r);
		int bottom = getBottomRow(r);
		int left = getLeftColumn(r);
		int right = getColumnAt(r);
		return new IntRect(top, bottom, left, right);
	}

	public int getScrollOffsetX()
	{
		return _scrollX + _fr_scrollX;
	}

	public int getScrollOffsetY()
	{
		return _scrollY + _fr_scrollY;
	}

	public void redrawShapes()
	{
		if (_shapesManager != null)
		{
			onShapeSelected(_shapesManager.getSelectedShape());
		}
	}

	/** Draws the selected shape one step later, over the shape that followed it. */
	public void bringShapeForward()
	{
		moveSelectedShape(1);
	}

	/** Draws the selected shape one step earlier, under the shape that preceded it. */
	public void sendShapeBackward()
	{
		moveSelectedShape(-1);
	}

	/**
	 * Changes drawing order by removing the selected shape and reinserting it one index later or
	 * earlier, then selecting it there. Nothing happens for a negative index or at either end;
	 * example: with three shapes, moving index 2 forward targets 3, which equals the count, so it
	 * stops.
	 */
	private void moveSelectedShape(int step)
	{
		if (_shapesManager == null)
			return;
		CellShape shape = _shapesManager.getSelectedShape();
		int index = _shapesManager.indexOfShape(shape);
		int target = index + step;
		if (index < 0 || target < 0 || target >= _shapesManager.getShapeCount())
			return;
		_shapesManager.removeShapeAt(index);
		_shapesManager.insertShape(target, shape);
		_shapesManager.selectShape(target);
		postInvalidate();
	}

	/**
	 * Resets the selected image in one batch framed by view-state commands; other shapes are
	 * ignored and errors are printed and reported.
	 */
	public void resetImage()
	{
		try
		{
			if (_shapesManager != null)
			{
				CellShape shape = _shapesManager.getSelectedShape();
				if (shape != null && (shape instanceof ImageCell))
				{
					int sheetIdx = this.getActiveSheetIndex();
					sheetModel.beginBatch();
					saveViewStateBefore();
					ResetImageCommand cmd = new ResetImageCommand();
					cmd.setShape(_activity, _workBook, sheetIdx, (ImageCell) shape);
					sheetModel.execute(cmd);
					saveViewStateAfter();
					sheetModel.endBatch();
				}
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			if (_activity != null)
				_activity.reportError(e);
		}
	}

	@Override
	public void onScrolled(int scrollX, int scrollY)
	{
		if (listener != null)
			listener.notifyScrollChanged();
	}

	public float measureColumnWidth(TextPaint ps, ColumnModel cm, int row, int column, boolean simulate)
	{
		float result = 0;
		if (ps == null)
		{
		}
		else if (sheetModel == null)
		{
		}
		else
		{
			org.apache.poi.hssf.usermodel.f cv = sheetModel.getCell(row, column);
			if (cv == null)
			{
			}
			else
			{
				String theText = formatCellValue(cv, simulate, false, false);
				if (theText == null)
				{
				}
				else
				{
					org.apache.poi.hssf.usermodel.g es = cv.bis();
					if (es == null)
					{
						af r = sheetModel.getRow(row);
						if (r != null)
							es = r.blC();
						if (es == null)
							es = sheetModel.getColumnStyle(column);
					}
					if ((es != null) && (_workBook != null))
					{
						x f = org.apache.poi.hssf.usermodel.al.a(es, _workBook);
						ps.setTypeface(700 == f.bkS() ? (f.bkP() ? Typeface.create(f.oQ(), Typeface.BOLD_ITALIC)
								: Typeface.create(f.oQ(), Typeface.BOLD))
								: (f.bkP() ? Typeface.create(f.oQ(), Typeface.ITALIC)
										: Typeface.create(f.oQ(), Typeface.NORMAL)));
						ps.setTextSize(cm.scaleSize(f.bkO()));
					}
					else
					{
						ps.setTypeface(Typeface.DEFAULT);
						ps.setTextSize(12.0f);
					}
					int len = theText.length();
					Rect fr = new Rect();
					if (len <= 0)
					{
					}
					else
					{
						ps.getTextBounds(theText, 0, len, fr);
						float ds;
						if (columnUnit < 0)
							ds = getDefaultCharWidth();
						else
							ds = columnUnit;
						float w = fr.width();
						if (es != null && es.biJ())
							w += es.biI() * 3.0f * ds;
						// width in 1/256 of a character unit
						result = (w + ds / 2) / ds * 256;
					}
				}
			}
		}
		return result;
	}

	protected int drawRow(int row, Canvas canvas, Paint paintIn, IntRect vr, int columnSeparatorSize,
			int rowSeparatorSize, int top, Rect r, Rect tempRect, int logicalWidth, int limitTop)
	{
		// draw a row
		int rowHeight = getColumnExtent(row);
		if (rowHeight != 0)
		{
			r.top = top;
			r.bottom = top + rowHeight - 1;

			tempRect.top = top - 1 - 1;
			tempRect.bottom = top + rowHeight + 1;
			if (tempRect.bottom >= limitTop)
			{
				if (tempRect.top < limitTop)
					tempRect.top = limitTop;

				int column = vr.right;
				boolean firstVisibleColumnReached = false;

				int split_column = -1;

				if (sheetModel.hasFrozenPanes())
					split_column = sheetModel.getFrozenWidth();

				int cellLeft;
				if (split_column > 0)
				{
					// frozen columns start at column 0 and ignore the horizontal scroll
					cellLeft = getColumnOffset(0) + rowSeparatorSize + 2 - _fr_scrollX;
					column = 0;
					firstVisibleColumnReached = true;
				}
				else
				{
					cellLeft = getColumnOffset(column) - _scrollX + rowSeparatorSize + 2 - _fr_scrollX;
				}

				tempRect.left = cellLeft;
				tempRect.right = logicalWidth;
				af rw = sheetModel.getRow(row);

				int colBegin = column;
				org.apache.poi.hssf.usermodel.f cv = null;
				if (_selection.top == row)
				{
					prevCursorColumn = r.top;
					lastDrawnRow = rowHeight;

					cv = sheetModel.getCell(_selection.top, _selection.left);
					if (cv != null && cv.bic() != null)
					{

						int firstMergedRow = cv.bic().aXz();
						int lastMergedRow = cv.bic().aXA();
						needsRedraw = true;

						if (firstMergedRow != lastMergedRow)
						{
							lastDrawnRow = 0;
							for (int rowIndex = firstMergedRow; rowIndex <= lastMergedRow; ++rowIndex)
							{
								lastDrawnRow += getColumnExtent(rowIndex);
							}
						}
					}
				}
				while (column <= vr.bottom)
				{
					if (split_column > 0)
					{
						// leaving the frozen columns: continue with the scrolled ones
						if ((firstVisibleColumnReached) && (column >= split_column))
						{
							firstVisibleColumnReached = false;
							if (column < vr.right)
							{
								column = vr.right;
							}
							int frozenRight = tempRect.left;
							cellLeft = getColumnOffset(column) - _scrollX - _fr_scrollX + rowSeparatorSize + 2;
							int row_width = getRowExtent(column);
							// skip the columns hidden under the frozen area
							while (cellLeft + row_width < frozenRight && column <= vr.bottom)
							{
								if (_selection.top == row && _selection.left == column)
								{
									prevCursorRow = cellLeft;
									lastDrawnCol = row_width;
									if (this.needsRedraw && cv != null && cv.bic() != null)
									{
										int firstMergedCol = cv.bic().aWD();
										int lastMergedCol = cv.bic().aWE();
										if (firstMergedCol != lastMergedCol)
										{
											lastDrawnCol = 0;
											for (int i = firstMergedCol; i <= lastMergedCol; ++i)
											{
												lastDrawnCol += getRowExtent(i);
											}
										}
									}
								}
								cellLeft += row_width;
								column++;
								row_width = getRowExtent(column);
							}
							if (column > vr.bottom)
								break;
							tempRect.left = cellLeft;
							if (frozenRight > tempRect.left)
								tempRect.left = frozenRight;
						}
					}

					canvas.clipRect(tempRect, Region.Op.REPLACE);

					int row_width = getRowExtent(column);
					r.left = cellLeft;
					r.right = cellLeft + row_width - 1;
					CellRenderer pf = sheetModel.getCellInRow(rw, row, column, cellPaintStyle,
							columnModel, getDefaultCharWidth());

					int textHeightCurrent = 0;
					if (pf != null)
					{
						textHeightCurrent = pf.getFillColor(canvas, paintIn, r);
					}
					if (_selection.top == row)
					{
						if ((colBegin <= _selection.left) && (column >= _selection.left))
							textHeight = textHeightCurrent;
						if (_selection.left == column)
						{
							prevCursorRow = cellLeft;
							lastDrawnCol = row_width;
							if (this.needsRedraw && cv != null && cv.bic() != null)
							{
								int firstMergedCol = cv.bic().aWD();
								int lastMergedCol = cv.bic().aWE();
								if (firstMergedCol != lastMergedCol)
								{
									lastDrawnCol = 0;
									for (int i = firstMergedCol; i <= lastMergedCol; ++i)
									{
										lastDrawnCol += getRowExtent(i);
									}
								}
							}
						}
					}
					tempRect.left = cellLeft + row_width - 1;
					cellLeft += row_width;
					column++;
					colBegin = column;

				}
				// Row drawing complete: increase top coordinate by the row height
				top += rowHeight;
				return top;
			}
			top += rowHeight;
		}
		return top;
	}

	
	private int headerWidth;

	
	private int frozenX;

	
	int baseZoom = 0;

	
	/**
	 * Render the cells of the given row on a single line.
	 *  
	 * @param row the row index
	 * @param g the canvas to draw on
	 * @param cellStyle the cell paint
	 * @param selection the range of visible cells, in cell units
	 * @param right maximum X-coordinate right bound for the line
	 * @param originX horizontal offset added to the column positions
	 * @param dst1 reusable rectangle for the cell bounds
	 * @param dst2 reusable rectangle for the clipping bounds
	 * @param posY Y-position of the row
	 * @param clippingY the Y-offset for clipping
	 * @param frozenStart left clipping bound for the cells right of the frozen columns
	 * @param drawEdit true to leave room for the edit button
	 * @return new Y-offset of the row for the next line to be rendered 
	 */
	protected int drawRowCells (
			int row, 
			Canvas g,
			Paint cellStyle, 
			IntRect selection,
			int right, 
			int hasSelectionExtents, 
			int originX, 
			Rect dst1, 
			Rect dst2, 
			int posY, 
			int clippingY, 
			int frozenStart,
			boolean drawEdit)
	{
		// don't draw rows marked as hidden
		int rowHeight = getColumnExtent(row);
		if (rowHeight == 0)
			return posY;
		
		dst1.top = posY;
		dst1.bottom = posY + rowHeight - 1;
		
		dst2.top = posY - 1;
		dst2.bottom = posY + rowHeight;
		if (dst2.top < clippingY)
			dst2.top = clippingY;
		
		int frozenVal;
		if (sheetModel.hasFrozenPanes())
			frozenVal = sheetModel.getFrozenWidth();
		else
			frozenVal = -1;
		
		int col = selection.right;
		org.apache.poi.hssf.usermodel.f cell = sheetModel.getCell(row, col);
		
		/* 
		 * If the row is part of a merged block, start at its first column
		 */
		if (cell != null && cell.bic() != null)
		{
			if (row == cell.bic().aXz())
				col = cell.bic().aWD();
		}
		else if (dst2.bottom < clippingY)
		{
			return posY + rowHeight;
		}
		
		boolean inFrozen = false;
		
		/* 
		 * When autoscroll is off, the cell at the selection is not drawn
		 */
		boolean skipSelected = !autoScroll && _selection.top == row;
		
		// go left over blank cells, text of an earlier cell may overflow into them
		int steps = 0;
		while (col > 0 && sheetModel.isBlankAt(row, col) && steps < 80)
		{
			col--;
			steps++;
		}
		
		int cellX;
		
		if (frozenVal > 0)
		{
			cellX = getColumnOffset(0) + originX + 2 - _fr_scrollX;
			col = 0;
			inFrozen = true;
		}
		else
		{
			cellX = getColumnOffset(col) - _scrollX - _fr_scrollX + originX + 2;
		}
		
		dst2.left = cellX;
		
		if (col >= frozenVal && frozenStart > dst2.left)
			dst2.left = frozenStart;
		
		boolean more = true;
		boolean mergedStart = false;
		
		af cellRow = sheetModel.getRow(row);
		
		while (more)
		{	
			int colWidth = getRowExtent(col);
			
			more = col <= selection.bottom;
			
			dst2.right = right;
			
			g.clipRect(dst2, Region.Op.REPLACE);
			g.clipRect(clipBounds);
			
			int next = col + 1;
			int nextX = cellX + colWidth;
			
			// draw the following blank cells, the current cell may overflow into them
			for (; next <= selection.bottom
					&& sheetModel.isBlank(cellRow, next)
					&& (!inFrozen || next < frozenVal); next++)
			{
				if (!inFrozen && next < selection.right)
				{
					next = selection.right;
					nextX = getColumnOffset(next) - _scrollX - _fr_scrollX + originX + 2;
				}
				
				if (mergedStart)
					break;
				
				dst1.left = nextX;
				dst1.right = nextX + getRowInnerHeight(next);
				
				if (dst1.right >= 0 || dst1.left < right)
				{
					if (skipSelected && next == _selection.left)
					{
						skipSelected = false;
					}
					else
					{
						CellRenderer element = sheetModel.getCellInRow(cellRow, row, next, this.cellPaintStyle, this.columnModel, this.getDefaultCharWidth());
						
						if (element != null)
						{
							if (drawEdit && isRowInSheet(next))
							{
								int buttonWidth = clampLeftOffset(rowHeight - 1);
								if (buttonWidth < dst1.width())
									dst1.right -= buttonWidth;
							}
							element.draw(g, cellStyle, dst1, this);
						}
					}
				}
				
				nextX = dst1.right + 1;
			}
			
			dst1.left = cellX;
			dst1.right = cellX + colWidth - 1;
			
			dst2.right = nextX;
			
			if (dst2.right >= dst2.left)
			{
				if (skipSelected && col == _selection.left)
				{
					skipSelected = false;
				}
				else
				{
					CellRenderer element = sheetModel.getCellInRow(cellRow, row, col, this.cellPaintStyle, this.columnModel, this.getDefaultCharWidth());
					
					if (element != null)
					{
						g.clipRect(dst2, Region.Op.REPLACE);
						g.clipRect(clipBounds);
						
						if (drawEdit && isRowInSheet(col))
						{
							int buttonWidth = clampLeftOffset(rowHeight - 1);
							if (buttonWidth < dst1.width())
								dst1.right -= buttonWidth;
						}
						element.draw(g, cellStyle, dst1, this);
					}
				}
			}
			
			dst2.left = cellX + colWidth - 1;
			
			if (mergedStart)
			{
				col = selection.right;
				
				if (col < frozenVal)
					col = frozenVal;
				
				mergedStart = false;
				cellX = dst2.left = getColumnOffset(col) - _scrollX - _fr_scrollX + originX + 2;
			}
			else
			{
				cellX = nextX;
				col = next;
			}
			
			// leaving the frozen columns, continue at the first scrolled column
			if (inFrozen && next >= frozenVal)
			{
				col = selection.right;
				
				if (col < frozenVal)
					col = frozenVal;
				
				org.apache.poi.hssf.usermodel.f merged = sheetModel.getCell(row, col);
				
				if (merged != null && merged.bic() != null && row == merged.bic().aXz())
				{
					col = merged.bic().aWD();
					mergedStart = true;
				}
				
				cellX = dst2.left = getColumnOffset(col) - _scrollX - _fr_scrollX + originX + 2;
				inFrozen = false;
			}
			
			if (col >= frozenVal && frozenStart > dst2.left)
				dst2.left = frozenStart;
		}
		
		// a right-aligned cell further right may overflow into the visible area
		int lastCol = sheetModel.getOutlineLevelCount();
		
		if (lastCol > col + 40)
			lastCol = col + 40;
		
		while (col <= lastCol && sheetModel.isBlank(cellRow, col))
			col++;
		
		if (col <= lastCol)
		{
			org.apache.poi.hssf.usermodel.f others = sheetModel.getCell(row, col);
			
			if (others != null)
			{
				org.apache.poi.hssf.usermodel.g cellAttr = others.bis();
				
				if (cellAttr != null
						&& org.apache.poi.hssf.usermodel.al.m(cellAttr) == 3
						&& (!skipSelected || col != _selection.left))
				{
					dst1.left = getColumnOffset(col) - _scrollX - _fr_scrollX + originX + 2;
					dst1.right = dst1.left + getRowInnerHeight(col);
					
					dst2.right = dst1.right;
					dst2.left = clipBounds.left + originX + 2;
					
					CellRenderer ce = sheetModel.getCellInRow(cellRow, row, col, this.cellPaintStyle, this.columnModel, this.getDefaultCharWidth());
					
					if (ce != null && dst2.right >= dst2.left)
					{
						g.clipRect(dst2, Region.Op.REPLACE);
						g.clipRect(clipBounds);
						
						if (drawEdit && isRowInSheet(col))
						{
							int buttonWidth = clampLeftOffset(rowHeight - 1);
							if (buttonWidth < dst1.width())
								dst1.right -= buttonWidth;
						}
						ce.draw(g, cellStyle, dst1, this);
					}
				}
			}
		}
		
		return posY + rowHeight;
	}

	
	/**
	 * Finds the column that contains the given X-offset.
	 * 
	 * @param posX the X-offset
	 * @param column receives the offset of the found column, may be null
	 * @return the column index
	 */
	protected int findColumnAt (int posX, IntRef column)
	{		
		int left = 0;
		int right = columnOffsets.length - 1;
		int lastOffset = columnOffsets[right];
		
		if (lastOffset >= posX)
		{
			int x;
			
			// binary search in the cached offsets
			while (true)
			{
				int mid = right + left >> 1;
				x = columnOffsets[mid];
				
				if (x == posX)
				{
					left = mid;
					break;
				}
				
				if (x > posX)
					right = mid;
				else
					left = mid;
							
				if (right - left < 2)
				{
					if (columnOffsets[right] > posX)
					{
						x = columnOffsets[left];
					}
					else
					{
						x = columnOffsets[right];
						left = right;
					}
					break;
				}
				
				if (right <= left)
				{
					left = mid;
					break;
				}
			}
			
			if (column != null)
				column._value = x;
			
			// columns with the same offset are hidden, return the last of them
			for (int i = left + 1; i < columnOffsets.length && columnOffsets[i] == x; i++)
				left = i;
			
			return left;
		}
		
		// past the cached offsets, step through the remaining columns
		int defaultWidth = getFrozenWidth();
		int skipped = (posX - lastOffset) / (defaultWidth + 1);
		int x = (defaultWidth + 1) * skipped + lastOffset;
		int col = right + skipped;
		int last = x;
		int nextX;
		
		for (; x < posX; x = nextX)
		{
			int width = getColumnWidthChars(col);
			if (width > 0)
			{
				width++; // space between columns
				nextX = width + x;
			}
			else
			{
				nextX = x;
			}
			col++;
			last = x;
		}
		
		if (column != null)
			column._value = last;
		
		return col - 1;
	}

	
	/**
	 * Returns the plain text of the cell
	 * 
	 * @param rowIndex row index
	 * @param colIndex column index
	 * @param cached content from cached version
	 * @param raw raw content
	 * @param local locale content
	 * @return the cell text, empty if there is no cell
	 */
	public String getCellText (int rowIndex, int colIndex, boolean cached, boolean raw, boolean local)
	{
		org.apache.poi.hssf.usermodel.f cell = sheetModel.getCell(rowIndex, colIndex);
		
		if (cell == null)
			return "";
		
		// merged cells take the text of the first cell of the block
		if (cell.bic() != null)
		{
			int firstRow = cell.bic().aXz();
			int firstCol = cell.bic().aWD();
		
			if ((cell = sheetModel.getCell(firstRow, firstCol)) == null)
				return "";				
		}
		
		return formatCellValue(cell, cached, raw, local);
	}

	
	public String formatCellValue(org.apache.poi.hssf.usermodel.f cell, boolean cached, boolean raw, boolean local) {
				
		if (cell == null)
			return "";
		
		try
		{
			int cellType = cell.big();
			
			if (cellType == 2 && cached)
				cellType = cell.bix();
			
			switch (cellType)
			{
				case 0 :
				{
					HSSFDataFormatter dif = new HSSFDataFormatter ();
					
					if (HSSFDataFormatter.a(cell, this._workBook.bmp().getDataFormat()))
						return dif.c(cell);
					else if (local)
						if (raw) 
							return dif.f(cell);
						else
							return dif.e(cell);
					else
						return dif.d(cell);
				}
				
				case 1 :
					return cell.bio().toString();
					
				case 2 :
					if (raw)
						return "=" + cell.bik ();
					else
						return "=" + cell.bii();
				
				case 3 :
					return "";
				
				case 4 :
				{
					return cell.biq() ? "true" : "false"; 
				}
				
				case 5 :
				{
					return org.apache.poi.hssf.record.formula.eval.j.getText(cell.bir());
				}
				
				default :
					break;
			}
		}
		catch (Throwable e)
		{
		}
		
		return "";
	}

	
	public org.apache.poi.hssf.usermodel.g getSelectedRange(org.apache.poi.hssf.usermodel.c colStyle)
	{
		if (colStyle == null)
			return getSelectedStyle(); 

		colStyle.clear();

		int top = _selection.top;
		int left = _selection.left;
		int right = _selection.right;
		int bottom = _selection.bottom;

		int len = sheetModel.getOutlineLevelCount();
		int totalRowCount = sheetModel.getRowCount();

		if (right >= 0 && right <= len)
			len = right;

		if (bottom >= 0 && bottom <= totalRowCount)
			totalRowCount = bottom;

		if (top < 0)
			top = 0;
		
		if (left < 0)
			left = 0;
		
		int cellModes[] = new int[8];
		
		for (int k = 0; k < 8; k++)
			cellModes[k] = -1;
		
		org.apache.poi.hssf.usermodel.g firstStyle = null;
		org.apache.poi.hssf.usermodel.g attr;
		
		int cellAttrCount = 0;
		
		// whole columns selected, so use the column styles
		if (_selection.isAllRows())
		{
			for (int col = left; col <= len; ++col)
			{
				attr = sheetModel.getColumnStyle (col);
				
				if (attr != null)
				{
					recordFontIndex(attr, colStyle, cellModes);
					
					if (firstStyle == null)
						firstStyle = attr;
					
					// too many styles, give up merging and use the last one found
					if (++cellAttrCount > 100)
					{
						colStyle.clear();
						
						if (attr == null)
							return _workBook.dM(org.apache.poi.hssf.a.p.getDefaultXfIndex());
						
						return attr;
					}
				}
			}
		}
		
		// whole rows selected, so use the row styles
		if (_selection.isAllColumns())
		{
			for (int row = top; row <= totalRowCount; ++row)
			{
				af styleRow = sheetModel.getRow(row);
				
				if (styleRow != null)
					attr = styleRow.blC();
				else
					attr = null;
				
				if (attr != null)
				{
					recordFontIndex(attr, colStyle, cellModes);
					
					if (firstStyle == null)
						firstStyle = attr;
					
					if (++cellAttrCount > 100)
					{
						colStyle.clear();
						
						if (attr == null)
							return _workBook.dM(org.apache.poi.hssf.a.p.getDefaultXfIndex());
						
						return attr;
					}
				}
			}
		}
		
		for (int row = top; row <= totalRowCount; ++row)
		{
			af cellRow = sheetModel.getRow(row);
			
			if (cellRow == null)
				continue;
			
			for (int col = left; col <= len; ++col)
			{
				org.apache.poi.hssf.usermodel.f cell = cellRow.FF(col);
				
				if (cell == null)
					continue;
				
				attr = cell.bis();
				
				if (attr != null)
				{
					recordFontIndex(attr, colStyle, cellModes);
					
					if (firstStyle == null)
						firstStyle = attr;
					
					if (++cellAttrCount > 100)
					{
						colStyle.clear();
						
						if (attr == null)
							return _workBook.dM(org.apache.poi.hssf.a.p.getDefaultXfIndex());
						
						return attr;
					}
				}
			}
		}
		
		// no style found, so use the default one
		if (firstStyle == null)
		{
			firstStyle = _workBook.dM(org.apache.poi.hssf.a.p.getDefaultXfIndex());
			recordFontIndex(firstStyle, colStyle, cellModes);
		}
		
		return firstStyle;
	}

	
	/**
	 * Zooms the view to the given zoom level.
	 * 
	 * @param zoom the zoom percentage
	 * @param focus the focus point of the zoom
	 */
	public void zoomAt (int zoom, PointF focus)
	{
		setZoomClamped (zoom, focus);
		
		postInvalidate();
	}

	
	public void showSheet (int sheetIndex, an workbook)
	{
		commitPending (false);
		
		aj sheet = workbook.FP (sheetIndex);
		
		switchSheet (new SheetCellModel(_activity, sheet), workbook);
		
		if (listener != null)
		{
			listener.selectSheetTab (sheetIndex);
		}
	}

	
	public void load (Context context, CellData data)
	{
		try
		{
			sheetModel.beginBatch();
			
			saveViewStateBefore ();
			writeAll (context, data);
			
			if (data.anchorRow > 0)
			{
				saveViewStateAfter ();
				sheetModel.endBatch ();
			}
			else {
				sheetModel.cancelBatch ();
			}
		}
		catch (Throwable t)
		{
			sheetModel.cancelBatch ();
			
			throw new RuntimeException(t);
		}
	}

	
	
	protected void drawFrozenLines (Canvas g, Paint gridPaint, IntRect selection)
	{
		if (!sheetModel.hasFrozenPanes ())
		{
			frozenX = 0;
			frozenY = 0;
			return;
		} 
		
		int rowHeightFactor = getRowHeight ();
		int b = getScrollMargin (selection.top);
		int drawWidth = getWidth ();
		int drawHeight = getHeight ();
		int freezeY = getRowOffset (sheetModel.getFrozenHeight ()) + 
				rowHeightFactor + 2 - _fr_scrollY;
		
		int freezeX = getColumnOffset (sheetModel.getFrozenWidth ()) + b + 2 - _fr_scrollX;
		
		cellPaintStyle.applyGridStyle (gridPaint);
		
		g.drawLine (b + 2, freezeY - 1, drawWidth, freezeY - 1, gridPaint);
		g.drawLine (freezeX - 1, rowHeightFactor + 2, freezeX - 1, drawHeight, gridPaint);
		
		frozenX = freezeX;
		frozenY = freezeY;
	}

	
	public void setPaintStyle (Paint sheetStyle, boolean stroke, int colorIndex)
	{
		sheetStyle.setFlags (0);
		sheetStyle.setShader (null);
		
		if (stroke)
			sheetStyle.setStyle (Paint.Style.STROKE);
		else sheetStyle.setStyle (Paint.Style.FILL);
		
		sheetStyle.setColor (colorIndex);
	}

	
	public void copySelectionToClipboard (ClipWorkbook workbook) throws IOException
	{
		workbook.clearTempFile ();
		
		an copyPaste = workbook.openClipWorkbook ();
		
		sheetModel.copySelection (copyPaste, this._selection);
		
		workbook.saveClip ();
	}

	public void runColumnFilter (SetColumnFilterCommand colFilterCmd,
			an workbook, aj sheet, ArrayList<w.d> filters,
			int filterIndex, int i) throws IOException
	{
		sheetModel.beginBatch ();
		saveViewStateBefore ();
		
		colFilterCmd.applyFilter (_activity, workbook, sheet, filters, filterIndex, i);
		
		sheetModel.execute (colFilterCmd);
		
		saveViewStateAfter ();
		sheetModel.endBatch ();
	}

	
	public void runFilter (SetFilterCommand filterCmd,
			an workbook, aj sheet, int colIndex,
			int rowIndex, int colOffset, int rowOffset, boolean property) throws IOException
	{
		sheetModel.beginBatch ();
		saveViewStateBefore ();
		
		filterCmd.applyFilter (_activity, workbook, sheet, colIndex, rowIndex, colOffset, rowOffset, property);
		
		sheetModel.execute (filterCmd);
		
		saveViewStateAfter ();
		sheetModel.endBatchAsync ();
	}

	public void runShapeTransform (ShapeTransformCommand shapeTransformCmd)
	{
		if (shapeTransformCmd != null)
			shapeTransformCmd.setContext (_activity, _workBook, getActiveSheetIndex());		
	}

	public void runSort (SortCommand sortCmd,
			an workbook, aj sheet, org.apache.poi.hssf.b.b pSelection) throws IOException
	{
		sheetModel.beginBatch ();
		saveViewStateBefore();
		
		sortCmd.sort (_activity, workbook, sheet, pSelection);
		sheetModel.execute (sortCmd);
		
		saveViewStateAfter ();
		sheetModel.endBatch ();
	}

	public void setStatusListener (StatusListener listener)
	{
		this.statusListener = listener;
		
		this.statusListener.onMessage(getSelectedText(true), getSelectionAddress());
	}

	
	public void setTextInputListener (TextCallback listener)
	{
		this.textInputListener = listener;
	}

	
	public void setTableListener (ViewCallback listener)
	{
		this.listener = listener;
	}

	
	public void setSelectionMode (SelectionManager scaleWidget)
	{
		this.cellEditor = scaleWidget;
		
		if (this.cellEditor != null)
		{
			activeRow = _selection.top;
			activeColumn = _selection.left;
			
			this._activity.setRefreshEnabled(false);
		} else {
			
			this._activity.setRefreshEnabled(true);
		}
		
		cache.setEnabled (true);
	}

	
	@Override
	public void onScaleChanged(ScaleGestureHelper detector)
	{
		if (detector != null)
		{
			focusPoint.x = detector.getFocusX();
			focusPoint.y = detector.getFocusY();
			
			zoomAt ((int) (baseZoom * detector.getScale()), focusPoint);
			
			if (_activity != null)
			{
				TextView status = _activity.getStatusText();
				if (status.getVisibility() == View.VISIBLE)
					status.setText(this.zoomPercent + "%");
			}
		}
	}

	
	@Override
	public void onHyperlink (org.apache.poi.hssf.usermodel.h ts)
	{
		if (listener != null)
			listener.onShapeChanged (ts);
	}

	
	@Override
	public void onRowOrColumnResize (boolean rowResize, int index, short width)
	{
		if (rowResize)
		{
			cachedMaxScrollY = -1;
			
			shiftColumns (index,(short)(columnModel.heightToPixels(width)));
			
			freezeY = getRowOffset (index + 1);
			
			if ((sheetModel.hasFrozenPanes ()) && 
					(sheetModel.getFrozenHeight ()) > index)
				freezeY -= _fr_scrollY;
			else
				freezeY -= (_scrollY + _fr_scrollY);
			
			freezeY += 2;
			freezeY += getRowHeight();
		}
		else
		{
			short deltaPixels = (short) ((int)((width) * getDefaultCharWidth() / 256f));
			
			cachedMaxScrollX = -1;
			
			shiftRows (index, deltaPixels);
			
			columnHandleX = getColumnOffset (index + 1);
			
			if ((sheetModel.hasFrozenPanes ()) && sheetModel.getFrozenWidth () > index)
				columnHandleX -= _fr_scrollX;
			else
				columnHandleX -= (_scrollX + _fr_scrollX);
			
			columnHandleX += 2;
			columnHandleX += this.headerWidth;
		}
		
		postInvalidate ();
	}

	
	@Override
	public void setFrozenScroll (boolean set, boolean active, boolean active2)
	{
		if (set)
		{
			if (active)
			{
				_fr_scrollY = _scrollY;
				_scrollY = 0;
			}
			if (active2)
			{
				_fr_scrollX = _scrollX;
				_scrollX = 0;
			}
		}
		else
		{
			_scrollX += _fr_scrollX;
			_scrollY += _fr_scrollY;
			_fr_scrollX = 0;
			_fr_scrollY = 0;
		}
		
		invalidate();
	}

	
	public boolean isRangeVisible (org.apache.poi.hssf.b.b range)
	{
		try
		{
			w filter = getSheet ();
			
			if (filter == null || range == null)
				return false;
			
			int start = filter.bkv ();
			
			if (range.aWE () < start)
				return false;
			
			int end = filter.bfA ();
			
			if (-1 == end)
				end = sheetModel.getOutlineLevelCount ();
			
			if ((end - start > 255)) end = (start + 255);
			
			if (range.aWD () > end) return false;
			
			start = filter.aXz ();
			
			if (range.aXA () < start) return false;
			
			end = filter.aXA ();
			
			if (-1 == end)
				end = sheetModel.getRowCount ();
			
			if (range.aXz () > end) return false;
		}
		catch (Throwable e)
		{
			return false;
		}
		
		return true;
	}

	
	public void setColumnWidth (int col, int width)
	{
		int oldWidth = this.getRowInnerHeight(col);

		cachedMaxScrollX = -1;
		
		int delta = width - dragOffset;
		
		int newWidth = oldWidth + delta;
		
		// a column is at least two chars wide
		int minWidth = (int) (this.getDefaultCharWidth() * 2.0F);
		
		if (newWidth <= minWidth)
			delta = minWidth - oldWidth;
		else
			minWidth = newWidth;
		
		int charFix = (int) (minWidth * 256 / this.getDefaultCharWidth());
		sheetModel.setColumnWidth(col, charFix);

		shiftRows(col, delta);
		
		columnHandleX = getColumnOffset (freezeCol + 1);
		
		if ((sheetModel.hasFrozenPanes ()) && sheetModel.getFrozenWidth () > freezeCol)
			columnHandleX -= _fr_scrollX;
		else
			columnHandleX -= (_scrollX + _fr_scrollX);
		
		columnHandleX += 2;
		columnHandleX += this.headerWidth;
	}

	public void resizeRow(int row, int offset) {

		int rowHeight = getColumnInnerWidth(row);
		cachedMaxScrollY = -1;

		int delta = offset - dragOffset;
		int h = rowHeight + delta;
		if (h <= getRowHeight()) {
			h = getRowHeight();
			delta = h - rowHeight;
		}
		sheetModel.setRowHeight(row, columnModel.scaledHeight(h));
		shiftColumns(colResizeIndex, delta);

		freezeY = getRowTopOffset(colResizeIndex + 1);
		if (sheetModel.hasFrozenPanes() && sheetModel.getFrozenHeight() > colResizeIndex) {
			freezeY -= _fr_scrollY;
		} else {         
			freezeY -= _scrollY + _fr_scrollY;
		}
		freezeY += 2;
		freezeY += getRowHeight();
	}  

	public void updateCell(int row, int col) {
		try {
			sheetModel.beginBatch();
			saveViewStateBefore();
			sheetModel.deleteComment(row, col);
			saveViewStateAfter();
			sheetModel.endBatch();
			sheetModel.clearCache();
			postInvalidate();

		} catch (Throwable e) {
			sheetModel.cancelBatch();

			ErrorDialogs.showError(_activity, e);
		}
	}

	/**
	 * Creates the gesture detector that receives taps and double taps.
	 */
	protected void initGestures(Context context) {
		gestureDetector = new GestureDetector(context, this);
		gestureDetector.setOnDoubleTapListener(this);	
	}

	/**
	 * Initializes gestures, metrics and the selection state of the view.
	 * 
	 * @param context
	 */
	protected void initView(final Context context) {
		initGestures(context);
		// The scale helper is only created when isApiLevel5OrHigher is true. Otherwise textInputHandler
		// stays null.
		if (isApiLevel5OrHigher()) {
			textInputHandler = new ScaleGestureHelper();
			textInputHandler.setListener(this);
		}
		columnOffsets = null;
		columnPositions = null;
	        setDrawingCacheEnabled(true);
	           
		columnModel = new ColumnModel(context);
		columnModel.setZoom(zoomPercent);
		cache.setMetrics(columnModel);
		int handleSize = columnModel.scaledSize(30, 100);
		cache.setHandleSize(handleSize);
		cellPaintStyle = new DefaultCellPaintStyle(columnModel);

		setFocusable(true);
		setBackgroundColor(0xFFFFFFFF);
		_selection = new Selection();
		_workBook = null;
		DisplayMetrics metrics = new DisplayMetrics();
		metrics.setToDefaults();
		baseSize *= metrics.density;        

		//decide if running on big or small screen
		tabletMode = VersionCompatibilityUtils.isLargeScreen(context);
		
		scratchRect = new Rect();
		updatePadding(new IntRect());
		
	}

	
	/**
	 * Displays progress dialog with specified context and runs a background task.
	 * 
	 * @param context
	 */
	public synchronized  void showProgressDialog(Context context) {
		ProgressDialog dialog = new ProgressDialog(context, 0);
		dialog.setTitle(context.getText(AppResources.Strings.progressDialogTitle));
		dialog.setCancelable(false);
		dialog.setMessage(context.getText(AppResources.Strings.progressDialogMessage));
		dialog.show();

		Thread th = new Thread(new AutofitTask(dialog));
		th.start();
	}

 

	public org.apache.poi.hssf.usermodel.f getCell(int pr, int pc) {

		return sheetModel.getCell(pr, pc);

	}

	protected void shiftColumns(int row, int delta) {

		if (columnOffsets != null) {

			int rs = sheetModel.getRowCount();   
			if (rs <= 0) {
				rs = 0;
			}     
			if (rs != columnOffsets.length) {
				updateColumnOffsets();
			} else { // update
				for (int i = row + 1; i < rs; i++) {
					columnOffsets[i] += delta;
				}
			}
		}

	}

	protected void shiftRows(int row, int delta) {

		if (columnPositions != null) {
			int ols = sheetModel.getOutlineLevelCount() + 1;
			int rs = sheetModel.getColumnCount() + 2; 
			if (rs <= ols)  {
				rs = ols;
			}
			if (rs <= 0) {
				rs = 0;
			}

			if (rs != columnPositions.length) {
				updateRowOffsets();
			} else { // update	
				for (int i = row + 1; i < rs; i++) {
					columnPositions[i] += delta;
				}
			}
		}

	}

	//Excel style cell selection.
	protected void selectCell(int top, int left) {
		commitPending(false);
		if (dragMode) {
			this.uN();
			selectRange(anchorRow, anchorCol, top, left, top, left);

		} else {
			if (cellEditor == null) {
				this.uN();
			}

			Selection sel = this.getCurrentSelection();
			sel.selectCell(top, left);
			this.anchorRow = top;
			this.anchorCol = left;
			if (top != -1 && left != -1) {
				boolean validCell = true;
				org.apache.poi.hssf.usermodel.f ce = sheetModel.getCell(top, left);
				if (ce == null) {
					validCell = false;
				} else {
					org.apache.poi.hssf.b.b cr = ce.bic();
					if (cr == null) {
						validCell = false;
					} else {
						sel.setRange(cr.aXz(), cr.aWD(), cr.aXA(), cr.aWE(), top, left);
						sel.selRow = top;
						sel.selCol = left; 
					}
				}
				if (!validCell) {
					notifySelectionText();
					return;
				}
			}


			if (cellEditor != null) {
				cellEditor.ensureSelection();
			}
			notifySelectionText();
		}
	}

	//scrolls so that the cell is visible
	protected boolean scrollToCell(int row, int col) {
		boolean changed = false;
		int yy = getRowTopOffset(row) - _fr_scrollY;
		int xx = getColumnLeft(col) - _fr_scrollX;

		int height = getColumnInnerWidth(row); // row height
		int width = getRowInnerHeight(col);

		int minScroll = 0;
		int minScrollY = 0;
		if (sheetModel.hasFrozenPanes()) {
			int fh = sheetModel.getFrozenWidth();
			int fv = sheetModel.getFrozenHeight();
			if (col >= fh) {
				minScroll = getColumnLeft(fh) - _fr_scrollX;
			}
			if (row >= fv) {
				minScrollY = getRowTopOffset(fv) - _fr_scrollY;     
			}
		}

		int yy1 = yy + height;
		int xx1 = xx + width;
		if (yy1 > _scrollY + getHeight() - (getRowHeight()) - 3) {
			_scrollY = yy1 - getHeight() + getRowHeight() + 3;
			changed = true;
		}
		if (yy < _scrollY + minScrollY) {
			_scrollY = yy - minScrollY;
			changed = true;
		}

		if (xx1 > _scrollX + getWidth() - (getScrollMargin(row)) - 3) {
			_scrollX = xx1 - getWidth() + getScrollMargin(row) + 3;
			changed = true;
		}
		if (xx < _scrollX + minScroll) {
			_scrollX = xx - minScroll;
			changed = true;
		}

		if (changed) {
			clampScroll();
			invalidate();
		}
		return changed;
	}

	/**
	 * Scrolls so that the selection is visible
	 */      

	public boolean ensureSelectionVisible(int viewHeight, int viewWidth) {
		if (sheetModel == null) return false;

		boolean changed = false;
		Selection sel = this.getCurrentSelection();
		int yy = getRowTopOffset(sel.top) - _fr_scrollY;
		int xx = getColumnLeft(sel.left) - _fr_scrollX;
		int yy1 = getRowTopOffset(sel.bottom) - _fr_scrollY;
		int xx1 = getColumnLeft(sel.right) - _fr_scrollX;

		int height = getColumnInnerWidth(sel.bottom); // row height
		int width = getRowInnerHeight(sel.right);
		int minScroll = 0;
		int minScrollY = 0;
		if (sheetModel.hasFrozenPanes()) {
			int fh = sheetModel.getFrozenWidth();
			int fv = sheetModel.getFrozenHeight();
			if (sel.right >= fh) {
				minScroll = getColumnLeft(fh) - _fr_scrollX;
			}  
			if (sel.bottom >= fv) {
				minScrollY = getRowTopOffset(fv) - _fr_scrollY;
			}
		}
		yy1 += height;
		xx1 += width;

		if (yy1 > _scrollY + viewHeight - (getRowHeight()) - 3) {
			_scrollY = yy1 - (viewHeight) + getRowHeight() + 3;
			changed = true;
		}
		if (yy < _scrollY + minScrollY) {
			_scrollY = yy - minScrollY; 
			changed = true;
		}
		if (xx1 > _scrollX + viewWidth - (getScrollMargin(sel.bottom)) - 3) {
			_scrollX = xx1 - viewWidth + getScrollMargin(sel.bottom) + 3;
			changed = true;
		}
		if (xx < _scrollX + minScroll) {
			_scrollX = xx - minScroll;
			changed = true;
		}
		changed |= scrollToCell(sel.selRow, sel.selCol);

		if (changed) {
			clampScroll();
			invalidate();
		}
		return changed;
	}

	public boolean selectAndNotify(int top, int left) {
		selectCell(top, left);
		boolean r = ensureSelectionVisible(this.getHeight(), getWidth());
		if (!r) {
			invalidate();
		}
		if (cellEditor == null && cellEditor2 == null) {
			statusListener.onMessage(getSelectedText(true), getSelectionAddress());
			showCellComment();
		}
		return true;
	}

	public boolean isValidCell(int top, int left) {
		if (sheetModel == null) {
			return false;
		}
		if (top >= 0 && left >= 0 && left < 255 && top < 65535) {
			return true;
		}
		return false;
	}

	protected int findRow(int uppery, IntRef offset) {

		int firstVisible = 0, lastVisible = columnPositions.length - 1;	// 0 based	    

		int tableHeight = columnPositions[lastVisible];
		if (tableHeight < uppery) {
			// past the cached positions: estimate the start from the default width
			int defw = getScaledDefaultWidth();
			int estRow = (uppery - tableHeight) / (defw + 1);
			firstVisible = lastVisible + estRow;
			int y = tableHeight + (defw + 1) * estRow;
			int lasty = y;
			int i = firstVisible;
			for (; y < uppery; i++) {
				lasty = y;
				int width = getRowInnerHeight(i);
				if (width > 0) {
					y += (width + 1);
				}
			}
			if (offset != null) {
				offset._value = lasty;
			}

			if (i > 0) {
				return i - 1;
			} else {
				return i;
			}

		} else {

			// binary search over the cached positions
			int halfpos = 0;
			int pos = 0;
			while (true) {
				halfpos = (firstVisible + lastVisible) >> 1;
				pos = columnPositions[halfpos];
				if (pos == uppery) {
					firstVisible = halfpos;
					break;
				}

				if (pos > uppery) {
					lastVisible = halfpos;
				} else {
					firstVisible = halfpos;
				}

				if (lastVisible - firstVisible < 2) {
					if (columnPositions[lastVisible] > uppery)
					{
						pos = columnPositions[firstVisible];
					} else {
						firstVisible = lastVisible;
						pos = columnPositions[lastVisible];
					}
					break;
				}
				if (lastVisible <= firstVisible) {
					firstVisible = halfpos;
					break;
				}
			}


			if (offset != null) {
				offset._value = pos;
			}
			int lastRow = firstVisible;

			// skip hidden entries that share the same position
			for (int i = lastRow + 1; i < columnPositions.length; i++) {
				if (columnPositions[i] == pos) {
					firstVisible = i;
				} else {
					break;
				}
			}

			return firstVisible;
		}
	}

	/**
	 * Loads specified sheet of this spreadsheet as current.
	 * @param sheetIndex The index of the sheet to load.
	 */
	public void loadSheet(int sheetIndex, an workBook) {
		aj sheet = workBook.FP(sheetIndex);
		attachSheet(new SheetCellModel(_activity, sheet), workBook);
	}

	public void writeAll(Context context, CellData data) throws IOException {
		setBusy(true);
		importing = true;
		while (isLayoutDirty()) {
			this.findNext(data);
			if (data.startCol == 1) {
				replaceInCell(context, data);
				data._col++;
			}
			if (data.startCol != 1) {
				break;
			}
		}
		importing = false;
	}

	public void pasteText(Context context, CharSequence text) {
		if (!_selection.isSingleCell()) {
			throw new SelectionNotCompatibleForPaste();
		}
		try {
			sheetModel.beginBatch();
			this.saveViewStateBefore();

			DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);

			sheetModel.pasteText(text,       _selection.top, _selection.left, dateFormat );
			this.saveViewStateAfter();

			sheetModel.endBatch();
		} catch (Throwable e) {
			sheetModel.cancelBatch();
			throw new RuntimeException(e);
		}
		clearCacheAndRedraw();
		try {
			statusListener.onMessage(getSelectedText(true), getSelectionAddress());
		} catch (Throwable e) {
		}
	}

	protected void drawFreezeLines(Canvas canvas, Paint paint, IntRect r) {
		if (colResizeIndex >= 0) {
			this.cellPaintStyle.applyTextStyle(paint);
			int w = this.getWidth();
			canvas.drawLine(0, this.freezeY - 1, w, this.freezeY - 1, paint);
		}
		if (freezeCol >= 0) {
			this.cellPaintStyle.applyTextStyle(paint);
			int h = this.getHeight();
			canvas.drawLine(this.columnHandleX - 1, 0, this.columnHandleX - 1, h, paint);
		}
	}

	public void pasteClipWorkbook(ClipWorkbook clipWorkbook) {
		an wb = null;
		try {
			try {

				wb = clipWorkbook.openClipWorkbook();
				int count = wb.bmh();

				if (count > 0) {
					checkPasteCompatible(wb.FP(0).blV());
					sheetModel.beginBatch();
					this.saveViewStateBefore();

					sheetModel.paste(_selection, wb, _selection.top, _selection.left);
					// once pasted, the workbook is no longer released on failure
					wb = null;
					this.saveViewStateAfter();
					sheetModel.endBatch();
				}
			} catch (Throwable e) {
				sheetModel.cancelBatch();
				if (wb != null) {
					wb.sc(1);
				}
				throw new RuntimeException(e);
			}

		} finally {
			clipWorkbook.discard();
		}
		clearCacheAndRedraw();
		try {
			statusListener.onMessage(getSelectedText(true), getSelectionAddress());
		} catch (Throwable e) {
		}
	}

	public void applyShapeTransform(ShapeTransformCommand command) throws IOException {
		sheetModel.beginBatch();
		this.saveViewStateBefore();

		sheetModel.execute(command);
		this.saveViewStateAfter();
		sheetModel.endBatch();
	}

	@Override
	public void onScaleUnchanged(ScaleGestureHelper help) {
	}

	public void updateCellText(final String text, final org.apache.poi.hssf.usermodel.f cell, final int row, final int col) {
		try {
			sheetModel.beginBatch();
			saveViewStateBefore();
			sheetModel.editComment(text, row, col);
			saveViewStateAfter();
			sheetModel.endBatch();
			sheetModel.clearCache();
			postInvalidate();

		} catch (Throwable e) {
			sheetModel.cancelBatch();

			ErrorDialogs.showError(_activity, e);

		}
	}

	public void applyStyle(a_2 style) throws IOException {
		sheetModel.beginBatch();
		this.saveViewStateBefore();
		sheetModel.setCellFormat(style, new org.apache.poi.hssf.b.b(_selection.top, _selection.bottom, _selection.left, _selection.right, true));
		this.saveViewStateAfter();
		sheetModel.endBatch();

		clearCacheAndRedraw();
	}

	public void applyFormatting(org.apache.poi.hssf.usermodel.g epx, org.apache.poi.hssf.usermodel.c fontKey) throws IOException {

		sheetModel.beginBatch();
		this.saveViewStateBefore();
		sheetModel.applyStyle(epx, new org.apache.poi.hssf.b.b(_selection.top, _selection.bottom, _selection.left, _selection.right, true), fontKey);
		this.saveViewStateAfter();
		sheetModel.endBatch();

		clearCacheAndRedraw();
		try {
			statusListener.onMessage(getSelectedText(true), getSelectionAddress());
		} catch (Throwable e) {
		}
	}

	public void applyFormatFlag(org.apache.poi.hssf.usermodel.g epx, boolean merge) throws IOException {

		sheetModel.beginBatch();
		this.saveViewStateBefore();
		sheetModel.mergeOrSplitCells(epx, merge, new org.apache.poi.hssf.b.b(_selection.top, _selection.bottom, _selection.left, _selection.right, true));
		this.saveViewStateAfter();
		sheetModel.endBatch();
		clearCacheAndRedraw();



	}

	public synchronized  void setEditing(boolean editing) {
		this.editing = editing;
	}

	public synchronized  void setBusy(boolean busy) {

		this.busy = busy;
	}

	public void setDragMode(boolean dragMode) {
		this.dragMode = dragMode;
		if (dragMode) {
			this.anchorRow = this._selection.top;
			this.anchorCol = this._selection.left;
		}
	}

	public String getSelectedText(boolean setCurrent) { 
		return getCellText(_selection.selRow, _selection.selCol, false, setCurrent, true);

	}

	public boolean canScroll(boolean mDirection) {
		if (mDirection) {
			return _selection.top > 0 || _selection.bottom < 65534;
		} else {
			return _selection.left > 0 || _selection.right < 254;
		}
	}

	public void undoOrRedo(boolean undo) {
		if (_workBook != null) {
			try {
				int changes;
				if (undo) {
					changes = _workBook.bmv();
				} else {
					changes = _workBook.bmu();
				}
				clearCacheAndRedraw();
				if (changes != 0) {
					if (_activity != null) {
						_activity.showToastLater(AppResources.Strings.undoRedoNotice);
					}
				}
			} catch (Throwable e) {
				if (_activity != null) {
					ErrorDialogs.showError(_activity, e);
				}
			}
		}
	}

	public void setAutoScroll(boolean autoScroll) {
		this.autoScroll = autoScroll;
	}

	public boolean commitPending(boolean texChanges) {
		if (cellEditor2 != null) {
			try {
				if (texChanges) {
					cellEditor2.commitAll();
				} else {
					if (cellEditor2.hasPending) {
						sheetModel.beginBatch();
						this.saveViewStateBefore();
						sheetModel.execute(cellEditor2.autoFillHolder);
						this.saveViewStateAfter();
						sheetModel.endBatch();
					}
				}
				return true;
			} catch (Throwable e) {
				ErrorDialogs.showError(_activity, e);
			} finally {
				cache = new SelectionResizer(20);
				cellEditor2.clear();
				cellEditor2 = null;
				this._activity.setRefreshEnabled(true);
				this.postInvalidate();
				System.gc();
			}
		}
		return false;    
	}

	public void mergeCells(boolean splitCell2) { 
		if (_selection.isSingleCell() || _selection.isAllRows() || _selection.isAllColumns()) return;
		try {
			sheetModel.beginBatch();
			this.saveViewStateBefore();
			aj sh = getCurrentSheet();
			org.apache.poi.hssf.b.b range = new org.apache.poi.hssf.b.b(_selection.top, _selection.bottom, _selection.left, _selection.right);
			MergeSplitCellsCommand command = new MergeSplitCellsCommand();
			command.mergeOrSplit(_activity, _workBook, sh, splitCell2, range);

			sheetModel.execute(command);
			this.saveViewStateAfter();
			sheetModel.endBatch();
		} catch (Throwable e) {
			ErrorDialogs.showError(_activity, e);
		} finally {
			clearCacheAndRedraw();
		}
	}

	public void formatCells(boolean word) {

		try {
			sheetModel.beginBatch();
			this.saveViewStateBefore();
			org.apache.poi.hssf.usermodel.g style = getSelectedStyle();
			org.apache.poi.hssf.usermodel.g styleClone = _workBook.bmn();
			styleClone.d(style);
			styleClone.hr(false);
			styleClone.hs(false);
			styleClone.ho(false);
			styleClone.hn(false);
			styleClone.hp(false);
			styleClone.hq(true);
			styleClone.ap(word);
			aj sh = getCurrentSheet();

			org.apache.poi.hssf.b.b range = new org.apache.poi.hssf.b.b(_selection.top, _selection.bottom, _selection.left, _selection.right);
			FormatCellsCommand command = new FormatCellsCommand();
			command.applyStyle(styleClone, sh, range, null);
			sheetModel.execute(command);
			this.saveViewStateAfter();
			sheetModel.endBatch();
		} catch (Throwable e) {
			ErrorDialogs.showError(_activity, e);
		} finally {
			clearCacheAndRedraw();
		}
	}

	protected int findColumn(int leftx, IntRef offset) {

		int startCol = 0;
		int lastPos = 0;
		int pos_l = 0;
		if (sheetModel.hasFrozenPanes() == false) {
			if (columnOffsets == null) {
				for (; pos_l < leftx; startCol++) {
					lastPos = pos_l;
					int ww = getColumnInnerWidth(startCol);
					pos_l += ww;
				}

				if (offset != null) {
					offset._value = lastPos;
				}
				if (startCol != 0) {
					startCol--;
				}
			} else {
				startCol = findColumnAt(leftx, offset);
			}
		} else {
			int fh = sheetModel.getFrozenHeight();
			startCol = fh;
			int i = 0;
			//finding the frozen lines 
			if (columnOffsets == null) {
				for (; i < fh; i++) {
					pos_l += getColumnInnerWidth(i);
				}
			} else {
				pos_l = getRowTopOffset(fh);
			}
			if (pos_l < leftx) {
				if (columnOffsets == null) {
					for (startCol = i; pos_l < leftx; startCol++) {
						lastPos = pos_l;
						int ww = getColumnInnerWidth(startCol);
						pos_l += ww;
					}

					if (offset != null) {
						offset._value = lastPos;
					}
					if (startCol != 0) {
						startCol--;
					}
				} else {
					startCol = findColumnAt(leftx, offset);
				}
			} else if (offset != null) {
				offset._value = pos_l;
			}

		}

		return startCol;
	} 

	public void exportRange(Context context, CellData data) {
		try {
			sheetModel.beginBatch();
			this.saveViewStateBefore();

			data.anchorRow = 0;

			replaceInCell(context, data);
			if (data.anchorRow > 0)
			{
				this.saveViewStateAfter();
				sheetModel.endBatch();
			} else {
				sheetModel.cancelBatch();
			}
			
		} catch (Throwable e) {
			sheetModel.cancelBatch();
			throw new RuntimeException(e);
		}
		clearCacheAndRedraw();
	}

    boolean isDrawEnabled = true;

    protected void drawGridLines(Canvas canvas, Paint paint, IntRect addr) {
        if (this.sheetModel == null || this.sheetModel.isEmpty()) {
            int rowh = this.getRowHeight();
            int bwidth = this.getScrollMargin(addr.top);
            int w = this.getWidth();
            int h = this.getHeight();
            int y = 0;
            int rowStart = 0;
            boolean freeze = this.sheetModel.hasFrozenPanes();
            if (freeze) {
                rowStart = this.sheetModel.getFrozenHeight();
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
                    if (labelTop >= y) {
                        canvas.drawLine(bwidth + 2, labelTop - 1, w, labelTop - 1, paint);
                    }
                }
            }

            int colStart;
            int colX;
            if (freeze) {
                colStart = this.sheetModel.getFrozenWidth();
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
        if (_activity != null) {
            TextView dv = _activity.getStatusText();
            if (dv.getVisibility() != View.GONE) {
                dv.setVisibility(View.GONE);
            }
        }

        onScaleChanged(helper);
    }

    protected boolean updateSelection(int x, int y, boolean drag, boolean startEdit) {
        if (drag) {
            dragMode = !dragMode;
        }

        Selection sel = this.getCurrentSelection();
        int sx = this.findNextVisible(sel.selRow, y, true);
        int sy = this.findNextVisible(sel.selCol, x, false);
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
        return Math.min(this.getMaxScrollX(), Math.max(this.cachedMaxScrollX, this._scrollX) + this.getWidth() + 200);
    }

    @Override
    protected int computeVerticalScrollRange() {
        return Math.min(this.getMaxScrollY(), Math.max(this.cachedMaxScrollY, this._scrollY) + this.getHeight() + 200);
    }

    @Override
    public void createContextMenu(ContextMenu menu) {
        try {
            if (this.contextMenuType == 0) {
                this.inflateFullMenu(menu);
            } else if (this.contextMenuType == 1) {
                this.inflateEditMenu(menu);
            } else if (this.contextMenuType == 2) {
                this.inflateSheetMenu(menu);
            }

            this.contextMenuType = 0;
        } catch (Throwable t) {
            this.contextMenuType = 0;
        }
    }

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
            i = this.rowIndexAt(list);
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
     * Corners may come in any order and are sorted so r1/col1 is the low corner. r and selCol reach
     * setRange unchanged.
     */
    protected void selectRange(int r1, int c1, int r2, int c2, int selRow, int selCol) {
        int row;
        if (r1 > r2) {
            row = r1;
            r1 = r2;
        } else {
            row = r2;
        }

        int col;
        int col1;
        if (c1 > c2) {
            col1 = c2;
            col = c1;
        } else {
            col1 = c1;
            col = c2;
        }

        Selection sel = this.getCurrentSelection();
        sel.setRange(r1, col1, row, col, selRow, selCol);
        // widen the selection so that it covers every merged region it touches
        if (row < Integer.MAX_VALUE && col < Integer.MAX_VALUE && r1 != -1 && col1 != -1) {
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

        this.notifySelectionText();
    }

    public void drawTable(Canvas canvas) {
        int sx = this._scrollX + this._fr_scrollX;
        int sy = this._scrollY + this._fr_scrollY;
        Rect bounds = new Rect(sx, sy, sx + this.getWidth(), sy + this.getHeight());
        Rect clip = new Rect();
        if (canvas.getClipBounds(clip)) {
            clip.offset(sx, sy);
            if (!bounds.intersect(clip)) {
                return;
            }
        }

        int top = this.getTopRow(bounds);
        int bottom = this.getBottomRow(bounds);
        int left = this.getLeftColumn(bounds);
        int right = this.getColumnAt(bounds);
        IntRect addr = new IntRect(top, bottom, left, right);
        this.updatePadding(addr);
        Paint paint = new Paint();
        this.cellPaintStyle.applyBackground(paint);
        bounds.offset(-sx, -sy);
        this.clipBounds.set(bounds);
        canvas.clipRect(bounds);
        if (this.sheetModel != null) {
            this.sheetModel.invalidateStyles();
        }

        canvas.drawRect(bounds, paint);
        int cursorRow = this.prevCursorRow;
        int cursorColumn = this.prevCursorColumn;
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
        this.drawHeaders(canvas, paint, addr);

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

        if (this.cellDragging) {
            this.cellDragging = false;
            this._activity.scheduleZoomPopupUpdate();
        }
    }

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
            rowStart = this.sheetModel.getFrozenHeight();
            y = this.getRowOffset(0) + rowh + 2;
            prevHidden = false;

            for (i = 0; i < rowStart; ++i) {
                k = this.getColumnExtent(i);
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
        boolean doClip = labelTop < y;
        prevHidden = false;

        for (i = rowStart; i <= addr.top; ++i) {
            k = this.getColumnExtent(i);
            if (!prevHidden || k != 0) {
                t.top = labelTop;
                t.bottom = labelTop + k;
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
            colStart = this.sheetModel.getFrozenWidth();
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

        this.cellPaintStyle.applyHeaderFill(paint);
        canvas.drawRect(0.0F, 0.0F, bwidth + 1, rowh + 1, paint);
        t.left = 1;
        t.right = bwidth + 1;
        t.top = 1;
        t.bottom = rowh + 1;
        HeaderRenderer.setLabel(null, false, false);
        HeaderRenderer.draw(canvas, paint, t, this);
        canvas.clipRect(this.clipBounds, Region.Op.REPLACE);
    }

    @Override
    public void onScaleBegun(ScaleGestureHelper helper) {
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
            this.shapeClipRect.left = this.shapeClipRect.left + bwidth + 2;
            this.shapeClipRect.top = this.shapeClipRect.top + rowh + 2;
            int flags = canvas.save();
            canvas.clipRect(this.shapeClipRect, Region.Op.REPLACE);
            boolean c = this.sheetModel.hasFrozenPanes();
            int tx = 0;
            int ty = 0;
            int dx;
            if (c) {
                ty = this.sheetModel.getFrozenHeight();
                tx = this.sheetModel.getFrozenWidth();
            }

            if (!c) {
                this._shapesManager.drawShapes(canvas, this, addr, bwidth + 1 - this._scrollX - this._fr_scrollX, rowh + 1 - this._scrollY - this._fr_scrollY);
            } else {
                // with frozen panes every pane is drawn on its own, clipped, with its own scroll offset
                dx = this.shapeClipRect.top;
                int x = this.shapeClipRect.left;
                if (ty > 0) {
                    dx += this.getRowOffset(ty);
                }

                if (tx > 0) {
                    x += this.getColumnOffset(tx);
                }

                int tss = addr.right;
                int tsl = addr.left;
                int tse = addr.bottom;
                int tst = addr.top;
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


    protected boolean dragActive = false;

    public void findNext(CellData search) {
        int startRow = search._row;
        int startCol = search._col;
        if (startRow == -1) {
            startRow = _selection.top;
        }
        if (startCol == -1) {
            startCol = _selection.left;
        }
        int fromRow;
        int toRow;
        int fromCol;
        int toCol;
        if (search.formatter == null) {
            search.formatter = new HSSFDataFormatter();
        }
        if (search.mergeStartRow != -1) {
            fromRow = search.mergeStartRow;
            fromCol = search.mergeStartCol;
            toRow = search.mergeEndRow;
            toCol = search.mergeEndCol;
            int lastCol = sheetModel.getOutlineLevelCount();
            int lastRow = sheetModel.getRowCount();
            if (lastCol < toCol) {
                toCol = lastCol;
            }
            if (lastRow < toRow) {
                toRow = lastRow;
            }
        } else {
            toCol = sheetModel.getOutlineLevelCount();
            toRow = sheetModel.getRowCount();
            fromCol = 0;
            fromRow = 0;
        }
        setEditing(true);
        isSearching = true;
        // Search from the start cell to the end of the range, then wrap around to its beginning.
        for (int row = startRow; row <= toRow; row++) {
            for (int col = (startRow == row) ? startCol : 0; col <= toCol; col++) {
                if (!isRenderPending()) {
                    isSearching = false;
                    search.startCol = 0;
                    return;
                }
                org.apache.poi.hssf.usermodel.f cell = sheetModel.getCell(row, col);
                if (cell != null) {
                    if (matchesCell(cell, search)) {
                        search._row = row;
                        search._col = col;
                        isSearching = false;
                        return;
                    }
                }
            }
        }
        for (int row = fromRow; row <= startRow; row++) {
            int lastCol = (row == startRow) ? startCol : toCol;
            for (int col = fromCol; col <= lastCol; col++) {
                if (!isRenderPending()) {
                    isSearching = false;
                    search.startCol = 0;
                    return;
                }
                org.apache.poi.hssf.usermodel.f cell = sheetModel.getCell(row, col);
                if (cell != null) {
                    if (matchesCell(cell, search)) {
                        search._row = row;
                        search._col = col;
                        isSearching = false;
                        return;
                    }
                }
            }
        }
        isSearching = false;
        search.startCol = 0;
    }

    public void reloadLayout(boolean finished, boolean session) throws IOException {
        sheetModel.beginBatch();
        saveViewStateBefore();
        int startPos = session ? _selection.top : _selection.left;
        int endPos = session ? _selection.bottom : _selection.right;
        int latestPos = session ? sheetModel.getRowCount() : sheetModel.getOutlineLevelCount();
        // The range always covers at least the first 256 rows or columns.
        if (latestPos < 256)
            latestPos = 256;
        if (endPos > latestPos)
            endPos = latestPos;
        sheetModel.hideRowsOrColumns(startPos, endPos, finished, session);
        saveViewStateAfter();
        sheetModel.endBatch();
        if (session)
            updateColumnOffsets();
        else
            updateRowOffsets();
        clearCacheAndRedraw();
    }

    public boolean isInSelection(IntRect rect) {
        return rect != null && rect.left <= activeRow && rect.top >= activeRow && rect.right <= activeColumn
                && rect.bottom >= activeColumn;
    }

    protected int getScrollMargin(int maxPosition) {
        if (maxPosition < 100) {
            contentWidth = (int) getDefaultCharWidth() * 2;
        } else if (maxPosition < 1000) {
            contentWidth = (int) getDefaultCharWidth() * 3;
        } else if (maxPosition < 10000) {
            contentWidth = (int) getDefaultCharWidth() * 4;
        } else {
            contentWidth = (int) getDefaultCharWidth() * 5;
        }
        return contentWidth + 5;
    }

    @Override
    public void onColumnChanged(int columns) {
        if (listener != null)
            listener.onColumnChanged(columns);
    }

    @Override
    public void onColumnRemoved(int labelNum) {
        if (listener != null)
            listener.onActiveSheetChanged(labelNum);
    }

    public void applyCellStyle(int colorCode) {
        try {
            org.apache.poi.hssf.usermodel.g format = _workBook.bmm();
            byte[] rgb = org.apache.poi.hssf.b.i.FY(colorCode);
            org.apache.poi.hssf.b.i color = _workBook.bmt().a(rgb[0], rgb[1], rgb[2]);
            if (color == null) {
                color = _workBook.bmt().b(rgb[0], rgb[1], rgb[2]);
            }
            format.ds((short) 1);
            format.du(color.bcU());
            format.dt(color.bcU());
            format.hs(true);
            applyFormatting(format, null);
        } catch (Throwable e) {
        }
    }

    protected int findColumnIndex(int x, IntRef xOut) {
        int result = 0;
        if (sheetModel.hasFrozenPanes()) {
            result = sheetModel.getFrozenWidth();
            int shift = 0;
            if (columnPositions == null) {
                for (int i = 0; i < result; i++) {
                    shift += getRowExtent(i);
                }
            } else
                shift = getColumnOffset(result);
            if (shift >= x) {
                if (xOut != null)
                    xOut._value = shift;
            } else {
                if (columnPositions == null) {
                    while (shift < x) {
                        shift += getRowExtent(result);
                        result++;
                    }

                    if (xOut != null)
                        xOut._value = shift;
                    if (result != 0)
                        result--;
                } else
                    result = findRow(x, xOut);
            }
        } else {
            if (columnPositions == null) {
                int pos = 0;
                int shift = 0;
                while (shift < x) {
                    pos = shift;
                    shift += getRowExtent(result);
                    result++;
                }

                if (xOut != null)
                    xOut._value = pos;
                if (result != 0)
                    result--;
            } else
                result = findRow(x, xOut);
        }
        return result;
    }

    protected void drawSelection(Canvas c, Paint paint, IntRect rect) {
        if (!isDrawEnabled)
            return;

        if (cellEditor2 != null) {
            drawCopyRange(c, paint, rect);
            return;
        }

        if (cellEditor != null)
            drawEditor(c, paint, rect);
        else if (autoScroll || !_selection.isSingleCell()) {
            cache.setActive(false);
            if (!computeCellBounds(rect, _selection))
                return;
            int top = cellBounds.top;
            int bottom = cellBounds.bottom;
            int rowHeight = cellBounds.rowHeight;
            int left = cellBounds.left;
            int right = cellBounds.right;
            int width = cellBounds.columnWidth;
            if ((top < bottom + rowHeight) && (left < right + width)) {
                cellPaintStyle.applySelectionFill(paint);
                int sx = left - 1;
                int sy = top - 1;
                int ex = right + width;
                int ey = bottom + rowHeight;
                cache.setActive(true);
                cache.setSelectionBounds(sx, sy, ex, ey);
                c.drawRect(sx, sy, ex + 1, ey + 1, paint);
                if (dragActive) {
                    float swidth = paint.getStrokeWidth();
                    cellPaintStyle.applyDragBorder(paint);
                    paint.setStrokeWidth(3);
                    c.drawRect(sx, sy, ex, ey, paint);
                    paint.setStrokeWidth(swidth);
                } else {
                    cellPaintStyle.applySelectionBorder(paint);
                    c.drawRect(sx, sy, ex, ey, paint);
                    menuX = (sx + ex) / 2;
                    menuY = sy;
                }
            }
        }
    }

    public void findPrevious(CellData search) {
        int startRow = search._row;
        int startCol = search._col;
        if (startRow == -1) {
            startRow = _selection.top;
        }
        if (startCol == -1) {
            startCol = _selection.left;
        }
        int fromRow;
        int fromCol;
        int toRow;
        int toCol;
        if (search.formatter == null) {
            search.formatter = new HSSFDataFormatter();
        }
        if (search.mergeStartRow != -1) {
            toRow = search.mergeEndRow;
            fromCol = search.mergeStartCol;
            fromRow = search.mergeStartRow;
            toCol = search.mergeEndCol;
            int lastCol = sheetModel.getOutlineLevelCount();
            if (lastCol < toCol) {
                toCol = lastCol;
            }
        } else {
            toCol = sheetModel.getOutlineLevelCount();
            toRow = sheetModel.getRowCount();
            fromRow = 0;
            fromCol = 0;
        }
        setEditing(true);
        isSearching = true;
        // Search backwards from the start cell to the beginning of the range, then wrap around to its end.
        for (int row = startRow; row >= fromRow; row--) {
            for (int col = (startRow == row) ? startCol : toCol; col >= fromCol; col--) {
                if (!isRenderPending()) {
                    isSearching = false;
                    search.startCol = 0;
                    return;
                }
                org.apache.poi.hssf.usermodel.f cell = sheetModel.getCell(row, col);
                if (cell != null) {
                    if (matchesCell(cell, search)) {
                        search._row = row;
                        search._col = col;
                        isSearching = false;
                        return;
                    }
                }
            }
        }
        for (int row = toRow; row >= startRow; row--) {
            int firstCol = row == startRow ? startCol : fromCol;
            for (int col = toCol; col >= firstCol; col--) {
                if (!isRenderPending()) {
                    isSearching = false;
                    search.startCol = 0;
                    return;
                }
                org.apache.poi.hssf.usermodel.f cell = sheetModel.getCell(row, col);
                if (cell != null) {
                    if (matchesCell(cell, search)) {
                        search._row = row;
                        search._col = col;
                        isSearching = false;
                        return;
                    }
                }
            }
        }
        isSearching = false;
        search.startCol = 0;
    }

    @Override
    public void onTextChanged(String text) {
        if (listener != null)
            listener.setSheetNameLater(text);
    }

    protected void drawCopyRange(Canvas c, Paint paint, IntRect rect) {
        if (cellEditor2 == null)
            return;
        cache.setActive(false);
        if (computeCellBounds(rect, cellEditor2.selection)) {
            int top = cellBounds.top;
            int bottom = cellBounds.bottom;
            int rowHeight = cellBounds.rowHeight;
            int left = cellBounds.left;
            int right = cellBounds.right;
            int width = cellBounds.columnWidth;
            if ((top < bottom + rowHeight) && (left < right + width)) {
                int sx = left - 1;
                int sy = top - 1;
                int ex = right + width;
                int ey = bottom + rowHeight;
                paint.setFlags(0);
                paint.setShader(null);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0x80dfffcc);
                cache.setActive(true);
                cache.setSelectionBounds(sx, sy, ex, ey);
                c.drawRect(sx, sy, ex + 1, ey + 1, paint);
                float swidth = paint.getStrokeWidth();
                if (dragActive)
                    paint.setStrokeWidth(3);
                else
                    paint.setStrokeWidth(1);

                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(0xff6de81b);
                c.drawRect(sx, sy, ex, ey, paint);
                paint.setShader(null);
                paint.setStrokeWidth(swidth);
            }
            if (computeCellBounds(rect, cellEditor2.sourceSelection)) {
                int sourceTop = cellBounds.top;
                int sourceBottom = cellBounds.bottom;
                int sourceRowHeight = cellBounds.rowHeight;
                int sourceLeft = cellBounds.left;
                int sourceRight = cellBounds.right;
                int sourceWidth = cellBounds.columnWidth;
                if ((sourceTop < sourceBottom + sourceRowHeight) && (sourceLeft < sourceRight + sourceWidth)) {
                    int sx = sourceLeft - 1;
                    int sy = sourceTop - 1;
                    int ex = sourceRight + sourceWidth;
                    int ey = sourceBottom + sourceRowHeight;
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(0x00000000);
                    c.drawRect(sx, sy, ex + 1, ey + 1, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(0xee000000);
                    float swidth = paint.getStrokeWidth();
                    paint.setStrokeWidth(3);
                    c.drawRect(sx, sy, ex, ey, paint);
                    paint.setStrokeWidth(swidth);
                }
            }
        }
    }

    @Override
    public void onShapeSelected(DrawingObject shape) {
        try {
            if (shape == null || _activity == null)
                return;

            if (shape instanceof ImageCell) {
                contextMenuType = 1;
                isContextMenuPending = true;
                _activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showContextMenu();
                    }
                });
            } else if (shape instanceof SheetObjectView) {
                contextMenuType = 2;
                isContextMenuPending = true;
                _activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showContextMenu();
                    }
                });
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    protected String getRowLabel(int row) {
        return Integer.toString(row + 1);
    }

    public int getColumnWidthChars(int col) {
        return columnModel.heightToPixels(sheetModel.getRowHeight(col, true));
    }

    public int getColumnWidthPixels(int col) {
        return (int) ((sheetModel.getSize(col, true)
                * getDefaultCharWidth() + 128.0f) / 256.0f);
    }

    public int emuToPixels(int emu) {
        return columnModel == null ? (int) (emu * 144.0f / 914400.0f)
                : columnModel.emuToPixels(emu);
    }

    public int pixelsToEmu(int px) {
        return columnModel == null ? (int) (914400.0f * px / 144.0f)
                : columnModel.pixelsToEmu(px);
    }

    public int getColumnInnerWidth(int col) {
        if (columnOffsets == null)
            return columnModel.heightToPixels(sheetModel.getRowHeight(col, true));
        if (col < 0)
            return 0;
        if (col >= (columnOffsets.length - 2))
            return columnModel.heightToPixels(sheetModel.getRowHeight(col, true));
        return columnOffsets[col + 1] - columnOffsets[col] - 1;
    }

    public int getColumnExtent(int col) {
        if (columnOffsets == null) {
            int w = sheetModel.getRowHeight(col, true);
            if (w > 0)
                return columnModel.heightToPixels(w) + 1;
            else
                return 0;
        } else {
            if (col < 0)
                return 0;
            if (col >= (columnOffsets.length - 2)) {
                int w = sheetModel.getRowHeight(col, true);
                if (w > 0)
                    return columnModel.heightToPixels(w) + 1;
                else
                    return 0;
            }
            return columnOffsets[col + 1] - columnOffsets[col];
        }
    }

    public int getRowInnerHeight(int row) {
        if (columnPositions == null) {
            return (int) (((columnUnit < 0 ? getDefaultCharWidth() : columnUnit)
                    * sheetModel.getSize(row, true) + 128) / 256.0f);
        }
        if (row < 0)
            return 0;
        if (row >= (columnPositions.length - 2))
            return (int) (((columnUnit < 0 ? getDefaultCharWidth()
                    : columnUnit) * sheetModel.getSize(row, true) + 128) / 256.0f);
        return columnPositions[row + 1] - columnPositions[row] - 1;
    }

    public int getRowExtent(int row) {
        int result = 0;
        if (columnPositions == null) {
            result = (int) (((columnUnit < 0 ? getDefaultCharWidth()
                    : columnUnit) * sheetModel.getSize(row, true) + 128) / 256.0f);
            if (result > 0)
                result += 1;
        } else {
            if (row < 0)
                return 0;
            if (row < (columnPositions.length - 2)) {
                result = columnPositions[row + 1] - columnPositions[row];
            } else {
                result = (int) (((columnUnit < 0 ? getDefaultCharWidth()
                        : columnUnit) * sheetModel.getSize(row, true) + 128) / 256.0f);
                if (result > 0)
                    return result + 1;
            }
        }
        return result;
    }

    public int getColumnScrollPosition(int col) {
        int offset = getColumnOffset(col);
        int frozen = -1;
        if (sheetModel.hasFrozenPanes())
            frozen = sheetModel.getFrozenWidth();
        int sx = _scrollX + _fr_scrollX;
        int sy = _scrollY + _fr_scrollY;
        Rect src = new Rect(sx, sy, sx + getWidth(), sy + getHeight());
        int margin = getScrollMargin(getBottomRow(src));
        int start;
        if (frozen > col) {
            start = margin + 2 - _fr_scrollX;
            return start + offset;
        }
        start = margin - _scrollX - _fr_scrollX + 2;
        return start + offset;
    }

    public int getColumnLeft(int col) {
        int offset = getColumnOffset(col);
        int sx = _scrollX + _fr_scrollX;
        int sy = _scrollY + _fr_scrollY;
        Rect src = new Rect(sx, sy, sx + getWidth(), sy + getHeight());
        int margin = getScrollMargin(getBottomRow(src));
        int start = margin - _fr_scrollX + 2;
        return start + offset;
    }

    public int getRowScrollPosition(int row) {
        int offset = getRowOffset(row);
        int frozen = -1;
        if (sheetModel.hasFrozenPanes())
            frozen = sheetModel.getFrozenHeight();
        int h = getRowHeight();
        if (frozen > row) {
            return offset + h + 2 - _fr_scrollY;
        }
        return offset + h + 2 - _scrollY - _fr_scrollY;
    }

    public int getRowTopOffset(int row) {
        int offset = getRowOffset(row);
        return offset + (getRowHeight() + 2 - _fr_scrollY);
    }

    public int getRowOffset(int row) {
        if (row == 0x7fffffff)
            return 0x7fffffff;
        int result = 0x7fffffff;
        if (columnOffsets == null) {
            result = 0;
            for (int i = 0; i < row; i++) {
                result += getColumnExtent(i);
            }
        } else {
            if (row < 0)
                return 0;
            if (row < columnOffsets.length) {
                result = columnOffsets[row];
            } else {
                int cnt = columnOffsets.length - 1;
                result = columnOffsets[cnt] + getColumnExtent(cnt);
                cnt++;
                if (row == cnt)
                    return result;
                result += (row - cnt) * (getFrozenWidth() + 1);
            }
        }
        return result;
    }

    public int getColumnOffset(int col) {
        if (col == 0x7fffffff)
            return 0x7fffffff;
        int result = 0x7fffffff;
        if (columnPositions == null) {
            result = 0;
            for (int i = 0; i < col; i++) {
                result += getRowExtent(i);
            }
        } else {
            if (col < 0)
                return 0;
            if (col < columnPositions.length) {
                result = columnPositions[col];
            } else {
                int cnt = columnPositions.length - 1;
                result = columnPositions[cnt] + getRowExtent(cnt);
                cnt++;
                if (col == cnt)
                    return result;
                result += (col - cnt) * (getScaledDefaultWidth() + 1);
            }
        }
        return result;
    }

    public int getColumnIndexAt(int x) {
        int result = 0;
        if (sheetModel.hasFrozenPanes()) {
            result = sheetModel.getFrozenHeight();
            int shift = 0;
            if (columnOffsets == null) {
                for (int i = 0; i < result; i++) {
                    shift += getColumnExtent(i);
                }
            } else
                shift = getRowOffset(result);
            if (shift >= x)
                return result;
            if (columnOffsets == null) {
                while (shift < x) {
                    shift += getColumnExtent(result);
                    result++;
                }

                if (result != 0)
                    result--;
            } else
                result = rowIndexAt(x);
        } else {
            if (columnOffsets == null) {
                int pos = 0;
                while (pos < x) {
                    pos += getColumnExtent(result);
                    result++;
                }

                if (result != 0)
                    result--;
            } else
                result = rowIndexAt(x);
        }
        return result;
    }

    protected int getRowIndexAt(int y) {
        if (sheetModel.hasFrozenPanes()) {
            int sy = y + _fr_scrollY;
            int frozen = sheetModel.getFrozenHeight();
            int pos = 0;
            for (int i = 0; i < frozen; i++) {
                pos += getColumnExtent(i);
                if (pos >= sy)
                    return i;
            }

            return getColumnIndexAt(_scrollY + sy);
        }
        return getColumnIndexAt(_scrollY + _fr_scrollY + y);
    }

	protected void snapToRow(int pos)
	    {
	        colResizeIndex = -1;
	        
			if ( sheetModel.hasFrozenPanes( ) )
			{
				int adjustedPos = pos + _fr_scrollY;
				int lastRow = sheetModel.getFrozenHeight( );
				int index_hit = 0;
				int cur_pos = 0;
				while (index_hit < lastRow) {
					int extend = getColumnExtent(index_hit);
					int nextExtend = getColumnExtent(index_hit + 1);

					if (adjustedPos > cur_pos) {
						if (adjustedPos - cur_pos < nextExtend / 2) {
							dragOffset = adjustedPos - cur_pos;
							colResizeIndex = index_hit;
							break;
						}
					}
					else if (cur_pos - adjustedPos < extend / 2) {
						dragOffset = adjustedPos - cur_pos;
						colResizeIndex = index_hit;
						break;
					}

					cur_pos += extend;

					if (adjustedPos > cur_pos) {
						if (adjustedPos - cur_pos < nextExtend / 2) {
							dragOffset = adjustedPos - cur_pos;
							colResizeIndex = index_hit;
							break;
						}
					}
					else if (cur_pos - adjustedPos < extend / 2) {
						dragOffset = adjustedPos - cur_pos;
						colResizeIndex = index_hit;
						break;
					}
					++index_hit;
					if (cur_pos >= adjustedPos)
						return;
				}
				if (index_hit == lastRow) {
					int p = adjustedPos + _scrollY;

					IntRef irColStartPos = new IntRef();
					int col = findColumn(p, irColStartPos);
					int colStartPos = irColStartPos._value;
					if (p > colStartPos) {
						int colExtend = getColumnExtent(col);
						if (p - colStartPos < colExtend / 2) {
							dragOffset = p - colStartPos;
							colResizeIndex = col - 1;
						} else {
							dragOffset = p - colStartPos - colExtend;
							colResizeIndex = col;
						}
					}
				}
			} else {
				int adjustedPos = pos + _scrollY + _fr_scrollY;

				IntRef irColStartPos = new IntRef();
				int col = findColumn(adjustedPos, irColStartPos);
				int colStartPos = irColStartPos._value;
				int colExtend;
				if (adjustedPos > colStartPos) {
					colExtend = getColumnExtent(col);
					if (adjustedPos - colStartPos < colExtend / 2) {
						dragOffset = adjustedPos - colStartPos;
						colResizeIndex = col - 1;
					} else {
						dragOffset = adjustedPos - colStartPos - colExtend;
						colResizeIndex = col;
					}
				}
			}
		}

	
	/**
	 * 
	 * @param pos relative position
	 * @return Index at given position
	 */
	public int columnAtX( int pos )
	{
		int result = 0;
		if ( sheetModel.hasFrozenPanes( ) )
		{
			int adjustedPos = pos + _fr_scrollX;
			int lastRow = sheetModel.getFrozenWidth( );
			int index_hit = 0;
			int cur_pos = 0;
			while (index_hit < lastRow) {

				int extend = getRowExtent(index_hit);

				cur_pos += extend;

				if (cur_pos >= adjustedPos) {
					result = index_hit;
					return result;
				}
				++index_hit;
			}
			result = columnAtOffset(_scrollX + adjustedPos);
		} else {
			result = columnAtOffset(_scrollX + _fr_scrollX + pos);
		}
		return result;
	}

	
	protected void snapToColumn(int pos)
	{
		freezeCol = -1;
		
		if ( sheetModel.hasFrozenPanes( ) )
		{
			int adjustedPos = pos + _fr_scrollX;
			int lastRow = sheetModel.getFrozenWidth( );
			int index_hit = 0;
			int cur_pos = 0;
			while (index_hit < lastRow) {

				int extend = getRowExtent(index_hit);
				int nextExtend = getRowExtent(index_hit + 1);

				if (adjustedPos > cur_pos) {
					if (adjustedPos - cur_pos < nextExtend / 2) {
						dragOffset = adjustedPos - cur_pos;
						freezeCol = index_hit;
						break;
					}
				}
				else if (cur_pos - adjustedPos < extend / 2) {
					dragOffset = adjustedPos - cur_pos;
					freezeCol = index_hit;
					break;
				}

				cur_pos += extend;

				if (adjustedPos > cur_pos) {
					if (adjustedPos - cur_pos < nextExtend / 2) {
						dragOffset = adjustedPos - cur_pos;
						freezeCol = index_hit;
						break;
					}
				}
				else if (cur_pos - adjustedPos < extend / 2) {
					dragOffset = adjustedPos - cur_pos;
					freezeCol = index_hit;
					break;
				}
				++index_hit;
				if (cur_pos >= adjustedPos)
					return;
			}
			if (index_hit == lastRow) {
				int colStartPos = 0;
				int p = adjustedPos + _scrollX;
				int col;

				IntRef irColStartPos = new IntRef();
				col = findColumnIndex(p, irColStartPos);
				colStartPos = irColStartPos._value;

				if (p > colStartPos) {
					int colExtend = getRowExtent(col);
					if (p - colStartPos < colExtend / 2) {
						dragOffset = p - colStartPos;
						freezeCol = col - 1;
					} else {
						dragOffset = p - colStartPos - colExtend;
						freezeCol = col;
					}
				}
			}
		}
		else
		{
			int adjustedPos = _scrollX + _fr_scrollX + pos;
			int colStartPos = 0;
			int col;

			IntRef irColStartPos = new IntRef();
			col = findColumnIndex(adjustedPos, irColStartPos);
			colStartPos = irColStartPos._value;

			if (adjustedPos > colStartPos) {
				int colExtend = getRowExtent(col);
				if (adjustedPos - colStartPos < colExtend / 2) {
					dragOffset = adjustedPos - colStartPos;
					freezeCol = col - 1;
				} else {
					dragOffset = adjustedPos - colStartPos - colExtend;
					freezeCol = col;
				}
			}
		}
	}

	
	/**
	 * 
	 * @param pos Absolute position
	 * @return Index at given position
	 */
	public int columnAtOffset( int pos )
	{
        int lastRow;
        int index_hit = 0;
        int cur_pos = 0;
		int result;
		if ( !sheetModel.hasFrozenPanes( ) )
		{
			if ( columnPositions == null )
			{
				result = 0;
				while ( cur_pos < pos ) {
					cur_pos += getRowExtent(index_hit);
					index_hit++;
				}
				if ( index_hit != 0 )
				{
					result = index_hit - 1;
				}
			}
			else
			{
				result = columnIndexAt( pos );
			}
		}
		else
		{
			lastRow = sheetModel.getFrozenWidth( );
			result = lastRow;
			cur_pos = 0;
			if ( columnPositions == null )
			{
				while ( index_hit < lastRow ) {

					int inc = getRowExtent(index_hit);

					cur_pos += inc;
					index_hit++;
				}
			}
			else
			{
				cur_pos = getColumnOffset( lastRow );
			}
			
			// skip the frozen area
			if ( cur_pos < pos )
			{
				result = 0;
				if ( columnPositions == null )
				{
					while ( cur_pos < pos ) {
						cur_pos += getRowExtent(index_hit);
						index_hit++;
					}
					if ( index_hit != 0 )
					{
						result = index_hit - 1;
					}
				}
				else
				{
					result = columnIndexAt( pos );
				}
			}
		}
		return ( result );
	}

	
	public void scrollToRow(int row)
	{
		applyZoom(row);

		updateColumnOffsets();
		updateRowOffsets();
		clampScroll();

	}

	public void widenColumn(int col)
	{
		try
		{
			if ( !hasSpanningSelection( ) ) {
				int index = _selection.top;
				int currentWidth = sheetModel.getRowHeight(index, true);
				int columnWidth = columnModel.scaledHeight(col);
				if (columnWidth > currentWidth) {
					sheetModel.setRowHeight(index,
							columnWidth);
					updateColumnOffsets();
					invalidate();
				}
			}
		} catch (Throwable e) {
		}
	}

	protected String getColumnName(int col)
	{
		String result;

		if (col < 26) {
			result = Character.toString((char) ('A' + col));
		} else {
			StringBuilder str = new StringBuilder();
			while (col >= 0) {
				int p = col % 26;
				str.insert(0, (char) ('A' + p));
				col = (col / 26) - 1;
			}
			result = str.toString();
		}

		return result;
	}

	
	@Override
	public int getMaxScrollX()
	{
		if ( cachedMaxScrollX == -1 || maxScrollX < 0)
		{
			int lastRow = sheetModel.getColumnCount();
	
			int totalWidth = 0;
			for (int i = 0; i < lastRow; i++) {
				totalWidth += getRowExtent(i);
			}
	
			if (totalWidth < getWidth()) {
				cachedMaxScrollX = 0;
			} else {
				cachedMaxScrollX = totalWidth - ((getWidth() << 1) / 3);
			}

			int addColWidth = 255 - lastRow + 1;
			addColWidth *= getScaledDefaultWidth()+ 1 ;
			maxScrollX = totalWidth + addColWidth  - getWidth();
		}
		
		return maxScrollX;
	}

	@Override
	public int getMaxScrollY()
	{
		if ( cachedMaxScrollY == -1 )
		{
			int lastRow = sheetModel.getRowCount();

			int totalHeight = 0;
			for (int i = 0; i < lastRow; i++) {
				totalHeight += getColumnExtent(i);
			}

			if (totalHeight < getHeight()) {
				cachedMaxScrollY = 0;
			}
			else
			{
				cachedMaxScrollY = totalHeight - ((getHeight() << 1) / 3);
			}

			int addRowHeight = 65535 - lastRow + 1;
			addRowHeight *= getFrozenWidth() + 1;
			maxScrollY = totalHeight + addRowHeight - getHeight();
		}
		
		return maxScrollY;
	}

	protected int rowIndexAt( int pos )
	{
		int low = 0;
		int high = columnOffsets.length - 1;
		int lastOffset = columnOffsets[high];
		if ( lastOffset >= pos )
		{
			// binary search in the cached offsets
			int offset;
			while ( true )
			{
				int mid = ( high + low ) >> 1;
				offset = columnOffsets[mid];
				if ( offset == pos )
				{
					low = mid;
					break;
				}
				if ( offset > pos )
				{
					high = mid;
				}
				else
				{
					low = mid;
				}
				if ( high - low < 2 )
				{
					if ( columnOffsets[high] <= pos )
					{
						low = high;
					}
					offset = columnOffsets[low];
					break;
				}
				if ( high <= low )
				{
					low = mid;
					break;
				}
			}
			// take the last of equal offsets (zero-size entries)
			for ( int next = low + 1; next < columnOffsets.length && columnOffsets[next] == offset; next++ )
			{
				low = next;
			}
			return low;
		}
		// past the cached offsets: estimate with the default size, then walk
		int defaultSize = getFrozenWidth();
		int skipped = ( pos - lastOffset ) / ( defaultSize + 1 );
		int cur_pos = ( defaultSize + 1 ) * skipped + lastOffset;
		int index = high + skipped;
		while ( cur_pos < pos )
		{
			int size = getColumnInnerWidth( index );
			if ( size > 0 )
			{
				size++;
				cur_pos += size;
			}
			index++;
		}
		return index - 1;
	}

	protected int columnIndexAt( int pos )
	{
		int low = 0;
		int high = columnPositions.length - 1;
		int lastOffset = columnPositions[high];
		if ( lastOffset >= pos )
		{
			// binary search in the cached offsets
			while ( true )
			{
				int mid = ( high + low ) >> 1;
				int offset = columnPositions[mid];
				if ( offset == pos )
				{
					low = mid;
					break;
				}
				if ( offset > pos )
				{
					high = mid;
				}
				else
				{
					low = mid;
				}
				if ( high - low < 2 )
				{
					if ( columnPositions[high] <= pos )
					{
						low = high;
					}
					break;
				}
				if ( high <= low )
				{
					low = mid;
					break;
				}
			}
			// take the last of equal offsets (zero-size entries)
			int offset = columnPositions[low];
			for ( int next = low + 1; next < columnPositions.length && columnPositions[next] == offset; next++ )
			{
				low = next;
			}
			return low;
		}
		// past the cached offsets: estimate with the default size, then walk
		int defaultSize = getScaledDefaultWidth();
		int skipped = ( pos - lastOffset ) / ( defaultSize + 1 );
		int index = high + skipped;
		int cur_pos = ( defaultSize + 1 ) * skipped + lastOffset;
		while ( cur_pos < pos )
		{
			int size = getRowInnerHeight( index );
			if ( size > 0 )
			{
				size++;
				cur_pos += size;
			}
			index++;
		}
		if ( index > 0 )
		{
			index--;
		}
		return index;
	}

	 
	protected void drawEditor(Canvas canvas, Paint pen, IntRect clip) {

		if (cellEditor != null) {
			cache.setActive(false);

			int i, size;
			Selection selection;
			size = cellEditor.size();
			for (i = 0; i < size; i++) {
				if (i != cellEditor.getCurrentIndex()) {
					selection = cellEditor.getSelection(i);
					if (selection != null) {
						if (computeCellBounds(clip, selection)) {
							int left = cellBounds.left, right = cellBounds.right;
							int columnWidth = cellBounds.columnWidth;
							int top = cellBounds.top, bottom = cellBounds.bottom;
							int rowHeight = cellBounds.rowHeight;

							if (top < bottom + rowHeight
									&& left < right + columnWidth) {
								--left;
								--top;

								setPaintStyle(pen, false,
										0x50000000 | (cellEditor
												.getFillColor(i) & 0xFFFFFF));
								canvas.drawRect(left, top, right + columnWidth + 1,
										bottom + rowHeight + 1, pen);
							}
						}
					}
				}
			}

			if (cellEditor.hasCurrentSelection()) {
				selection = cellEditor.getCurrentSelection();
				if (selection != null) {
					if (computeCellBounds(clip, selection)) {
						int left = cellBounds.left, right = cellBounds.right;
						int columnWidth = cellBounds.columnWidth;
						int top = cellBounds.top, bottom = cellBounds.bottom;
						int rowHeight = cellBounds.rowHeight;

						if (top < bottom + rowHeight
								&& left < right + columnWidth) {
							--left;
							--top;

							setPaintStyle(pen, false,
									cellEditor.getCurrentFillColor());
							// draw selection frame
							cache.setActive(true);
							cache.setSelectionBounds(left, top, right + columnWidth,
								 bottom + rowHeight);
							
							canvas.drawRect(left, top, right + columnWidth + 1,
									bottom + rowHeight + 1, pen);

							int color;
							float pen_width = pen.getStrokeWidth();
							if (dragActive) {
								color = cellEditor
										.getCurrentTextColor();
								pen.setStrokeWidth(4.f);
							} else {
								color = 0xEE000000;
								pen.setStrokeWidth(2.f);
							}

							setPaintStyle(pen, true, color);
							canvas.drawRect(left, top, right + columnWidth,
									bottom + rowHeight, pen);
							pen.setStrokeWidth(pen_width);
						}
					}
				}
			}
		}
	}

	 
	@Override
	public void onShapeClicked(DrawingObject drawingObject) {

		try
		{
			if (drawingObject != null) {
				if (drawingObject instanceof SheetObjectView) {
					if (_activity != null) {
						aj sheet = getCurrentSheet();
						if (sheet != null) {
							SheetObjectView sheetObjectView = (SheetObjectView) drawingObject;
							org.apache.poi.hssf.usermodel.h chartModel = sheetObjectView.getSheet();
							if (chartModel != null) {
								int index = sheet.r(chartModel);

								saveViewState();
								_activity.refreshCellChart(index);

								_activity.finishActionMode();
							}
						}
					}
				} else if (drawingObject instanceof ImageCell) {
					ImageCell imageCell = (ImageCell) drawingObject;
					ImageCache.ImageEntry entry = imageCell.getEntry();

					if (entry == null) {
						return;
					}

					if (_workBook == null) {
						return;
					}

					ImageCache imageCache = _workBook
							.bmE();
					if (imageCache != null) {
						File imageFile = imageCache.getFile(entry);

						Uri uri = Uri.fromFile(imageFile);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(uri, "image/*");
						_activity.startActivity(intent);
					}
				}
			}
		}catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	

	protected void drawCells( Canvas canvas, Paint pen, IntRect clip ) {

		w autoFilter = sheetModel.getAutoFilter();
		if (autoFilter != null) {

			try
			{
				Rect r = new Rect();
				Rect r2 = new Rect();

				int colFrom = autoFilter.bkv();
				int colTo = autoFilter.bfA();
				int rowNum = autoFilter.aXz();
				boolean isFrozen = sheetModel.hasFrozenPanes( );

				int freezedCol = 0;
				int freezedRow = 0;
				// y where the frozen rows end
				int freezedWidth = 0;
				// x where the frozen columns end
				int freezedHeight = 0;

				if (!isFrozen) {
					if (clip.left > rowNum || rowNum > clip.top
							|| colFrom > clip.bottom || colTo < clip.right) {
						return;
					}

					if (colFrom < clip.right) {
						colFrom = clip.right;
				
					}
					if (colTo > clip.bottom) {
						colTo = clip.bottom;
					
					}
				} else {
					freezedRow = sheetModel.getFrozenHeight();
					freezedCol = sheetModel.getFrozenWidth();

					if ((rowNum > freezedRow && clip.left > rowNum)
							|| colFrom > clip.bottom || rowNum > clip.top
							|| (colFrom > freezedCol && colTo < clip.right)) {
						return;
					}

					if (colFrom > freezedCol && colFrom < clip.right) {
						colFrom = clip.right;
					}
					if (colTo > freezedCol && colTo > clip.bottom) {
						colTo = clip.bottom;
					}

				}

				int defaultHeight = getRowHeight();

				int _scrollX2 = getScrollMargin(clip.top);

				int rowTop;
				if (isFrozen) {
					rowTop = (rowNum < freezedRow) ? getRowOffset(rowNum)
							+ (defaultHeight + 2) - _fr_scrollY
							: (getRowOffset(rowNum) - _scrollY - _fr_scrollY)
									+ (defaultHeight + 2);
		
					freezedWidth = (getRowOffset(freezedRow)
							+ (defaultHeight + 2) - _fr_scrollY);
				
					freezedHeight = getColumnOffset(freezedCol) + _scrollX2
					+ 2 - _fr_scrollX;
				} else {
					rowTop = (getRowOffset(rowNum) - _scrollY - _fr_scrollY)
							+ (defaultHeight + 2);
				}

				int rowHeightPrev = getColumnInnerWidth(rowNum);

				r.top = rowTop;
				r.bottom = rowTop + rowHeightPrev;

				r2.top = rowTop - 1;
				r2.bottom = rowTop + rowHeightPrev + 1;

				if (rowNum < freezedRow || r2.bottom >= freezedWidth) {
					if (rowNum >= freezedRow && r2.top < freezedWidth) {
						r2.top = freezedWidth;
		
					}

					int viewWidth = getWidth();

					boolean hasFrozen = false;
					int scrollX;
					if (freezedCol > colFrom) {
						hasFrozen = true;
						scrollX = getColumnOffset(colFrom) + _scrollX2
								+ 2 - _fr_scrollX;
					} else {
						scrollX = (getColumnOffset(colFrom) - _scrollX)
								+ _scrollX2 + 2 - _fr_scrollX;
					}

					r2.left = scrollX;
					r2.right = viewWidth;
		
					while (colFrom <= colTo) {
						int cellWidth;
						if (hasFrozen && colFrom >= freezedCol) {
		
							hasFrozen = false;
							if (colFrom < clip.right) {
									colFrom = clip.right;

									if(colFrom > colTo)
									{
										break;
									}
							}

							scrollX = getColumnOffset(colFrom) - _scrollX
									- _fr_scrollX + _scrollX2 + 2;
							cellWidth = getRowExtent(colFrom);
			
							while (scrollX + cellWidth < freezedHeight && colFrom <= clip.bottom) {
				
								scrollX += cellWidth;
								++colFrom;
								cellWidth = getRowExtent(colFrom);
							}

							if (colFrom > clip.bottom || colFrom > colTo) {
								break;
							}
							r2.left = scrollX;
				
							if (freezedHeight > r2.left) {
								r2.left = freezedHeight;
							}
						} else {
							cellWidth = getRowExtent(colFrom);
							if (isFrozen && colFrom >= freezedCol) {
								if (freezedHeight > r2.left) {
									r2.left = freezedHeight;
	
								}
							}
						}
		
						r.left = scrollX;
						r.right = scrollX + cellWidth;
		
						if (r2.left < r.right) {
							canvas.clipRect(r2, Region.Op.REPLACE);
							boolean draw_arrow = autoFilter.Fs(colFrom);
							drawDropdownArrow(canvas, pen, r, draw_arrow);
						}
		
						r2.left = scrollX + cellWidth;
						scrollX += cellWidth;
						++colFrom;

					}
	
					canvas.clipRect(clipBounds, Region.Op.REPLACE);
				}
			}
			catch (Throwable e)
			{
			}
		}
	}

		
	/**
	 * Inserts a row at the top row of the selection.
	 */
	public void insertRow() throws IOException {
		 
		sheetModel.beginBatch();
		// save undo action and redo actions
		saveViewStateBefore();
		int rowIndex = _selection.top;
		sheetModel.insertRow(rowIndex);

		saveViewStateAfter();
		sheetModel.endBatch();

		updateColumnOffsets();
		clearCacheAndRedraw();
	}

    protected void drawCellCursor(Canvas canvas, Paint paint, IntRect region) {
        if (cellEditor != null) {
            boolean freezeLines = sheetModel.hasFrozenPanes();
            int fr_topRow = 0;
            int fr_leftColumn = 0;
            if (freezeLines) {
                fr_topRow = this.sheetModel.getFrozenHeight();
                fr_leftColumn = this.sheetModel.getFrozenWidth();
            }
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

            int _fr_ahLastRow = _fr_ahActiveRow > region.top + 1 ? region.top + 1 : _fr_ahActiveRow;
            int _fr_ahLastCol = _fr_ahActiveCol > region.bottom + 1 ? region.bottom + 1 : _fr_ahActiveCol;

            boolean _fr_ahIsInSelection = isInSelection(region);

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
                        fr_x1 = getColumnOffset(_fr_ahActiveCol) + margin + 2 - this._fr_scrollX;
                    } else {
                        fr_x1 = getColumnOffset(_fr_ahActiveCol) - this._scrollX - this._fr_scrollX + margin + 2;
                    }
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
                    if (this.activeColumn >= fr_leftColumn) {
                        if (fr_x1Sub > fr_x2 + extent) {
                            extent = 0;
                        }
                    }
                    if (this.activeColumn >= fr_leftColumn) {
                        if (fr_x1Sub > fr_x1) fr_x1 = fr_x1Sub;
                    }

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

                if (fr_y1 < fr_y2 + innerWidth && fr_x1 < fr_x2 + extent) {
                    this.cellPaintStyle.applyCursorOuter(paint);
                    canvas.drawRect((fr_x1 - 1), (fr_y1 - 1), fr_x2 + extent + 1, fr_y2 + innerWidth + 1, paint);
                    this.cellPaintStyle.applySelectionBorder(paint);
                    // The stroke width is restored afterwards, but any other paint settings made
                    // by applySelectionBorder stay in effect.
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
            fr_topRow = sheetModel.getFrozenHeight();
            y2 = getRowOffset(0) + rowHeight + 2 - this._fr_scrollY;
            for (int i = 0; i < fr_topRow; i++) {
                int rowExtent = getColumnExtent(i);
                if (rowExtent != 0) {
                    int nextY = rowExtent + y2;
                    if (nextY < 0) {
                        y2 = nextY;
                    } else {
                        y2 = drawRow(i, canvas, paint, region, rowHeight, margin, y2, r, clipping, width, 0);
                    }
                }
            }
        }

        int rowNumber = region.left;
        if (rowNumber < fr_topRow) rowNumber = fr_topRow;
        int y = getRowOffset(rowNumber) - this._scrollY - this._fr_scrollY + rowHeight + 2;

        while (rowNumber <= region.top) {
            y = drawRow(rowNumber, canvas, paint, region, rowHeight, margin, y, r, clipping, width, y2);
            rowNumber++;
        }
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
        int fr_autoFilterRow = -1;
        if (autoFilterDropDownRows != null) {
            fr_autoFilterRow = autoFilterDropDownRows.aXz();
        }
        if (freezeLines) {
            max = sheetModel.getFrozenHeight();
            fr_leftColumn = getColumnOffset(sheetModel.getFrozenWidth()) - this._fr_scrollX + margin + 2;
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
            PageBreakCache pbc = _activity.cellEditor2;
            if (pbc == null) return;
            try {
                paint.setFlags(0);
                paint.setShader(null);
                paint.setStrokeWidth(2);
                paint.setStyle(Paint.Style.STROKE);

                float[] intervals = {6, 2};

                DashPathEffect pe1 = new DashPathEffect(intervals, _fr_scrollY);
                DashPathEffect pe2 = new DashPathEffect(intervals, _fr_scrollY + _scrollY);
                DashPathEffect pe3 = new DashPathEffect(intervals, _fr_scrollX);
                DashPathEffect pe4 = new DashPathEffect(intervals, _fr_scrollX + _scrollX);


                int width = getWidth();
                int height = getHeight();
                int fr_x1 = getScrollMargin(region.top) + 2;
                int fr_y1 = getRowHeight() + 2;
                int fr_leftColumn = getColumnOffset(sheetModel.getFrozenWidth());
                int fr_x2 = fr_leftColumn - _fr_scrollX + fr_x1 - 1;
                int fr_topRow = getRowOffset(sheetModel.getFrozenHeight());
                int fr_y2 = fr_topRow - _fr_scrollY + fr_y1 - 1;
                float charWidth = getDefaultCharWidth();
                int hpb = pbc.findRowAt(region.bottom + 1);
                int page = pbc.getRowIndex(hpb);
                while (page >= region.right) {
                    int breakWidth = ColumnModel.toPixels(pbc.getRowOffset(hpb), charWidth);
                    int colPort = getColumnOffset(page) + breakWidth;
                    int x1;
                    int x1a;
                    int x1b;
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
                        if (this._fr_scrollY < fr_topRow) {
                            paint.setColor(Color.WHITE);
                            paint.setPathEffect(null);
                            canvas.drawLine(x1, fr_y1, x1, fr_y2, paint);
                            paint.setColor(-13395457);
                            paint.setPathEffect(pe1);
                            canvas.drawLine(x1, fr_y1, x1, fr_y2, paint);
                        }
                        paint.setColor(Color.WHITE);
                        paint.setPathEffect(null);
                        canvas.drawLine(x1, fr_y2, x1, height, paint);
                        paint.setColor(-13395457);
                        paint.setPathEffect(pe2);
                        canvas.drawLine(x1, fr_y2, x1, height, paint);
                    }
                    hpb--;
                    page = pbc.getRowIndex(hpb);
                }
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
                            paint.setColor(Color.WHITE);
                            paint.setPathEffect(null);
                            canvas.drawLine(fr_x1, y1, fr_x2, y1, paint);
                            paint.setColor(-13395457);
                            paint.setPathEffect(pe3);
                            canvas.drawLine(fr_x1, y1, fr_x2, y1, paint);
                        }
                        paint.setColor(Color.WHITE);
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
            paint.reset();
        }
    }

    protected int getTopRow(Rect clipBounds) {
        return getRowIndexAt(clipBounds.top);
    }

    protected int getBottomRow(Rect clipBounds) {
        return getRowIndexAt(clipBounds.bottom);
    }

    protected int getLeftColumn(Rect clipBounds) {
        return columnAtOffset(clipBounds.left);
    }


    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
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
        int _fr_scrollX_Total = this._scrollX + this._fr_scrollX;
        int _fr_scrollY_Total = this._scrollY + this._fr_scrollY;
        Rect clipRect = new Rect(_fr_scrollX_Total, _fr_scrollY_Total,
                getWidth() + _fr_scrollX_Total,
                getHeight() + _fr_scrollY_Total);
        Rect lastDrawnRect2 = new Rect();
        if (canvas.getClipBounds(lastDrawnRect2)) {
            lastDrawnRect2.offset(_fr_scrollX_Total, _fr_scrollY_Total);
            if (!clipRect.intersect(lastDrawnRect2))
                return;
        }

        int top = getTopRow(clipRect);
        int bottom = getBottomRow(clipRect);

        int left = getLeftColumn(clipRect);
        int right = getColumnAt(clipRect);

        IntRect region = new IntRect(top, bottom, left, right);
        updatePadding(region);


        Paint paint = new Paint();
        cellPaintStyle.applyBackground(paint);
        clipRect.offset(-_fr_scrollX_Total, -_fr_scrollY_Total);

        clipBounds.set(clipRect);
        canvas.clipRect(clipRect);

        if (sheetModel != null)
            sheetModel.invalidateStyles();


        canvas.drawRect(clipRect, paint);
        int oldActiveRow = prevCursorRow;
        int oldActiveColumn = prevCursorColumn;

        prevCursorRow = -10000;
        prevCursorColumn = -10000;
        lastDrawnRow = -1;
        lastDrawnCol = -1;
        needsRedraw = false;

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

        if (prevCursorRow >= 0 && prevCursorColumn >= 0 && (oldActiveRow != prevCursorRow || oldActiveColumn != prevCursorColumn)) {
            if (this._activity != null) {
                this._activity.updateInlineText();
            }
        }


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

                if (event != null && (VersionCompatibilityUtils.getInstance().isKeyHandled(event) || isActivityBusy())) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_A:
                            setDragMode(false);
                            selectAll();
                            handled = true;
                            break;
                        case KeyEvent.KEYCODE_C:
                            setDragMode(false);
                            if (_activity != null) {
                                this._activity.writeWorkbook();
                            }
                            handled = true;
                            break;
                        case KeyEvent.KEYCODE_V:
                            setDragMode(false);
                            if (_activity != null) {
                                this._activity.loadWorkbook();
                            }
                            handled = true;
                            break;
                        case KeyEvent.KEYCODE_X:
                            setDragMode(false);
                            if (_activity != null) {
                                this._activity.saveDocument();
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
                        if (VersionCompatibilityUtils.getSdkInt() >= 11)
                            if (_activity != null) {
                                _activity.clearAll();
                                handled = true;
                            }
                        break;
                    default:
                        break;
                }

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
                    handled = super.onKeyDown(keyCode, event);
                }

                if (cellEditor == null && cellEditor2 == null) {
                    statusListener.onMessage(getSelectedText(true), getSelectionAddress());
                }
            }
        }
        return handled;
    }

    @Override
    public void onLongPress(MotionEvent e) {

        if (autoZoom) {
            isContextMenuPending = true;

            cache.endDrag(0, 0, this, false);
            dragActive = false;

            try {
                this.getDrawingRect(drawingRect);

                if (_shapesManager != null) {
                    updateTouchRegion(e);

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

                    if (_shapesManager.handleTouchDown(this, drawingRect, e, x, y)) {
                        return;
                    }
                }

                if (_activity == null || cache == null) return;

                if (cellEditor == null && cellEditor2 == null && cache.isInHandle(drawingRect.left + downX, drawingRect.top + downY)) {
                    _activity.showPrevPageLater();
                } else {
                    if ((touchMode == 0 || touchMode == 4)) {
                        touchMode = 3;
                        isContextMenuPending = false;
                        int col = columnAtX(downX - getPendingCol());
                        int row = getRowIndexAt(downY - getPendingRow());

                        selectCell(row, col);

                        Selection current = getCurrentSelection();

                        if (cache.beginFullDrag(this)) {
                            dragActive = true;
                            touchMode = 3;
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
        resetMetrics();
        updateFrozenScroll();
        ensureSelectionVisible(h, w);
        invalidate();
        updateFullScreenState();
    }

    private int anchorLeft2 = -1;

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
                // Every row's cell of column _selection.left is measured; the column takes the
                // widest.
                for (int i = 0; i < sheetModel.getRowCount(); i++)
                {
                    float w = measureColumnWidth(p, cm, i, _selection.left, true);
                    if (w > maxW)
                        maxW = w;
                }

                int rh = getRowInnerHeight(_selection.left);
                rh = (int) (rh * 256 / getDefaultCharWidth());

                if (maxW > 0)
                {
                    sheetModel.setColumnWidth(_selection.left, (int) (maxW * 256 / getDefaultCharWidth()));
                    sheetModel.resizeRowColumn(false, _selection.left, rh);
                }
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
    }
    public void loadFile(Context context, String fname) throws IOException
    {
        sheetModel.beginBatch();
        saveViewStateBefore();
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
        int row = getSelectionTop();
        int column = getSelectionLeft();
        sheetModel.setCellText(row, column, fname, dateFormat);
        saveViewStateAfter();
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
            listener.notifyBeforeChange();
    }

    @Override
    public void uN()
    {
        if (listener != null)
            listener.notifyAfterChange();
    }

    public void finishEditing() throws IOException
    {
        sheetModel.unfreezePanes();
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
        return _workBook == null ? 0 : _workBook.f(sheetModel.getSheet());
    }

    public aj getCurrentSheet()
    {
        return sheetModel.getSheet();
    }

    public void clearColumn() throws IOException
    {
        sheetModel.beginBatch();
        saveViewStateBefore();
        sheetModel.insertColumn(_selection.left);
        saveViewStateAfter();
        sheetModel.endBatch();

        updateRowOffsets();
        clearCacheAndRedraw();
    }

    public void copySelection() throws IOException
    {
        sheetModel.beginBatch();
        saveViewStateBefore();
        sheetModel.deleteRows(_selection);
        saveViewStateAfter();
        sheetModel.endBatch();

        updateColumnOffsets();
        clearCacheAndRedraw();
    }

    public void pasteSelection() throws IOException
    {
        sheetModel.beginBatch();
        saveViewStateBefore();
        sheetModel.deleteColumns(_selection);
        saveViewStateAfter();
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
        sheetModel.freezeColumns(_selection.left);
    }

    public void deleteRow() throws IOException
    {
        sheetModel.freezeRows(_selection.top);
    }

    public void clearCell() throws IOException
    {
        sheetModel.freezePanes(_selection.top, _selection.left);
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

    protected int getRowHeight()
    {
        if (pendingRow == -1)
        {
            Paint p = new Paint();
            cellPaintStyle.applyTextStyle(p);
            Paint.FontMetricsInt fm = p.getFontMetricsInt();
            pendingRow = fm.bottom - fm.top;
        }
        return pendingRow;
    }

    public void resetMetrics()
    {
        columnUnit = -1;
        pendingRow = -1;

        cachedMaxScrollX = -1;
        cachedMaxScrollY = -1;
    }

    public static class TableViewState implements Command, Serializable
    {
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
        updateTouchRegion(event);

        if (_shapesManager != null && !isContextMenuPending)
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

            if (_shapesManager.handleTouch(this, drawingRect, event, rowsWidth, rowsHeight))
                return true;
            boolean hasSelectedShape = _shapesManager.getSelectedShape() != null;
            _shapesManager.clearSelection();
            if (_activity != null)
                _activity.finishActionMode();
            if (hasSelectedShape)
                invalidate();
        }

        if (textInputHandler != null && textInputHandler.onTouchEvent(event)
                && ((event.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_POINTER_UP))
            return true;
        else if (gestureDetector != null && gestureDetector.onTouchEvent(event))
            return true;

        boolean handled = false;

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
                parent.requestDisallowInterceptTouchEvent(true);
            }
            downX = (int) x;
            downY = (int) y;
            if (_activity != null)
            {
                _activity.showNextPageLater();
            }
            updateCacheEnabled();
            isContextMenuPending = false;
            touchMode = 0;
            columnHandleX = (int) x;
            freezeY = (int) y;
            touchMoved = false;

            Selection sel = getCurrentSelection();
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
            	if (VersionCompatibilityUtils.getInstance().onTouchEventHook(event))
            	{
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
                        freezeY = 0;
                        freezeY = getRowOffset(colResizeIndex + 1);

                        if (sheetModel.hasFrozenPanes() && sheetModel.getFrozenHeight() > colResizeIndex)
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
                        _originalSize = columnModel.scaledHeight(_originalSize);
                        handled = true;
                    }

                    else if (freezeCol >= 0)
                    {
                        columnHandleX = 0;
                        columnHandleX = getColumnOffset(freezeCol + 1);

                        if (sheetModel.hasFrozenPanes() && sheetModel.getFrozenWidth() > freezeCol)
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

                        if (_shapesManager.handleTapUp(this, drawingRect, event, rowsWidth, rowsHeight))
                        {
                            handled = true;
                            if (_activity != null)
                                _activity.startActionMode2();
                            postInvalidate();
                            break;
                        }
                        postInvalidate();
                    }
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
                    w pan2 = sheetModel.getAutoFilter();
                    if (pan2 != null && pan2.aXz() == row
                            && isRowInSheet(column))
                    {
                        int columnWidth = getColumnInnerWidth(row);
                        {
                            columnWidth = clampLeftOffset(columnWidth);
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

            if (freezeCol >= -1)
            {
                try
                {
                    sheetModel.resizeRowColumn(false, freezeCol, _originalSize);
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
                    sheetModel.resizeRowColumn(true, colResizeIndex, _originalSize);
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

            if (touchMode == 3 && cellEditor == null && cellEditor2 == null && touchMoved)
                markNeedsRefresh();
            touchMode = 0;
            longPressHandled = false;
            postInvalidate();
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
