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

import org.apache.poi.hssf.record.formula.eval.ErrorEval;
import org.apache.poi.hssf.usermodel.HSSFDataFormatter;
import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.x;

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
		protected int columnWidth;
		protected int rowHeight;
	}

	public interface ViewCallback
	{
		public void onScrollChanged(int offsetX, int offsetY);

		public void onChartSelected(org.apache.poi.hssf.usermodel.h chart);

		public void onRowHeightChanged(int rowHeight);

		public void onColumnWidthChanged(int columnWidth);

		public void onColumnWidthChanging(int columnWidth);

		public void showNote(String note);

		public void onError(Throwable th);

		public void onContentChanged();

		public void onSelectionChanged();

		public DateFormat getDateFormat();
	}

	public interface StatusListener
	{
		public void updateStatus(String selectedText, String selAddress);

		public void onBusyChanged(boolean busy);

		public void showMessage(String message);
	}

	public interface TextCallback
	{
		public void onTextChanged(String text);
	};

	private static Rect scratchRect;
	protected ExcelViewer _activity;
	protected Selection _selection;
	protected ColumnModel columnModel;
	protected RowModel rowModel;
	private int anchorRow;
	private int anchorCol;
	private boolean cellDragging;
	int contentWidth;
	private int leftPadding;
	private SparseArray<TableViewState> savedStates;
	private int contextMenuType;
	private IntRect lastDrawnRegion;
	private Rect lastDrawnRect;
	private int cursorReferenceX;
	private int cursorReferenceY;
	private ViewCallback listener;
	private int cachedThreshold = 0;// in pixels
	private boolean layoutDone = false;
	public int _fr_scrollX = 0;
	public int _fr_scrollY = 0;
	protected SheetAccess sheetModel = new SheetAccessImpl();
	protected Paint glowPaint = null;
	int pinchStartZoom = -1;
	float pinchStartDistance = -1.0F;
	int cachedMaxScrollX = -1;
	int cachedMaxScrollY = -1;
	IntRef scratchResult = new IntRef();
	int maxScrollX = 0;
	int maxScrollY = 0;
	private int dragOffset = 0;
	private int freezeCol = -2;
	private int colResizeIndex = -2;
	private int columnHandleX = 0;
	private int freezeY = 0;
	private int anchorLeft = -1;
	private int anchorTop = -1;
	private int _originalSize = -1;
	private int touchMode = 0;
	protected int baseSize = 12;
	private boolean editing = false;
	private boolean isSearching = false;
	private boolean busy = false;
	private boolean importing = false;
	private TextCallback textInputListener = null;
	private int activeRow = -1;
	private int activeColumn = -1;
	protected int lastDrawnRow = 0;
	protected int lastDrawnCol = 0;
	protected int lastDrawnRowEnd = 0;
	protected int lastDrawnColEnd = 0;
	protected boolean layoutPending = false;
	private boolean autoZoom = true;
	private boolean touchMoved = false;
	private int textHeight = 0;
	private boolean autoScroll = true;
	protected SelectionResizer cache = new SelectionResizer(20);
	private boolean needsRedraw = false;
	private long touchDownTime = 0L;
	private int cachedColumnIndex = 0;
	private int menuX = -1;
	private int menuY = -1;
	protected Rect shapeClipRect = new Rect();
	private Rect drawingRect = new Rect();
	protected ShapeSelector _shapesManager = null;
	private int headerMode = 4;
	private int touchState = 0;
	private int downX = -1;
	private int downY = -1;
	private int lastX = -1;
	private int lastY = -1;
	private boolean isContextMenuPending = false;
	private PointF focusPoint = new PointF(0.0F, 0.0F);
	private boolean longPressHandled = false;

	StatusListener statusListener = new StatusListener()
	{
		@Override
		public void updateStatus(String selectedText, String selAddress)
		{

		}

		@Override
		public void onBusyChanged(boolean busy)
		{

		}

		@Override
		public void showMessage(String message)
		{

		}

	};

	private SelectionManager cellEditor = null;
	private CellBounds cellBounds = new CellBounds();
	public FilterHelper filterHelper = null;
	boolean drawGridLines = true;
	protected Rect clipBounds = new Rect();
	protected int zoomPercent = 75;
	boolean tabletMode = false;
	protected int[] columnOffsets = null;
	protected int[] columnPositions = null;
	protected an _workBook = null;
	protected ScaleGestureHelper textInputHandler = null;
	protected GestureDetector gestureDetector = null;
	int pointerCount = 0;
	protected boolean printMode = false;
	private final int[] normalColors =
			{ -1, 12566463 };
	private final int[] pressedColors =
			{ -136501, 16710128 };
	public boolean handlesEnabled = false;

	public TableView(Context context)
	{
		super(context);
		VersionCompatibilityUtils.getInstance().setLayerType(this, 1);
		initView(context);
	}

	public TableView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		VersionCompatibilityUtils.getInstance().setLayerType(this, 1);
		initView(context);
	}

	private void saveViewStateBefore() throws IOException
	{
		TableViewState state = saveViewState();
		SaveViewStateCommand stateCommand = new SaveViewStateCommand();
		stateCommand.initialize(_workBook, state, true);
		sheetModel.executeCommand(stateCommand);
	}

	private void saveViewStateAfter() throws IOException
	{
		TableViewState state = saveViewState();
		SaveViewStateCommand stateCommand = new SaveViewStateCommand();
		stateCommand.initialize(_workBook, state, false);
		sheetModel.executeCommand(stateCommand);
	}

	/**
	 * With no saved state for this sheet, the view goes to the first cell with every scroll offset
	 * at zero.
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
			restoreViewState(state);
		}
	}

	private void notifySelectionText()
	{
		// Text is sent only when a selection exists and someone is listening.
		if (cellEditor != null && cellEditor.hasCurrentSelection() && (textInputListener != null))
		{
			String s = getSelectionString();
			textInputListener.onTextChanged(s);
		}
	}

	/**
	 * Without a selection manager the cache is always enabled. Otherwise it follows whether a
	 * selection exists.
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
		statusListener.onBusyChanged(false);
	}

	/**
	 * Asks for chrome to be hidden when the view plus chrome is shorter than the threshold, and
	 * shown again once the view alone reaches it. Any failure is ignored so layout is never
	 * interrupted. Nothing is done in full-screen mode.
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

	private int computeThreshold()
	{
		int snapThreshold = 0;
		if (cachedThreshold > 0)
			snapThreshold = cachedThreshold;
		else
		{
			// 174 dp rounded to pixels, computed once and cached; 0 means not computed yet. At
			// density 2.0 this is 348 px, at 1.5 it is 261.
			cachedThreshold = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 174, _activity.getResources().getDisplayMetrics()) + .5f);
			snapThreshold = cachedThreshold;
		}
		return snapThreshold;
	}

	private void setGlowShader(float diameter, float x, float y, boolean pressed)
	{
		if (glowPaint == null)
			glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		RadialGradient gradient;
		// A new gradient is made on each call because its centre follows the arrow position.
		if (pressed)
			gradient = new RadialGradient(x, y, diameter / 2, pressedColors, (float[]) null, Shader.TileMode.CLAMP);
		else
			gradient = new RadialGradient(x, y, diameter / 2, normalColors, (float[]) null, Shader.TileMode.CLAMP);
		glowPaint.setShader(gradient);
		glowPaint.setStyle(Paint.Style.FILL);
	}

	private void inflateEditMenu(ContextMenu menu)
	{
		MenuInflater inflater = _activity.getMenuInflater();
		inflater.inflate(AppResources.Menus.objectContextMenu, menu);
		menu.findItem(AppResources.Ids.popupEdit).setVisible(true);
		menu.findItem(AppResources.Ids.popupDelete).setVisible(true);
		menu.findItem(AppResources.Ids.popupFormat).setVisible(false);
	}

	private void deleteChartShape(SheetObjectView shape) throws IOException
	{
		if (shape != null && _workBook != null && _activity != null)
		{
			int sheetId = this.getActiveSheetIndex();
			// The command group brackets the delete with view-state snapshots, so undo and redo
			// also restore scroll and selection. The order begin, save before, execute, save
			// after, end must be kept.
			sheetModel.beginCommandGroup();
			saveViewStateBefore();

			DeleteChartShapeCommand command = new DeleteChartShapeCommand();
			command.setup(_activity, _workBook, sheetId, shape);

			sheetModel.executeCommand(command);

			saveViewStateAfter();
			sheetModel.endCommandGroup();
		}
	}

	private void deleteImage(ImageCell imageCell) throws IOException
	{
		if (imageCell != null && _workBook != null && _activity != null)
		{
			int sheetId = this.getActiveSheetIndex();

			// Same ordering as deleteChartShape: snapshots go inside the command group, around the
			// command.
			sheetModel.beginCommandGroup();
			saveViewStateBefore();

			DeleteImageCommand command = new DeleteImageCommand();
			command.deleteImage(_activity, _workBook, sheetId, imageCell);
			sheetModel.executeCommand(command);

			saveViewStateAfter();
			sheetModel.endCommandGroup();

		}
	}

	/**
	 * Throws SelectionNotCompatibleForPaste when the copied area reports bmS but whole columns are
	 * not selected, or bmT but whole rows are not.
	 */
	private void checkPasteCompatible(org.apache.poi.hssf.b.d copyArea)
	{
		if (copyArea.bmS() && !_selection.bColSelected || copyArea.bmT() && !_selection.bRowSelected)
		{
			throw new SelectionNotCompatibleForPaste();
		}
	}

	/**
	 * fontIndexesArray holds the indexes already seen, ended by the first negative entry. A
	 * repeated index returns without calling b. A new one is passed to b and stored only while the
	 * array has room, so once it is full the same font can reach b again.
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
	 * Fills cellBounds with the on-screen pixel edges of the selection and returns false only when
	 * the selection is neither in the visible range nor in a frozen pane. Row and column ends are
	 * clamped to one past the visible range, so a huge selection still yields finite edges. Cells
	 * in frozen panes ignore _scrollX/_scrollY, and the +2 follows the header offset on every
	 * edge.
	 */
	private boolean computeCellBounds(IntRect visibleRange, Selection selection)
	{
		boolean retVal;
		boolean isFrozen = sheetModel.hasFrozenPanes();
		int frozenY = 0, frozenX = 0;
		// first find the coordinates of the selection
		if (isFrozen)
		{
			frozenY = sheetModel.getFrozenRowCount();
			frozenX = sheetModel.getFrozenColumnCount();
		}
		int selTop = selection.top;
		if (!isFrozen || selTop >= frozenY)
		{
			if (selTop < visibleRange.firstRow - 1) selTop = visibleRange.firstRow - 1;
		}
		int selLeft = selection.left;
		if (!isFrozen || selLeft >= frozenX)
		{
			if (selLeft < visibleRange.firstCol - 1) selLeft = visibleRange.firstCol - 1;
		}
		int selBottom = selection.bottom;
		if (selBottom > visibleRange.lastRow + 1) selBottom = visibleRange.lastRow + 1;
		int selRight = selection.right;
		if (selRight > visibleRange.lastCol + 1) selRight = visibleRange.lastCol + 1;

		if (!selection.intersects(visibleRange)
				&& (!isFrozen || selection.left >= frozenX
						|| (visibleRange.firstRow > selection.bottom || selection.top > visibleRange.lastRow) && selection.top >= frozenY)
				&& (selection.top >= frozenY
						|| (visibleRange.firstCol > selection.right || selection.left > visibleRange.lastCol) && selection.left >= frozenX))
		{
			retVal = false;
		}
		else
		{
			int rowH = getRowHeight();
			int headerOffset = this.getScrollMargin(visibleRange.lastRow);
			int rowInnerH = getRowInnerHeight(selection.bottom);
			int colInnerW = getColumnInnerWidth(selection.right);
			int selection_left, selection_top, selection_right, selection_bottom;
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
						// Example: right edge at 90, inner width 30 and frozen edge at 100 leave
						// 20 visible pixels, drawn from the frozen edge.
						colInnerW = selection_right + colInnerW - frozenEdge;
						if (colInnerW < 0)
						{
							colInnerW = 0;
						}
						selection_right = frozenEdge;
					}
				}
				if (selection.right >= frozenX && frozenEdge > selection_right + colInnerW) colInnerW = 0;
				if (selection.left >= frozenX && frozenEdge > selection_left) selection_left = frozenEdge;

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
	 * Returns true and sets matchIndex and matchCount on a hit. matchCount is not reset on a miss.
	 * Type 3 never matches. Without matchCase, searchTextLowerCase is computed once and reused, so
	 * it must be cleared whenever searchText changes.
	 */
	private boolean matchesCell(org.apache.poi.hssf.usermodel.f cell, CellData matchData)
	{
		boolean found = false;
		int type = cell.big();
		// formulas are matched by their result unless formulas are searched
		if (!matchData.searchFormulas && type == 2)
		{
			type = cell.bix();
		}
		String text = null;
		switch (type)
		{
			case 0:
				if (HSSFDataFormatter.a(cell, _workBook.bmp().aSU()))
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
				text = ErrorEval.getText(errCode);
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

		String theValue = matchData.searchText;

		if (!matchData.matchCase)
		{
			text = text.toLowerCase();
			if (matchData.searchTextLowerCase == null)
			{
				matchData.searchTextLowerCase = matchData.searchText.toLowerCase();
			}
			theValue = matchData.searchTextLowerCase;
		}

		if (matchData.matchEntireCell)
		{
			found = theValue.equals(text);
			// A whole-cell match always starts at index 0.
			matchData.matchIndex = 0;
		}
		else
		{
			matchData.matchIndex = text.indexOf(theValue);
			found = (matchData.matchIndex != -1);
		}

		if (found)
		{
			matchData.matchCount = 1;
		}
		return found;
	}

	// steps count visible rows (or columns) from the given index, skipping hidden ones
	private int findNextVisible(int from, int count, boolean dirOrient)
	{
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
	 * Keeps zoom within 25..150 percent, so a pinch to 200 gives 150. Nothing happens when the
	 * clamped value equals the current zoom.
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

	private void drawDropdownArrow(Canvas canvas, Paint paint, Rect rect, boolean pressed)
	{
		// The circle diameter comes from the rect height and sits 2 px above its bottom-right
		// corner. Example: diameter 24 gives radius 12, arrow inset 6 and offset 8. The triangle
		// then spans right-6 to right-18 at bTop+8, with its tip at right-12, bTop+16.
		int shapeDiam = clampLeftOffset(rect.height());
		if (shapeDiam > 0)
		{
			int bTop = rect.bottom - shapeDiam - 2;
			int right = rect.right;
			// Integer division runs first, so an odd diameter loses half a pixel of radius.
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

			// The arrow is filled first and outlined afterwards, so the outline stays on top.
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

	private void inflateSheetMenu(ContextMenu menu)
	{
		MenuInflater inflater = _activity.getMenuInflater();
		inflater.inflate(AppResources.Menus.objectContextMenu, menu);
		menu.findItem(AppResources.Ids.popupEdit).setVisible(false);
		menu.findItem(AppResources.Ids.popupDelete).setVisible(false);
		menu.findItem(AppResources.Ids.popupFormat).setVisible(true);

	}

	/**
	 * Unlike switchSheet, this keeps no saved view state and always starts at the first cell with
	 * zero scroll. If shape setup throws, shapes are dropped and the sheet is still shown.
	 */
	private void attachSheet(SheetAccess sheet, an workbook)
	{
		sheetModel = sheet;
		_shapesManager = null;
		// Only when the workbook changes is the old one given null and the new one this view.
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
			_shapesManager = sheetModel.getShapesManager();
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

	private void inflateFullMenu(ContextMenu menu)
	{
		MenuInflater inflater = _activity.getMenuInflater();
		inflater.inflate(AppResources.Menus.tableContextMenu, menu);

		MenuItem undoItem = menu.findItem(AppResources.Ids.menuUndo);
		// With no workbook, undo and redo are disabled.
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
			// Saved states are keyed by sheet index, which means nothing in another workbook.
			if (savedStates != null) savedStates.clear();
		}
		_shapesManager = sheetModel.getShapesManager();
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

		// Runs after resetMetrics so a restored scroll position uses the new sheet's metrics.
		restoreSheetView();
		if (_activity != null)
		{
			_activity.setSearchText(null);
		}

		postInvalidate();
		updateColumnOffsets();
		updateRowOffsets();
		updateFrozenScroll();

		statusListener.updateStatus(getSelectedText(true), getSelectionAddress());
	}

	private void replaceInCell(Context context, CellData pendingData) throws IOException
	{
		org.apache.poi.hssf.usermodel.f cell = sheetModel.getCell(pendingData._row, pendingData._col);
		// Empty cells and cells with no formatted value are left untouched.
		if (cell != null)
		{
			String formattedValue = formatCellValue(cell, false, false, false);
			if (formattedValue != null)
			{
				IntRef net = new IntRef();
				// Replacement works on the formatted text, and the result is parsed back with the
				// device date format. replaceCount grows by the number of replacements net
				// reports.
				String replacedValue = TextUtils2.replace(formattedValue, pendingData.searchText, pendingData.replaceText, pendingData.matchCase, net);
				DateFormat format = android.text.format.DateFormat.getDateFormat(context);
				sheetModel.setCellValue(pendingData._row, pendingData._col, replacedValue, format);
				pendingData.replaceCount += net._value;
			}
		}
	}

	private void updateTouchRegion(MotionEvent event)
	{
		if (event != null)
		{
			try
			{
				// The frozen region is worked out only on ACTION_DOWN, so the rest of the gesture
				// keeps the region where it started. headerMode is 2 inside the frozen rows, 3
				// inside the frozen columns, 1 inside both and 4 elsewhere or on any error.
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
							frozenY = sheetModel.getFrozenRowCount();
							frozenX = sheetModel.getFrozenColumnCount();
						}
						if (isFrozen)
						{
							rowH++;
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

	private void updatePadding(IntRect pos)
	{
		int offset = getScrollMargin(pos.lastRow) + 3;
		// reset the padding only when the header width changes
		if (leftPadding != offset)
		{
			// Top padding is the row height plus 3 and left padding the header width plus 3, so
			// with a 40 px header the left padding is 43.
			setPadding(offset, getRowHeight() + 3, 1, 1);
			leftPadding = offset;
		}
	}
}
