package com.fenlerel.office.excel.tableView;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.GestureDetector;

import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.border.SheetCellModel;
import com.fenlerel.office.excel.clipboard.ClipWorkbook;
import com.fenlerel.office.excel.commands.FormatCellsCommand;
import com.fenlerel.office.excel.commands.MergeSplitCellsCommand;
import com.fenlerel.office.excel.commands.ShapeTransformCommand;
import com.fenlerel.office.excel.drawing.ShapeSelector;
import com.fenlerel.office.exceptions.ErrorDialogs;
import com.fenlerel.office.ui.ScaleGestureHelper;
import com.fenlerel.office.ui.ScrollView;
import com.fenlerel.office.util.IntRef;
import java.io.IOException;
import java.text.DateFormat;
import org.apache.poi.hssf.usermodel.a_2;
import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;

/**
 * View on the excel spreadsheet.
 * Deals with painting, scrolling and selection
 */
public class TableView extends ScrollView implements GestureDetector.OnDoubleTapListener,
		GestureDetector.OnGestureListener, ShapeSelector.ShapeSelectionListener, ShapeSelector.ShapeClickListener,
		ScaleGestureHelper.ScaleListener, an.a {

	static private Rect scratchRect;

	public int _fr_scrollX = 0;
	public int _fr_scrollY = 0;
	protected Selection _selection;
	protected ExcelViewer _activity;

	protected SheetAccess sheetModel = new DefaultSheetAccess(); //virtual sheet adaptor
	/**
	 * -1 means the value has not been computed yet.
	 */
	int cachedMaxScrollY = -1;
	private int dragOffset = 0;
	private int freezeCol = -2;
	/**
	 * -2 means no line is being resized. drawFreezeLines only draws for values of 0 and above.
	 */
	private int colResizeIndex = -2;    // special value
	private int columnHandleX = 0;
	private int freezeY = 0;
	protected int baseSize = 12; // will be multiplied by density
	protected CellPaintStyle cellPaintStyle;
	protected ColumnModel columnModel;
	private boolean dragMode;
	private int anchorRow;
	private int anchorCol;
	private boolean editing = false;
	private boolean busy = false;
	private boolean importing = false;
	private boolean autoScroll = true;
	protected SelectionResizer cache = new SelectionResizer(20);

	StatusListener statusListener = new StatusListener() {
		@Override
		public void onBusyChanged(boolean busy) {
		}

		@Override
		public void onMessage(String message, String address) {
		}

		@Override
		public void onTitleChanged(String title) {
		}

	};

	private  SelectionManager cellEditor = null;
	public  TableFilter cellEditor2 = null;
	protected int zoomPercent = 75;
	boolean tabletMode = false;
	protected int[] columnOffsets = null;
	protected int[] columnPositions = null;
	protected an _workBook = null;
	protected ScaleGestureHelper textInputHandler = null;
	protected GestureDetector gestureDetector = null;
	
	public interface StatusListener {
		public void onMessage(final String text, final String address);
		public void onBusyChanged(boolean value);

		public void onTitleChanged(final String title);
	}

	public interface TextCallback {
		public void onTextChanged(String text);
	}
	
	public interface ViewCallback {

		public void onScrollChanged(int y, int maxY);

		public void onShapeChanged(org.apache.poi.hssf.usermodel.h chart);

		public void onRowChanged(int row);

		public void onColumnChanged(int column);

		public void onColumnRemoved(int top);

		public void onTextChanged(String text);

		public void onError(Throwable t);

		public void onEditStarted();

		public void onEditEnded();

		public DateFormat getDateFormat();
	}
	
	public class Flags {
		public boolean first = false;
		public boolean colsChanged = false;
	}

	protected static class CellBounds {
		protected int top;
		protected int bottom;

		protected int left;

		protected int right;

		protected int columnWidth;

		protected int rowHeight;

	}

	public void resizeRow(int row, int offset) {

		int rowHeight = getRowHeight(row);
		// The cached maximum scroll depends on the row heights, so -1 forces it to be recomputed.
		cachedMaxScrollY = -1;

		int delta = offset - dragOffset;
		int h = rowHeight + delta;
		if (h <= getHeaderHeight()) {
			h = getHeaderHeight();
			// Recompute delta from the clamped height so that the following offsets shift by the
			// real change. With rowHeight 40, a drag of -20 and a header height of 24, h becomes
			// 24 and delta becomes -16.
			delta = h - rowHeight;
		}
		sheetModel.setRowHeight(row, columnModel.scaledHeight(h));
		shiftColumns(colResizeIndex, delta);

		freezeY = getRowTop(colResizeIndex + 1);
		// A line inside the frozen area does not move with _scrollY, so only _fr_scrollY is
		// subtracted there.
		if (sheetModel.hasFrozenPanes() && sheetModel.getFrozenHeight() > colResizeIndex) {
			freezeY -= _fr_scrollY;
		} else {         
			freezeY -= _scrollY + _fr_scrollY;
		}
		freezeY += 2;
		freezeY += getHeaderHeight();
	}  

	public void updateCell(int row, int col) {
		try {
			sheetModel.beginBatch();
			prepareChange();
			sheetModel.deleteComment(row, col);
			finishChange();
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
		// The scale helper is only created when hasSdkIntField is true. Otherwise textInputHandler
		// stays null.
		if (hasSdkIntField()) {
			textInputHandler = new ScaleGestureHelper();
			textInputHandler.setListener(this);
		}
		columnOffsets = null;
		columnPositions = null;
	        setDrawingCacheEnabled(true);
	           
		columnModel = new ColumnModel(context);
		columnModel.setZoom(zoomPercent);
		cache.setMetrics(columnModel);
		int handleSize = columnModel.computeHandleSize(30, 100);
		cache.setHandleSize(handleSize);
		cellPaintStyle = new DefaultCellPaintStyle(columnModel);

		setFocusable(true);
		setBackgroundColor(0xFFFFFFFF);
		_selection = new Selection();
		_workBook = null;
		DisplayMetrics metrics = new DisplayMetrics();
		metrics.setToDefaults();
		// Compound assignment truncates to int, so 12 becomes 18 at density 1.5 and 15 at density
		// 1.33.
		baseSize *= metrics.density;        

		//decide if running on big or small screen
		tabletMode = VersionCompatibilityUtils.isLargeScreen(context);
		
		// scratchRect is static, so all instances share the rectangle created by the most recent
		// initView.
		scratchRect = new Rect();
		onScaleBegun(new IntRect());
		
	}
	
	/**
	 * Displays progress dialog with specified context and runs a background task.
	 * 
	 * @param context
	 */
	public synchronized  void showProgressDialog(Context context) {
		ProgressDialog dialog = new ProgressDialog(context, 0);
		dialog.setTitle(context.getText(AppResources.Strings.progressDialogTitle));
		// The dialog cannot be dismissed by the user. It is handed to AutofitTask, which runs on a
		// separate thread.
		dialog.setCancelable(false);
		dialog.setMessage(context.getText(AppResources.Strings.progressDialogMessage));
		dialog.show();

		Thread th = new Thread(new AutofitTask(dialog));
		th.start();
	}
 

	public org.apache.poi.hssf.usermodel.f getCell(int pr, int pc) {

		return sheetModel.getCellRecord(pr, pc);

	}

	protected void shiftColumns(int row, int d) {

		if (columnOffsets != null) {

			int rs = sheetModel.getRowCount();   
			if (rs <= 0) {
				rs = 0;
			}     
			// A size mismatch means rows were added or removed, so the offsets are rebuilt rather
			// than patched.
			if (rs != columnOffsets.length) {
				updateColumnOffsets();
			} else { // update
				// Only entries after the resized one move. Each of them moves by the same delta.
				for (int i = row + 1; i < rs; i++) {
					columnOffsets[i] += d;
				}
			}
		}

	}

	protected void shiftRows(int row, int d) {

		if (columnPositions != null) {
			int ols = sheetModel.getOutlineLevelCount() + 1;
			// The array holds at least outline level count + 1 entries, and never a negative
			// count.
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
					columnPositions[i] += d;
				}
			}
		}

	}

	//Excel style cell selection.
	protected void selectCell(int top, int left) {
		// Apply any pending edit before the selection moves, so that the edit lands on the cell it
		// was made in.
		commitPending(false);
		if (dragMode) {
			this.ensureCellEditor();
			// In drag mode the range stretches from the anchor fixed by setDragMode to the tapped
			// cell.
			selectRange(anchorRow, anchorCol, top, left, top, left);

		} else {
			if (cellEditor == null) {
				this.ensureCellEditor();
			}

			Selection sel = this.getCurrentSelection();
			sel.selectCell(top, left);
			this.anchorRow = top;
			this.anchorCol = left;
			// -1 means no cell, so there is no record to look up.
			if (top != -1 && left != -1) {
				boolean validCell = true;
				org.apache.poi.hssf.usermodel.f ce = sheetModel.getCellRecord(top, left);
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
				// With no record or range, the state is reset and cellEditor.ensureSelection is
				// not called.
				if (!validCell) {
					resetSelectionState();
					return;
				}
			}


			if (cellEditor != null) {
				cellEditor.ensureSelection();
			}
			resetSelectionState();
		}
	}

	//scrolls so that the cell is visible
	protected boolean scrollToCell(int row, int col) {
		boolean changed = false;
		int yy = getRowTop(row) - _fr_scrollY;
		int xx = getColumnLeft(col) - _fr_scrollX;

		int height = getRowHeight(row); // row height
		int width = getColumnWidth(col);

		int minScroll = 0;
		int minScrollY = 0;
		if (sheetModel.hasFrozenPanes()) {
			int fh = sheetModel.getFrozenWidth();
			int fv = sheetModel.getFrozenHeight();
			if (col >= fh) {
				// Cells past the frozen panes must not scroll in behind them, so the frozen width
				// is the least offset they may have.
				minScroll = getColumnLeft(fh) - _fr_scrollX;
			}
			if (row >= fv) {
				minScrollY = getRowTop(fv) - _fr_scrollY;     
			}
		}

		int yy1 = yy + height;
		int xx1 = xx + width;
		// The bottom edge is checked before the top, so a cell taller than the view ends up
		// aligned at its top. 3 pixels are kept as a margin.
		if (yy1 > _scrollY + getHeight() - (getVerticalInset()) - 3) {
			_scrollY = yy1 - getHeight() + getVerticalInset() + 3;
			changed = true;
		}
		if (yy < _scrollY + minScrollY) {
			_scrollY = yy - minScrollY;
			changed = true;
		}

		if (xx1 > _scrollX + getWidth() - (getHorizontalInset()) - 3) {
			_scrollX = xx1 - getWidth() + getHorizontalInset() + 3;
			changed = true;
		}
		if (xx < _scrollX + minScroll) {
			_scrollX = xx - minScroll;
			changed = true;
		}

		if (changed) {
			// Clamping comes after every adjustment, because the values set above can go below
			// zero or past the end.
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
		int yy = getRowTop(sel.top) - _fr_scrollY;
		int xx = getColumnLeft(sel.left) - _fr_scrollX;
		int yy1 = getRowTop(sel.bottom) - _fr_scrollY;
		int xx1 = getColumnLeft(sel.right) - _fr_scrollX;

		int height = getRowHeight(sel.bottom); // row height
		int width = getColumnWidth(sel.right);
		int minScroll = 0;
		int minScrollY = 0;
		if (sheetModel.hasFrozenPanes()) {
			int fh = sheetModel.getFrozenWidth();
			int fv = sheetModel.getFrozenHeight();
			if (sel.right >= fh) {
				minScroll = getColumnLeft(fh) - _fr_scrollX;
			}  
			if (sel.bottom >= fv) {
				minScrollY = getRowTop(fv) - _fr_scrollY;
			}
		}
		yy1 += height;
		xx1 += width;

		if (yy1 > _scrollY + viewHeight - (getHeaderHeight()) - 3) {
			_scrollY = yy1 - (viewHeight) + getHeaderHeight() + 3;
			changed = true;
		}
		if (yy < _scrollY + minScrollY) {
			_scrollY = yy - minScrollY; 
			changed = true;
		}
		if (xx1 > _scrollX + viewWidth - (getHorizontalInset()) - 3) {
			_scrollX = xx1 - viewWidth + getHorizontalInset() + 3;
			changed = true;
		}
		if (xx < _scrollX + minScroll) {
			_scrollX = xx - minScroll;
			changed = true;
		}
		// The active cell is scrolled to last, so it stays visible even when the whole selection
		// cannot fit.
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
		// ensureSelectionVisible only invalidates when it scrolls, so a redraw is forced here for
		// the new selection.
		if (!r) {
			invalidate();
		}
		// Status and comment updates are shown only while no editor is open. The method always
		// returns true.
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
		// Rows are 0..65534 and columns 0..254. canScroll uses the same upper bounds.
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
			// Each entry past the cached ones is assumed to be the default width plus a 1 pixel
			// gap. With tableHeight 1000, uppery 1250 and defw 24, estRow is 250 / 25 = 10, so the
			// walk starts 10 entries after the last cached one at y = 1250.
			int estRow = (uppery - tableHeight) / (defw + 1);
			firstVisible = lastVisible + estRow;
			int y = tableHeight + (defw + 1) * estRow;
			int lasty = y;
			int i = firstVisible;
			for (; y < uppery; i++) {
				lasty = y;
				int width = getDisplayColumnWidth(i);
				// Zero-width entries add nothing to y, so the walk steps over them without moving.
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
		importData(new SheetCellModel(_activity, sheet), workBook);
	}

	public void writeAll(Context context, CellData data) throws IOException {
		setBusy(true);
		importing = true;
		// importing stays true only while rows are being written. The loop ends once startCol is
		// no longer 1.
		while (isLayoutDirty()) {
			this.findNext(data);
			if (data.startCol == 1) {
				writeCellRow(context, data);
				data._col++;
			}
			if (data.startCol != 1) {
				break;
			}
		}
		importing = false;
	}

	public void pasteText(Context context, CharSequence text) {
		// Only a single-cell selection is accepted, and the text is pasted starting at its
		// top-left cell.
		if (!_selection.isSingleCell()) {
			throw new SelectionNotCompatibleForPaste();
		}
		try {
			sheetModel.beginBatch();
			this.prepareChange();

			DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);

			sheetModel.pasteText(text,       _selection.top, _selection.left, dateFormat );
			this.finishChange();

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
		// -2 in colResizeIndex or freezeCol means no line, so nothing is drawn. Each line is drawn
		// 1 pixel before its position.
		if (colResizeIndex >= 0) {
			this.cellPaintStyle.applyPaint(paint);
			int w = this.getWidth();
			canvas.drawLine(0, this.freezeY - 1, w, this.freezeY - 1, paint);
		}
		if (freezeCol >= 0) {
			this.cellPaintStyle.applyPaint(paint);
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

				// An empty clipboard workbook pastes nothing, but the clipboard is still discarded
				// and the view is still redrawn.
				if (count > 0) {
					prepareForPaste(wb.FP(0).blV());
					sheetModel.beginBatch();
					this.prepareChange();

					sheetModel.paste(_selection, wb, _selection.top, _selection.left);
					// once pasted, the workbook is no longer released on failure
					wb = null;
					this.finishChange();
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
			// The clipboard workbook is discarded on every path, including failures.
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
		this.prepareChange();

		sheetModel.execute(command);
		this.finishChange();
		sheetModel.endBatch();
	}

	@Override
	public void onScaleUnchanged(ScaleGestureHelper help) {
	}

	public void updateCellText(final String text, final org.apache.poi.hssf.usermodel.f cell, final int row, final int col) {
		try {
			sheetModel.beginBatch();
			prepareChange();
			sheetModel.editComment(text, row, col);
			finishChange();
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
		this.prepareChange();
		sheetModel.setCellFormat(style, new org.apache.poi.hssf.b.b(_selection.top, _selection.bottom, _selection.left, _selection.right, true));
		this.finishChange();
		sheetModel.endBatch();

		clearCacheAndRedraw();
	}

	public void applyFormatting(org.apache.poi.hssf.usermodel.g epx, org.apache.poi.hssf.usermodel.c fontKey) throws IOException {

		sheetModel.beginBatch();
		this.prepareChange();
		sheetModel.applyStyle(epx, new org.apache.poi.hssf.b.b(_selection.top, _selection.bottom, _selection.left, _selection.right, true), fontKey);
		this.finishChange();
		sheetModel.endBatch();

		clearCacheAndRedraw();
		try {
			statusListener.onMessage(getSelectedText(true), getSelectionAddress());
		} catch (Throwable e) {
		}
	}

	public void applyFormatFlag(org.apache.poi.hssf.usermodel.g epx, boolean merge) throws IOException {

		sheetModel.beginBatch();
		this.prepareChange();
		sheetModel.mergeOrSplitCells(epx, merge, new org.apache.poi.hssf.b.b(_selection.top, _selection.bottom, _selection.left, _selection.right, true));
		this.finishChange();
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
			// Enabling drag mode fixes the anchor at the current top-left cell. selectCell then
			// extends from that anchor.
			this.anchorRow = this._selection.top;
			this.anchorCol = this._selection.left;
		}
	}

	public String getSelectedText(boolean setCurrent) { 
		return selectCellText(_selection.selRow, _selection.selCol, false, setCurrent, true);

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
				// The view is redrawn even when nothing changed. The notice is shown only when the
				// change count is non-zero.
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
				// true commits everything in the filter editor. false applies only its pending
				// command, in its own batch.
				if (texChanges) {
					cellEditor2.commitAll();
				} else {
					if (cellEditor2.hasPending) {
						sheetModel.beginBatch();
						this.prepareChange();
						sheetModel.execute(cellEditor2.pendingCommand);
						this.finishChange();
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
		// Merging is skipped for a single cell and for whole-row or whole-column selections.
		if (_selection.isSingleCell() || _selection.isAllRows() || _selection.isAllColumns()) return;
		try {
			sheetModel.beginBatch();
			this.prepareChange();
			aj sh = getCurrentSheet();
			org.apache.poi.hssf.b.b range = new org.apache.poi.hssf.b.b(_selection.top, _selection.bottom, _selection.left, _selection.right);
			MergeSplitCellsCommand command = new MergeSplitCellsCommand();
			command.mergeOrSplit(_activity, _workBook, sh, splitCell2, range);

			sheetModel.execute(command);
			this.finishChange();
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
			this.prepareChange();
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
			// The command receives the modified copy, not the style read from the selection.
			command.applyStyle(styleClone, sh, range, null);
			sheetModel.execute(command);
			this.finishChange();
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
		// Without offsets, entries are summed one by one until leftx is passed. The index is then
		// stepped back to the entry that contains leftx, and offset receives that entry's start.
		if (sheetModel.hasFrozenPanes() == false) {
			if (columnOffsets == null) {
				for (; pos_l < leftx; startCol++) {
					lastPos = pos_l;
					int ww = getDisplayRowHeight(startCol);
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
			// With frozen panes the search starts after the frozen entries. If leftx lies inside
			// the frozen area, the result is the frozen count and offset is the frozen edge.
			startCol = fh;
			int i = 0;
			//finding the frozen lines 
			if (columnOffsets == null) {
				for (; i < fh; i++) {
					pos_l += getDisplayRowHeight(i);
				}
			} else {
				pos_l = getRowTop(fh);
			}
			if (pos_l < leftx) {
				if (columnOffsets == null) {
					for (startCol = i; pos_l < leftx; startCol++) {
						lastPos = pos_l;
						int ww = getDisplayRowHeight(startCol);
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
			this.prepareChange();

			// anchorRow is reset so it can be checked after writeCellRow. If it stays 0, the batch
			// is cancelled instead of committed.
			data.anchorRow = 0;

			writeCellRow(context, data);
			if (data.anchorRow > 0)
			{
				this.finishChange();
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

}
