package com.fenlerel.office.excel.tableView;

import android.content.Context;
import android.graphics.PointF;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.excel.ExcelConfig;
import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.clipboard.ExcelClipboard;
import com.fenlerel.office.excel.commands.SaveViewStateCommand;
import com.fenlerel.office.excel.commands.SetColumnFilterCommand;
import com.fenlerel.office.excel.commands.SetFilterCommand;
import com.fenlerel.office.excel.commands.SortCommand;
import com.fenlerel.office.excel.shapes.ShapeChangeListener;
import com.fenlerel.office.excel.shapes.ShapeSelectionListener;
import com.fenlerel.office.exceptions.ExceptionReporter;
import com.fenlerel.office.ui.BaseSheetView;
import com.fenlerel.office.ui.ListenerHolder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.TimerTask;
import org.apache.poi.hssf.usermodel.aa;
import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.at;

/**
 * Sheet view that brackets each model edit with view-state snapshots pushed to the model's undo
 * stack, and restores those snapshots through ai.
 */
public class TableView extends BaseSheetView implements
		GestureDetector.OnDoubleTapListener,
		GestureDetector.OnGestureListener, ShapeSelectionListener,
		ShapeChangeListener, ListenerHolder.ScaleListener, at.a {
	protected ExcelViewer _excelViewer;
	protected ScreenMetrics renderer;
	protected CellPainter cellRenderer;
	/**
	 * Saved view state keyed by sheet index, created on first use.
	 */
	private SparseArray<TableViewState> stateCache;
	private int anchorRow2;
	private int anchorCol2;
	private boolean autoFilterEnabled;
	private ViewListener errorListener;
	protected Selection _selection;
	public int _fr_scrollX = 0;
	public int _fr_scrollY = 0;
	 
	protected TableViewHost sheetModel = new EmptyTableSheet();
	private TextListener selectionListener = null;
	/**
	 * -1 means no active cell.
	 */
	private int activeRow = -1;
	private int activeCol = -1;
	private boolean drawGrid = true;
	/**
	 * 0 selects the cell menu, 1 the image menu, 2 the shape menu.
	 */
	private int contextMenuMode = 0;
	private PointF focusPoint = new PointF(0, 0);
	private boolean scaleInProgress = false;
	StatusListener listener = new StatusListener() {

		@Override
		public void onSelectionChanged(String text, String pos) {
		}

		@Override
		public void onNameChanged(String name) {
		}

		@Override
		public void onEditModeChanged(boolean inserted) {
		}
	};
	private SelectionStore cellEditor = null;
	public AutoFillController auxSelection = null;
	/**
	 * 75 serves as the normal zoom: it is the default, the double-tap pivot and the level at which
	 * zoom-to-normal is hidden.
	 */
	protected int zoomPercent = 75;
	boolean largeZoomToggle = false;

	protected at _workBook = null;
	/**
	 * Despite its name, holds the zoom at the start of a pinch gesture, so every onScale in that
	 * gesture scales from the same value instead of compounding.
	 */
	int touchSlop = 0;

	/**
	 * recalcAll chooses bSM() over bSL(), and a message is shown only when the returned count is
	 * nonzero. Without a workbook nothing happens; any failure is reported rather than thrown.
	 */
	public void applyCalcMode(boolean recalcAll) {
		if (_workBook != null) {
			try {
				int formulaCount = recalcAll ? _workBook.bSM() : _workBook
						.bSL();
				refreshView();
				if (formulaCount != 0 && _excelViewer != null) {
					_excelViewer.showMessage(AppResources.StringRes.formula_rec);
				}
			} catch (Throwable th) {
				if (_excelViewer != null) {
					ExceptionReporter.reportError(_excelViewer, th);
				}
			}

		}
	}

	public void setActiveCellText(Context ctx, String dateStr) {
		sheetModel.scrollToBottom();
		captureStateBefore();
		DateFormat fmt = android.text.format.DateFormat.getDateFormat(ctx);
		int row = getActiveCellRow();
		int col = getActiveCellCol();
		sheetModel.showDateCell(row, col, dateStr, fmt);
		captureStateAfter();
		sheetModel.scrollToLeft();
		refreshView();
	}

	public void refreshView() {
		sheetModel.refreshView();
		invalidate();
	}

	public void insertRow() {
		sheetModel.scrollToBottom();
		captureStateBefore();
		sheetModel.hideColumn(_selection.top);
		captureStateAfter();
		sheetModel.scrollToLeft();
		rebuildRowOffsets();
		refreshView();
	}

	public void insertColumn() {
		sheetModel.scrollToBottom();
		captureStateBefore();
		sheetModel.showColumn(_selection.left);
		captureStateAfter();
		sheetModel.scrollToLeft();
		rebuildColOffsets();
		refreshView();
	}

	public void clearSelection() {
		sheetModel.scrollToBottom();
		captureStateBefore();
		sheetModel.setSelection(_selection);
		captureStateAfter();
		sheetModel.scrollToLeft();
		rebuildRowOffsets();
		refreshView();
	}

	/**
	 * The command is pushed between the before and after view-state snapshots, so it sits between
	 * them on the undo stack.
	 */
	public void runSort(SortCommand cmd, at book, am sh,
			org.apache.poi.hssf.b.b rs) {
		sheetModel.scrollToBottom();
		captureStateBefore();
		cmd.sort(_excelViewer, book, sh, rs);
		sheetModel.pushUndoCommand(cmd);
		captureStateAfter();
		sheetModel.scrollToLeft();
	}

	public void runColumnFilter(SetColumnFilterCommand cmd, at book,
			am sh, ArrayList<aa.d> colFilters, int column, int mode) {
		sheetModel.scrollToBottom();
		captureStateBefore();
		cmd.applyFilter(_excelViewer, book, sh, colFilters, column, mode);
		sheetModel.pushUndoCommand(cmd);
		captureStateAfter();
		sheetModel.scrollToLeft();
	}

	public void runFilter(SetFilterCommand cmd, at book, am sh,
			int row1, int col1, int row2, int col2, boolean enable) {

		sheetModel.scrollToBottom();
		captureStateBefore();

		cmd.applyFilter(_excelViewer, book, sh, row1, col1, row2, col2, enable);

		sheetModel.pushUndoCommand(cmd);
		captureStateAfter();
		sheetModel.scrollToRight();
	}

	public void deleteSelection() {
		sheetModel.scrollToBottom();
		captureStateBefore();
		sheetModel.setActiveSelection(_selection);
		captureStateAfter();
		sheetModel.scrollToLeft();
		rebuildColOffsets();
		refreshView();
	}

	public void insertObject(org.apache.poi.hssf.usermodel.k fmt,
			org.apache.poi.hssf.usermodel.g filter) {
		sheetModel.scrollToBottom();
		captureStateBefore();
		sheetModel.applyCellValue(
				fmt,
				new org.apache.poi.hssf.b.b(_selection.top, _selection.bottom,
						_selection.left, _selection.right, true), filter);
		captureStateAfter();
		sheetModel.scrollToLeft();
		refreshView();
		try {
			listener.onSelectionChanged(getSelectedCellText(true),
					getCurrentCellPosition());
		} catch (Throwable ex) {
		}
	}

	/**
	 * No undo snapshots are pushed and any failure is ignored.
	 */
	public void addDefaultShape() {
		org.apache.poi.hssf.usermodel.k fmt = _workBook
				.dQ(org.apache.poi.hssf.a.q.byl());
		try {
			fmt.iJ(true);
			sheetModel.applyCellValue(fmt,
					new org.apache.poi.hssf.b.b(_selection.top, _selection.bottom,
							_selection.left, _selection.right, true), null);
		} catch (Throwable ex) {
		}
	}

	/**
	 * The host parameter shadows the field, so the shape goes to the given host and selection. No
	 * undo snapshots are pushed and failures are ignored.
	 */
	public void addShapeAt(TableViewHost sheetModel, Selection sel) {
		org.apache.poi.hssf.usermodel.k fmt = _workBook
				.dQ(org.apache.poi.hssf.a.q.byl());
		try {
			fmt.iJ(true);
			sheetModel.applyCellValue(fmt,
					new org.apache.poi.hssf.b.b(sel.top, sel.bottom, sel.left, sel.right,
							true), null);
		} catch (Throwable ex) {
		}
	}

	public void insertBorder(org.apache.poi.hssf.usermodel.b fcp) {
		sheetModel.scrollToBottom();
		captureStateBefore();
		sheetModel.applyCellStyle(
				fcp,
				new org.apache.poi.hssf.b.b(_selection.top, _selection.bottom,
						_selection.left, _selection.right, true));
		captureStateAfter();
		sheetModel.scrollToLeft();
		refreshView();
	}

	public void setObjectFlag(org.apache.poi.hssf.usermodel.k style, boolean defaultWidth) {
		sheetModel.scrollToBottom();
		captureStateBefore();
		sheetModel.applyCellFlag(style, defaultWidth,
				new org.apache.poi.hssf.b.b(_selection.top, _selection.bottom,
						_selection.left, _selection.right, true));
		captureStateAfter();
		sheetModel.scrollToLeft();
		refreshView();
	}

	/**
	 * Restores a TableViewState. The sheet is switched first because selection and scroll refer to
	 * the active sheet. onActiveSheetChanged fires only after everything else is restored.
	 */
	@Override
	public void ai(Object obj) {
		if (obj instanceof TableViewState) {
			TableViewState tableViewState = (TableViewState) obj;
			boolean b = getActiveSheetIdx() != tableViewState._sheetIdx;
			if (b)
				setActiveSheet2(tableViewState._sheetIdx, _workBook);
			selectRange(tableViewState._selection.top,
					tableViewState._selection.left,
					tableViewState._selection.bottom,
					tableViewState._selection.right,
					tableViewState._selection.selRow,
					tableViewState._selection.selCol);
			this._scrollX = tableViewState._scrollX;
			this._scrollY = tableViewState._scrollY;
			// Frozen-pane offsets are zeroed when the current sheet has no frozen panes, even if
			// the saved state carried nonzero values.
			if (hasFrozenPanes()) {
				_fr_scrollX = tableViewState._fr_scrollX;
				_fr_scrollY = tableViewState._fr_scrollY;
			} else {
				_fr_scrollX = 0;
				_fr_scrollY = 0;
			}

			// A zoom change invalidates cached sizes and both offset tables, which must be rebuilt
			// before applyScrollPosition uses them.
			if (zoomPercent != tableViewState._zoom) {
				zoomPercent = tableViewState._zoom;
				renderer.setZoom(zoomPercent);
				resetCachedSizes();
				rebuildRowOffsets();
				rebuildColOffsets();
			}
			applyScrollPosition();
			postInvalidate();
			if (b && _excelViewer != null) {
				_excelViewer.onActiveSheetChanged();
			}
		}
	}

	/**
	 * Pushes a view-state command flagged true before a change; captureStateAfter pushes one
	 * flagged false after it. Together they let undo and redo bring back selection, scroll and
	 * zoom around the change.
	 */
	private void captureStateBefore() {
		// Wrapped in a new TableViewState so the pushed command holds its own object, not the
		// cached one that getTableViewState rewrites on the next call.
		TableViewState tableViewState = new TableViewState(getTableViewState());
		SaveViewStateCommand cmd = new SaveViewStateCommand();
		cmd.setViewState(_workBook, tableViewState, true);
		sheetModel.pushUndoCommand(cmd);
	}

	private void captureStateBeforeInto(TableViewHost sheetModel) {
		TableViewState tableViewState = new TableViewState(getTableViewState());
		SaveViewStateCommand cmd = new SaveViewStateCommand();
		cmd.setViewState(_workBook, tableViewState, true);
		sheetModel.pushUndoCommand(cmd);
	}

	private void captureStateAfter() {
		TableViewState tableViewState = new TableViewState(getTableViewState());
		SaveViewStateCommand cmd = new SaveViewStateCommand();
		cmd.setViewState(_workBook, tableViewState, false);
		sheetModel.pushUndoCommand(cmd);
	}

	private void captureStateAfterInto(TableViewHost model) {
		TableViewState tableViewState = new TableViewState(getTableViewState());
		SaveViewStateCommand cmd = new SaveViewStateCommand();
		cmd.setViewState(_workBook, tableViewState, false);
		model.pushUndoCommand(cmd);
	}

	/**
	 * Keeps one TableViewState per sheet index and rewrites it from the live fields on every call,
	 * so the returned object changes under the caller on the next call. The selection stored on
	 * first use is later updated with copyFrom and is never replaced.
	 */
	public TableViewState getTableViewState() {
		if (stateCache == null) {
			stateCache = new SparseArray<TableViewState>();
		}
		int id = getActiveSheetIdx();
		TableViewState tableViewState = stateCache.get(id);
		if (tableViewState == null) {
			tableViewState = new TableViewState();
			tableViewState._selection = this._selection.cloneSelection();
			stateCache.put(id, tableViewState);
		} else {
			tableViewState._selection.copyFrom(_selection);
		}
		tableViewState._sheetIdx = id;
		tableViewState._fr_scrollX = _fr_scrollX;
		tableViewState._fr_scrollY = _fr_scrollY;
		tableViewState._scrollX = this._scrollX;
		tableViewState._scrollY = this._scrollY;
		tableViewState._zoom = zoomPercent;
		return tableViewState;
	}

	/**
	 * Without saved state for the active sheet, falls back to cell (0,0), zero scroll and 75 zoom.
	 */
	private void restoreActiveSheetState() {
		TableViewState vs;
		vs = null;
		if (stateCache != null) {
			int id = getActiveSheetIdx();
			vs = stateCache.get(id);
		}
		if (vs == null) {
			this.selectCell(0, 0);
			this._scrollX = 0;
			this._scrollY = 0;
			_fr_scrollX = 0;
			_fr_scrollY = 0;
			if (zoomPercent != 75) {
				zoomPercent = 75;
				renderer.setZoom(zoomPercent);
			}
		} else {
			ai(vs);
		}
	}

	public void setTableViewListener(ViewListener l) {
		errorListener = l;
	}

	/**
	 * These callbacks forward to the view listener and are dropped when none is set;
	 * getDefaultDateFormat returns null in that case.
	 */
	@Override
	public void hz(int row) {
		if (errorListener != null)
			errorListener.onRowChanged(row);
	}

	@Override
	public void gE(String mess) {
		if (errorListener != null)
			errorListener.onMessage(mess);
	}

	@Override
	public void hA(int columnIndex) {
		if (errorListener != null)
			errorListener.onColumnResized(columnIndex);
	}

	@Override
	public void MW() {
		if (errorListener != null)
			errorListener.onSheetChanged();
	}

	@Override
	public void a(org.apache.poi.hssf.usermodel.l cmodel) {
		if (errorListener != null)
			errorListener.onChartInserted(cmodel);
	}

	@Override
	public void MX() {
		if (errorListener != null)
			errorListener.onUpdateEnd();
	}

	@Override
	public DateFormat getDefaultDateFormat() {

		return (errorListener != null) ? errorListener.getDefaultDateFormat()
				: null;
	}

	/**
	 * The clipboard is prepared before its workbook is loaded and saved after the selection has
	 * been written into it.
	 */
	public void copyToClipboard(ExcelClipboard clipboard) {
		clipboard.prepare();
		at book = clipboard.loadWorkbook();
		sheetModel.applyStyleToSelection(book, _selection);
		clipboard.saveWorkbook();
	}

	public static interface TextListener {
		public void onNameSelected(String name);
	}

	public interface StatusListener {
		public void onSelectionChanged(String text, String pos);

		public void onNameChanged(String name);

		public void onEditModeChanged(boolean inserted);
	}

	public interface ViewListener {
		public void onScrollChanged(int source, int x);

		public void onError(Throwable exception);

		public void onMessage(String mess);

		public void onChartInserted(org.apache.poi.hssf.usermodel.l cmodel);

		public void onSheetChanged();

		public void onUpdateEnd();

		public void onColumnSelected(int columnIndex);

		public void onRowChanged(int row);

		public void onColumnResized(int columnIndex);

		DateFormat getDefaultDateFormat();
	}

	protected static class CellPosition {
		protected int _sheetIndex = 0;
		protected int _row = 0;
		protected int _col = 0;
		protected boolean active = false;
	}

	protected static class RowMetrics {
		protected int colStart;
		protected int colEnd;
		protected int firstCol;
		protected int colSpan;
		protected int bottom;
		protected int rowHeight;
	}

	protected class RefreshTask extends TimerTask {
		@Override
		public void run() {
			onScrollTimer();
		}
	}

	public CharSequence getCopyText() {
		return sheetModel.describeSelection(_selection, cellRenderer, renderer,
				getDefaultCharWidthInPixels());
	}

	/**
	 * Only a single-cell selection accepts text; anything else throws
	 * SelectionNotCompatibleForPaste before any undo entry is pushed. Other failures invalidate
	 * the selection and are rethrown unchecked.
	 */
	public void pasteText(Context ctx, CharSequence text) {
		if (_selection.isSingleCell()) {
			try {
				sheetModel.scrollToBottom();
				captureStateBefore();
				DateFormat fmt = android.text.format.DateFormat
						.getDateFormat(ctx);
				sheetModel.showFormattedText(text, _selection.top,
						_selection.left, fmt);
				captureStateAfter();
				sheetModel.scrollToLeft();

			} catch (Throwable ex) {
				sheetModel.invalidateSelection();
				throw new RuntimeException(ex);
			}
		} else
			throw new SelectionNotCompatibleForPaste();
		refreshView();
		// The edit is already applied and refreshed, so a failure while building the notification
		// is ignored.
		try {
			listener.onSelectionChanged(getSelectedCellText(true),
					getCurrentCellPosition());
		} catch (Throwable ex) {
		}
	}

	public void pasteFromClipboard(ExcelClipboard clipboard) {

		at book = null;
		try {
			book = clipboard.loadWorkbook();
			// When bSy() returns 0, nothing is pasted and no undo entries are pushed, but the view
			// is still refreshed and listeners notified.
			if (book.bSy() > 0) {
				checkPasteCompatible(book.LB(0).bSh());
				sheetModel.scrollToBottom();
				captureStateBefore();
				sheetModel.applyRangeFormat(_selection, book, _selection.top,
						_selection.left, sheetModel.getSheet());
				// once pasted, a later failure no longer releases the workbook
				book = null;
				captureStateAfter();
				sheetModel.scrollToLeft();
			}
		} catch (Throwable ex) {
			sheetModel.invalidateSelection();
			if (book != null) {
				book.mG(1);
			}
			throw new RuntimeException(ex);
		} finally {
			clipboard.releaseWorkbook();
		}

		refreshView();
		try {
			listener.onSelectionChanged(getSelectedCellText(true),
					getCurrentCellPosition());
		} catch (Throwable ex) {
		}
	}

	/**
	 * Same as pasteFromClipboard but pushes no view-state snapshots around the paste.
	 */
	public void pasteFromClipboardNoUndo(ExcelClipboard clipboard) {
		try {
			at book = null;
			try {
				book = clipboard.loadWorkbook();
				if (book.bSy() > 0) {
					checkPasteCompatible(book.LB(0).bSh());
					sheetModel.applyRangeFormat(_selection, book, _selection.top,
							_selection.left, sheetModel.getSheet());
				}
			} catch (Throwable ex) {
				sheetModel.invalidateSelection();
				if (book != null) {
					book.mG(1);
				}
				throw new RuntimeException(ex);
			}
		} finally {
			clipboard.releaseWorkbook();
		}

		refreshView();
		try {
			listener.onSelectionChanged(getSelectedCellText(true),
					getCurrentCellPosition());
		} catch (Throwable ex) {
		}
	}

	/**
	 * The host parameter shadows the field. The paste and invalidateSelection go to the given
	 * host, while the sheet argument still comes from this view's own sheetModel. No undo
	 * snapshots are pushed.
	 */
	public void pasteFromClipboardInto(ExcelClipboard clipboard, TableViewHost sheetModel) {

		try {
			at book = null;
			try {
				book = clipboard.loadWorkbook();
				if (book.bSy() > 0) {
					checkPasteCompatible(book.LB(0).bSh());
					sheetModel.applyRangeFormat(_selection, book, _selection.top,
							_selection.left, this.sheetModel.getSheet());
				}
			} catch (Throwable ex) {
				sheetModel.invalidateSelection();
				if (book != null) {
					book.mG(1);
				}
				throw new RuntimeException(ex);
			}
		} finally {
			clipboard.releaseWorkbook();
		}

		refreshView();
		try {
			listener.onSelectionChanged(getSelectedCellText(true),
					getCurrentCellPosition());
		} catch (Throwable ex) {
		}
	}
	//set the cell value
	public void setCellValue(String value, org.apache.poi.hssf.usermodel.j cell, int aRow, int aColumn) {
			// Failures invalidate the selection and are reported through ExceptionReporter instead
			// of being thrown.
			try {
				sheetModel.scrollToBottom();
				this.captureStateBefore();
				sheetModel.showCellText(value, aRow, aColumn);
				captureStateAfter();
				sheetModel.scrollToLeft();
				sheetModel.refreshView();
				postInvalidate();
			} catch (Throwable ex) {
				sheetModel.invalidateSelection();
				ExceptionReporter.reportError(_excelViewer, ex);

			}
	 
	}

	public void resizeCells(int row, int column) {
		// Failures invalidate the selection and are reported through ExceptionReporter instead of
		// being thrown.
		try {
			sheetModel.scrollToBottom();
			this.captureStateBefore();
			sheetModel.shrinkSelectionTo(row, column);
			this.captureStateAfter();
			sheetModel.scrollToLeft();
			sheetModel.refreshView();
			postInvalidate();
		} catch (Throwable ex) {
			sheetModel.invalidateSelection();
			ExceptionReporter.reportError(_excelViewer, ex);
		}
	}

	/**
	 * Rejects the paste when the source reports bTs() while the target is not a column selection,
	 * or bTt() while it is not a row selection.
	 */
	private void checkPasteCompatible(org.apache.poi.hssf.b.d sel) {
		boolean colSelect = _selection.bColSelected;
		boolean rowSelect = _selection.bRowSelected;
		if (sel.bTs() && !colSelect || sel.bTt() && !rowSelect)
			throw new SelectionNotCompatibleForPaste();
	}

	public am getSheet() {
		return sheetModel.getSheet();
	}

	public void clearSelectionFormats() {
		sheetModel.clearSelectionArea(_selection);
		refreshView();
		if (_excelViewer != null)
			_excelViewer.onCellsCleared();
	}

	public boolean isAutoFilterEnabled() {
		return autoFilterEnabled;
	}

	/**
	 * Cached sizes are reset before the offset tables are rebuilt. Unlike most methods here, this
	 * one requires _excelViewer to be set.
	 */
	public void refreshAfterEdit() {
		refreshView();
		resetCachedSizes();
		rebuildRowOffsets();
		rebuildColOffsets();
		postInvalidate();
		applyCalcMode(false);
		String selText = getSelectionSummary();

		_excelViewer.showSelectionSummary(selText);
		_excelViewer.refreshUi();
	}

	/**
	 * The target zoom is the zoom at gesture start times the detector scale, truncated; for
	 * example, 75 and 1.5 give 112.
	 */
	public void onScale(ListenerHolder detector) {
		if (detector != null) {
			focusPoint.x = detector.getFocusX();
			focusPoint.y = detector.getFocusY();
			zoomAt((int) (touchSlop * detector.getScale()), focusPoint);

			if (_excelViewer != null) {
				TextView zt = _excelViewer.getZoomIndicator();
				if (zt.getVisibility() == View.VISIBLE) {
					zt.setText(zoomPercent + "%");
				}
			}
		}
	}

	public void onScaleSpan(ListenerHolder detector) {

	}

	public void onScaleEnd(ListenerHolder detector) {
		if (_excelViewer != null) {
			TextView zt = _excelViewer.getZoomIndicator();
			if (zt.getVisibility() != View.GONE) {
				zt.setVisibility(View.GONE);
			}
		}
		// Runs after the indicator is hidden, so the final scale is applied without updating the
		// indicator text.
		onScale(detector);

	}

	public void onScaleBegin(ListenerHolder detector) {
		touchSlop = zoomPercent;
		drawGrid = false;
		scaleInProgress = true;

		if (_excelViewer != null) {
			TextView zt = _excelViewer.getZoomIndicator();
			zt.setText(zoomPercent + "%");
			if (zt.getVisibility() != View.VISIBLE) {
				zt.setVisibility(View.VISIBLE);
			}

		}

	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		boolean processed = false;
		if (!ExcelConfig.zoomOnDoubleTap) {

			if (_excelViewer == null)
				processed = false;
			else {
				if (!_excelViewer.ignoreDoubleTap)
					_excelViewer.onDoubleTapped();

				// The tap is consumed even when ignoreDoubleTap suppresses the viewer callback.
				processed = true;
			}
		} else {

			if (e == null)
				processed = false;
			else {
				// From 75 a double tap goes to 25, or to 100 when largeZoomToggle is set; from any
				// other zoom it returns to 75.
				int zml = 75;
				if (!largeZoomToggle) {
					if (zoomPercent == 75) {
						zml = 25;
					}
				} else {
					if (zoomPercent == 75) {
						zml = 100;
					}
				}
				zoomAt(zml, new PointF(e.getX(), e.getY()));
				processed = true;
			}
		}

		return processed;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	public TableViewHost getTableSheet() {
		return sheetModel;
	}

	/**
	 * Returns an empty string when there is no model or building the text throws.
	 */
	public String getSelectionRangeAsText() {
		String toRet = "";
		try {
			toRet = (sheetModel == null) ? "" : getActiveTouchSelection()
					.toString();
		} catch (Throwable t) {
		}

		return toRet;
	}

	/**
	 * If the cell at the active position reports a range through bOC(), the selection widens to
	 * that range while the active cell stays put. finishSortMerge and setMultipleSelection(null)
	 * run whether or not a multiple selection was active.
	 */
	public void applyMultipleSelection() {
		if (cellEditor != null) {

			_selection.select(activeRow, activeCol);
			anchorRow2 = activeRow;
			anchorCol2 = activeCol;
			if (activeRow != -1 && activeCol != -1) {
				org.apache.poi.hssf.usermodel.j cell = sheetModel.getCellAt(activeRow, activeCol);
				if (cell != null) {
					org.apache.poi.hssf.b.b st = cell.bOC();
					if (st != null) {
						_selection.setRange(st.bDa(), st.bCd(),
								st.bDb(), st.bCe(),activeRow, activeCol);
						_selection.selRow = activeRow;
						_selection.selCol = activeCol;

					}
				}

			}
		}
		finishSortMerge(false);
		setMultipleSelection(null);
	}

	public void updateMultipleSelection() {
		if (cellEditor != null) {
			applyMultipleSelection();
			postInvalidate();
		}
	}

	public boolean isMultipleSelection() {
		return cellEditor != null;
	}

	public void setSelectionRangeChangeListener(TextListener listener) {
		this.selectionListener = listener;
	}

	/**
	 * Notifies only when a listener is set and either the multiple selection holds a current range
	 * or the viewer has a rangeInput.
	 */
	private void notifySelectionRangeChanged() {

		if (selectionListener != null) {
			if (cellEditor != null && cellEditor.hasCurrentSelection()) {
				String text = getSelectionRangeAsText();
				selectionListener.onNameSelected(text);
			} else if (_excelViewer != null && _excelViewer.rangeInput != null) {
				String text = getSelectionRangeAsText();
				selectionListener.onNameSelected(text);

			}
		}
	}

	/**
	 * In multiple-selection or auto-fill mode the active cell is tracked separately and may be -1;
	 * otherwise it is the top-left corner of the selection.
	 */
	public int getActiveCellRow() {
		return (cellEditor != null || auxSelection != null) ? activeRow
				: _selection.top;
	}

	public int getActiveCellCol() {
		return (cellEditor != null || auxSelection != null) ? activeCol
				: _selection.left;
	}

	public boolean containsCell(CellBounds bounds) {
		return (bounds != null && bounds.leftEdge <= activeRow
				&& bounds.topEdge >= activeRow
				&& bounds.rightEdge <= activeCol && bounds.bottomEdge >= activeCol);
	}

	@Override
	public void createContextMenu(ContextMenu menu) {
		try {
			// The mode falls back to 0 after every call, even on failure, so the next menu
			// defaults to the cell menu.
			if (contextMenuMode == 0) {
				addCellContextMenu(menu);
			} else if (contextMenuMode == 1) {
				addImageContextMenu(menu);
			} else if (contextMenuMode == 2) {
				addShapeContextMenu(menu);
			}
			contextMenuMode = 0;
		} catch (Throwable t) {
			contextMenuMode = 0;
		}

	}

	private void addImageContextMenu(ContextMenu menu) {
		MenuInflater inflater = _excelViewer.activity.getMenuInflater();
		inflater.inflate(AppResources.MenuRes.excel_shapecontext_menu, menu);
		MenuItem it = menu.findItem(AppResources.IdRes.saveimagemenu);
		it.setVisible(true);
		it = menu.findItem(AppResources.IdRes.resetimagemenu);
		it.setVisible(true);
		it = menu.findItem(AppResources.IdRes.editshapemenu);
		it.setVisible(false);
	}

	private void addShapeContextMenu(ContextMenu menu) {
		MenuInflater inflater = _excelViewer.activity.getMenuInflater();
		inflater.inflate(AppResources.MenuRes.excel_shapecontext_menu, menu);
		MenuItem it = menu.findItem(AppResources.IdRes.saveimagemenu);
		it.setVisible(false);
		it = menu.findItem(AppResources.IdRes.resetimagemenu);
		it.setVisible(false);
		it = menu.findItem(AppResources.IdRes.editshapemenu);
		it.setVisible(true);
	}

	private void addCellContextMenu(ContextMenu menu) {
		MenuInflater inflater = _excelViewer.activity.getMenuInflater();
		inflater.inflate(AppResources.MenuRes.excel_context_menu, menu);
		MenuItem undoFormatItem = menu
				.findItem(AppResources.IdRes.excelcontext_undo);
		if (_workBook == null)
			undoFormatItem.setEnabled(false);
		else
			undoFormatItem.setEnabled(_workBook.Ps());
		MenuItem redoFormatItem = menu
				.findItem(AppResources.IdRes.excelcontext_redo);
		if (_workBook == null)
			redoFormatItem.setEnabled(false);
		else
			redoFormatItem.setEnabled(_workBook.Pt());
		// Exactly one of the start and end select items is shown, chosen by the auto-filter flag.
		boolean sel = isAutoFilterEnabled();
		MenuItem startSelectItem = menu
				.findItem(AppResources.IdRes.excelcontext_start_select);
		startSelectItem.setVisible(!sel);
		MenuItem endSelectItem = menu
				.findItem(AppResources.IdRes.excelcontext_end_select);

		endSelectItem.setVisible(sel);

		// Zoom-to-normal is hidden when the zoom is already 75.
		if (zoomPercent == 75) {
			MenuItem zoomToNormalItem = menu
					.findItem(AppResources.IdRes.excelzoomtonormal);
			zoomToNormalItem.setVisible(false);
		} else {
			MenuItem zoomToNormalItem = menu
					.findItem(AppResources.IdRes.excelzoomtonormal);
			zoomToNormalItem.setVisible(true);
		}

	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}



}
