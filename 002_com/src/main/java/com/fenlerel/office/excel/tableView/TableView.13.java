package com.fenlerel.office.excel.tableView;

import android.app.ProgressDialog;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.clipboard.ExcelClipboard;
import com.fenlerel.office.excel.commands.AddNameCommand;
import com.fenlerel.office.excel.commands.EditNameCommand;
import com.fenlerel.office.excel.commands.RemoveNameCommand;
import com.fenlerel.office.excel.commands.StateCommand;
import com.fenlerel.office.excel.shapes.ShapeController;
import com.fenlerel.office.ui.BaseSheetView;
import com.fenlerel.office.ui.ListenerHolder;

import java.io.RandomAccessFile;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.TimerTask;
import org.apache.poi.hssf.usermodel.at;
import org.apache.poi.hssf.usermodel.t;

public class TableView extends BaseSheetView implements
GestureDetector.OnDoubleTapListener,
GestureDetector.OnGestureListener,
ShapeController.ShapeSelectionListener,
ShapeController.ShapeChangeListener,
ListenerHolder.Listener,
at.a
{
	protected ExcelViewer _excelViewer;
	protected Selection _selection;
	protected ScreenMetrics renderer;
	protected TableViewHost sheetModel = new TableViewHostImpl();

	protected void startFling() {
		if (_velocityTracker != null) {
		   	VelocityTracker velocityTracker = _velocityTracker;
        	// Velocity units of 1000 ms give pixels per second, the unit getMinimumFlingVelocity
        	// is compared against.
        	velocityTracker.computeCurrentVelocity(1000);
            int initialVelocityY = (int) velocityTracker.getYVelocity();
            int initialVelocityX = (int) velocityTracker.getXVelocity();
            
            // A fling starts if either axis is fast enough, and both velocities are passed
            // negated.
            if ((Math.abs(initialVelocityX) > ViewConfiguration.getMinimumFlingVelocity()) 
            || (Math.abs(initialVelocityY) > ViewConfiguration.getMinimumFlingVelocity()))
            	flingBy(-initialVelocityX, -initialVelocityY);
            // The tracker is released whether or not a fling started, so the next gesture has to
            // obtain a new one.
            if (_velocityTracker != null) 
            {
            	_velocityTracker.recycle();
        		_velocityTracker = null;
            }
        }		
	}

	
	/**
	 * Measures every row above the last visible row in the selection's left column, then applies
	 * the widest fit. The dialog is always dismissed, and any error is reported only after the
	 * dismissal.
	 */
	protected class AutoFitColumnTask implements Runnable
	{
		ProgressDialog dialog;
		protected AutoFitColumnTask(ProgressDialog dialog)
		{
			this.dialog = dialog;
		}
		@Override
		public void run()
		{
			Throwable th = null;
			try
			{
				float maxWidth = 0;
				TextPaint paint = new TextPaint();
				ScreenMetrics rend = renderer;
				
				
				for (int row = 0; row < sheetModel.getLastVisibleRow(); row++)
				{
					float fit = getCellAutoWidth (paint, rend, row, _selection.left, true);
					if (fit > maxWidth)
						maxWidth = fit;
				}
				// The current column width is expressed in 1/256 units of the default character
				// width. For example, 70 px with a 7 px character gives 70 * 256 / 7 = 2560.
				int defwidth = (int) (getColumnWidthNoGap(_selection.left) * 256 / getDefaultCharWidthInPixels());
				
				// If no cell measured wider than zero, for example in an empty column, nothing is
				// applied, but sizes and offsets are still rebuilt.
				if (maxWidth > 0)
				{
					sheetModel.moveSelectionBy(_selection.left, (int)maxWidth);
					sheetModel.setGridVisible(false, _selection.left, defwidth);
				}
				// Sizes are reset before row and column offsets are rebuilt, so the offsets come
				// from fresh sizes. postInvalidate can be called from any thread.
				resetAllSizes();
				rebuildRowOffsets();
				rebuildColOffsets();
				postInvalidate();				
			}
			catch (Throwable e)
			{
				th = e;
			}
			finally
			{
				dialog.dismiss();
			}
			if (th != null)
			{
				reportError(th);
			}
		}
	}
	
	// Moves the saved selection range to its current position, within the same model or into another one.
	private void applyPendingChange() {
		if (_excelViewer != null) {
			try {
				// Nothing happens unless the range moved or the target model differs from the
				// current one.
				if (dragState.currentLeft != dragState.savedLeft
				|| dragState.currentTop != dragState.savedTop
				|| dragState.model != sheetModel) {
					// Same model: the saved range is reselected and its state captured before any
					// change, and the after-state is captured only once the new range is selected.
					// Undo therefore spans the whole move.
					if (dragState.model == sheetModel) {
						sheetModel.scrollToBottom();
						selectRange(dragState.savedLeft, dragState.savedTop, dragState.savedRight, dragState.savedBottom, dragState.savedLeft, dragState.savedTop);
						captureStateBefore();
						_excelViewer.beginUpdate();
						clearSelectionFormats();
						addDefaultShape();
						selectRange(dragState.currentLeft, dragState.currentTop, dragState.currentRight, dragState.currentBottom, dragState.currentLeft, dragState.currentTop);
						_excelViewer.endUpdate();
						captureStateAfter();
						sheetModel.scrollToRight();
					} else {
						// Other model: the saved range is selected in the snapshot, its styles are
						// restored through a clipboard, the source area is cleared, and the
						// content is pasted into the target through a second, freshly opened
						// clipboard.
						dragState._selection.setRange(dragState.savedLeft, dragState.savedTop, dragState.savedRight, dragState.savedBottom, dragState.savedLeft, dragState.savedTop);
						dragState.model.scrollToBottom();
						selectRange(dragState.savedLeft, dragState.savedTop, dragState.savedRight, dragState.savedBottom, dragState.savedLeft, dragState.savedTop);
						captureStateBeforeInto(dragState.model);
						ExcelClipboard clipboard = new ExcelClipboard(_excelViewer.clipboardContext);
						clipboard.open();
						dragState.restoreSelection(clipboard, dragState._selection);
						dragState.model.clearSelectionArea(_selection);
						addShapeAt(dragState.model, dragState._selection);
						selectRange(dragState.currentLeft, dragState.currentTop, dragState.currentRight, dragState.currentBottom, dragState.currentLeft, dragState.currentTop);
						clipboard = new ExcelClipboard(_excelViewer.clipboardContext);
						clipboard.open();
						pasteWithTable(clipboard, dragState.model);
						captureStateAfterInto(dragState.model);
						dragState.model.scrollToRight();
					}
				}
			} catch (Throwable e) {
			}
		}
	}
	
	private ViewSnapshot dragState = null;
	
	
	/**
	 * The saved fields hold the source range and the current fields the target range used by
	 * applyPendingChange.
	 */
	protected static class ViewSnapshot
	{
		protected int scrollOffsetX = 0;
		protected int scrollOffsetY = 0;
		protected int savedLeft = 0;
		protected int savedRight = 0;
		protected int savedTop = 0;
		protected int savedBottom = 0;
		protected int currentLeft = 0;
		protected int currentRight = 0;
		protected int currentTop = 0;
		protected int currentBottom = 0;
		protected int rectX = 0;
		protected int rectY = 0;
		protected int pendingX = 0;
		protected int pendingY = 0;
		protected Rect visibleRect = new Rect();
		protected Paint highlightPaint = new Paint();
		protected Selection _selection = null;
		protected int lastHitIndex = -1;
		protected TableViewHost model = null;
		
		public void restoreSelection (ExcelClipboard clipboard, Selection selection) 
		{
			if (clipboard != null && selection != null) 
			{
				try 
				{
					clipboard.prepare();
					at wb = clipboard.loadWorkbook();
					model.applyStyleToSelection(wb, selection);
					clipboard.saveWorkbook();
				} 
				catch (Throwable e) 
				{
				}
			}
		}
		/**
		 * Moves visibleRect so that its top-left is the origin minus the scroll offset, keeping
		 * its size. For example, x = 300, scrollOffsetX = 120 and width 80 give left 180 and right
		 * 260.
		 */
		public void setRectOrigin (int x, int y) 
		{
			rectX = x;
			rectY = y;
			int existingWidth = visibleRect.width();
			int existingHeight = visibleRect.height();
			visibleRect.left = x - scrollOffsetX;
			visibleRect.top = y - scrollOffsetY;
			visibleRect.right = existingWidth + visibleRect.left;
			visibleRect.bottom = existingHeight + visibleRect.top;
		}
	}	
	
	/**
	 * As assigned in onHoverEvent, editRow holds the hovered column and editCol the row.
	 */
	private int editRow = -1;
	private int editCol = -1;
	@Override
	public boolean onHoverEvent (MotionEvent event) {
		try {
			float x = event.getX();
			float y = event.getY();
			// Heading sizes are subtracted first, so the coordinates are relative to the cell
			// area.
			int col = this.getColumnAtScreenX((int)(x - this.getLastHeadingColumnWidth()));
			int row = this.getRowAtScreenY((int)(y - this.getLastHeadingRowHeight()));
			// The cell is looked up only when the hovered cell changes, so repeated hover events
			// over one cell do not re-notify.
			if (col != editRow || row != editCol) {
				editRow = col;
				editCol = row;
				org.apache.poi.hssf.usermodel.j cell = sheetModel.getCellAt(editCol, editRow);
				if (cell != null) {
					t note = cell.bOU();
					if (note != null) {
						if (note.bSr() != null) {
							listener.onNameChanged(note.bSr().toString());
						}
					}
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		// The event always reaches the superclass, even after an exception.
		return super.onHoverEvent(event);
	}

	public static class TableViewState implements StateCommand, Serializable {
		private static final long serialVersionUID = -1420848008334426580L;
		public Selection _selection;
		public int _scrollX = 0;
		public int _scrollY = 0;
		public int _fr_scrollX = 0;
		public int _fr_scrollY = 0;
		public int _sheetIdx;
		public int _zoom = 75;

		public TableViewState() {
		}

		/**
		 * The selection is cloned so that the copy and the original never share it. A null
		 * argument leaves the defaults.
		 */
		public TableViewState(TableViewState other) {
			if (other != null) {
				if (other._selection != null)
					_selection = other._selection.cloneSelection();
				_sheetIdx = other._sheetIdx;
				_scrollX = other._scrollX;
				_scrollY = other._scrollY;
				_fr_scrollX = other._fr_scrollX;
				_fr_scrollY = other._fr_scrollY;
				_zoom = other._zoom;
			}
		}

		@Override
		public int getTypeId() {
			return 9;
		}

		@Override
		public void readState(ExcelViewer excelViewer, at workbook, RandomAccessFile randomAccessFile) {
			try {
				// Fields must be read in exactly the order writeState writes them. An unknown
				// version or any read failure falls back to defaults.
				int version = randomAccessFile.readInt();

				// 0x100001 marks the only known format version
				if (version == 0x100001) {
					_sheetIdx = randomAccessFile.readInt();
					_selection = new Selection();
					_selection.top = randomAccessFile.readInt();
					_selection.bottom = randomAccessFile.readInt();
					_selection.left = randomAccessFile.readInt();
					_selection.right = randomAccessFile.readInt();
					_selection.selCol = randomAccessFile.readInt();
					_selection.selRow = randomAccessFile.readInt();
					_selection.bColSelected = randomAccessFile.readBoolean();
					_selection.bRowSelected = randomAccessFile.readBoolean();
					_scrollX = randomAccessFile.readInt();
					_scrollY = randomAccessFile.readInt();
					_fr_scrollX = randomAccessFile.readInt();
					_fr_scrollY = randomAccessFile.readInt();
					_zoom = randomAccessFile.readInt();
				} else
					resetToDefaults();
			} catch (Throwable e) {
				resetToDefaults();
			}
		}

		/**
		 * Keys must match restoreFromBundle. If _selection is null, the exception is swallowed and
		 * only the keys written before it stay in the bundle.
		 */
		public void saveToBundle(Bundle bundle) {
			try {
				bundle.putInt("1_TableViewState._version", 0x100001);

				bundle.putInt("2_TableViewState._sheetIdx", _sheetIdx);
				bundle.putInt("3_TableViewState._selection.top", _selection.top);
				bundle.putInt("4_TableViewState._selection.bottom", _selection.bottom);
				bundle.putInt("5_TableViewState._selection.left", _selection.left);
				bundle.putInt("6_TableViewState._selection.right", _selection.right);
				bundle.putInt("7_TableViewState._selection.selCol", _selection.selCol);
				bundle.putInt("8_TableViewState._selection.selRow", _selection.selRow);
				bundle.putBoolean("9_TableViewState._selection.bColSelected", _selection.bColSelected);
				bundle.putBoolean("a_TableViewState._selection.bRowSelected", _selection.bRowSelected);
				bundle.putInt("b_TableViewState._scrollX", _scrollX);
				bundle.putInt("c_TableViewState._scrollY", _scrollY);
				bundle.putInt("d_TableViewState._fr_scrollX", _fr_scrollX);
				bundle.putInt("e_TableViewState._fr_scrollY", _fr_scrollY);
				bundle.putInt("f_TableViewState._zoom", _zoom);
			} catch (Throwable t) {
			}
		}

		public boolean restoreFromBundle(Bundle bundle) {
			try {
				// The version is read but not checked. Bundle.getInt returns 0 for absent keys, so
				// an empty bundle still restores zeros and returns true.
				bundle.getInt("1_TableViewState._version");
				_sheetIdx = bundle.getInt("2_TableViewState._sheetIdx");

				_selection = new Selection();
				_selection.top = bundle.getInt("3_TableViewState._selection.top");
				_selection.bottom = bundle.getInt("4_TableViewState._selection.bottom");
				_selection.left = bundle.getInt("5_TableViewState._selection.left");
				_selection.right = bundle.getInt("6_TableViewState._selection.right");
				_selection.selCol = bundle.getInt("7_TableViewState._selection.selCol");
				_selection.selRow = bundle.getInt("8_TableViewState._selection.selRow");
				_selection.bColSelected = bundle.getBoolean("9_TableViewState._selection.bColSelected");
				_selection.bRowSelected = bundle.getBoolean("a_TableViewState._selection.bRowSelected");
				_scrollX = bundle.getInt("b_TableViewState._scrollX");
				_scrollY = bundle.getInt("c_TableViewState._scrollY");
				_fr_scrollX = bundle.getInt("d_TableViewState._fr_scrollX");
				_fr_scrollY = bundle.getInt("e_TableViewState._fr_scrollY");
				_zoom = bundle.getInt("f_TableViewState._zoom");

				return true;
			} catch (Throwable e) {
			}

			return false;
		}

		/**
		 * The defaults are sheet 0, cell 0,0, no scroll and zoom 75. An existing selection object
		 * is reused.
		 */
		private void resetToDefaults() {
			if (_selection == null)
				_selection = new Selection();
			_selection.select(0, 0);
			_sheetIdx = 0;
			_scrollX = 0;
			_scrollY = 0;
			_fr_scrollX = 0;
			_fr_scrollY = 0;
			_zoom = 75;
		}

		@Override
		public void writeState(RandomAccessFile randomAccessFile) {
			try {
				// This must stay equal to the version accepted by readState, or saved state will
				// be discarded on load.
				int version = 0x100001;
				randomAccessFile.writeInt(version);
				randomAccessFile.writeInt(_sheetIdx);
				randomAccessFile.writeInt(_selection.top);
				randomAccessFile.writeInt(_selection.bottom);
				randomAccessFile.writeInt(_selection.left);
				randomAccessFile.writeInt(_selection.right);
				randomAccessFile.writeInt(_selection.selCol);
				randomAccessFile.writeInt(_selection.selRow);
				randomAccessFile.writeBoolean(_selection.bColSelected);
				randomAccessFile.writeBoolean(_selection.bRowSelected);
				randomAccessFile.writeInt(_scrollX);
				randomAccessFile.writeInt(_scrollY);
				randomAccessFile.writeInt(_fr_scrollX);
				randomAccessFile.writeInt(_fr_scrollY);
				randomAccessFile.writeInt(_zoom);

			} catch (Throwable t) {
			}
		}
	}
	

	
	/**
	 * Name edits are pushed as undo commands, each between the same scrollToBottom and
	 * scrollToLeft calls.
	 */
	public void addName(String name, int type, String refer) {
		sheetModel.scrollToBottom();
		AddNameCommand cmd = new AddNameCommand();
		cmd.initialize(_excelViewer, _workBook, name, type, refer);
		sheetModel.pushUndoCommand(cmd);
		sheetModel.scrollToLeft();
	}
	
	public void removeName(String name, int type) {
		sheetModel.scrollToBottom();
		RemoveNameCommand cmd = new RemoveNameCommand();
		cmd.setup(_excelViewer, _workBook, name, type);
		sheetModel.pushUndoCommand(cmd);
		sheetModel.scrollToLeft();
	}

	public void editName(String name, int type, String oldRefer, String newRefer) {
		sheetModel.scrollToBottom();
		EditNameCommand cmd = new EditNameCommand();
		cmd.defineName(_excelViewer, _workBook, name, type, oldRefer, newRefer);
		sheetModel.pushUndoCommand(cmd);
		sheetModel.scrollToLeft();
	}
	
	
	
	public void handleKeyEvent(KeyEvent keyEvent) {
		if (keyEvent != null) {
			switch (keyEvent.getKeyCode()) {
				case KeyEvent.KEYCODE_DPAD_UP: {
					// A held key moves one cell more than its repeat count, so a repeat count of 2
					// moves 3 cells. The shift state is passed through.
					moveSelectionBy(0, -keyEvent.getRepeatCount() - 1, keyEvent.isShiftPressed(), true);
					break;
				}
				case KeyEvent.KEYCODE_DPAD_DOWN: {
					moveSelectionBy(0, keyEvent.getRepeatCount() + 1, keyEvent.isShiftPressed(), true);
					break;
				}
				case KeyEvent.KEYCODE_DPAD_LEFT: {
					moveSelectionBy(-keyEvent.getRepeatCount() - 1, 0, keyEvent.isShiftPressed(), true);
					break;
				}
				case KeyEvent.KEYCODE_DPAD_RIGHT: {
					moveSelectionBy(keyEvent.getRepeatCount() + 1, 0, keyEvent.isShiftPressed(), true);
					break;
				}

				// Other keys and a null event are ignored.
				default:
					break;
			}
		}
	}
	
	
	public void updateLayout(int width, int height, int rows, int columns, int lastMainRow, int lastMainColumn) {
		try {
			// The six arguments go to selectRange as its range values, and then the selection is
			// scrolled into view. Failures are ignored.
			selectRange(width, height, rows, columns, lastMainRow, lastMainColumn);
			scrollSelectionIntoView(getHeight(), getWidth());
		} catch (Throwable e) {
		}
	}
	public static interface StatusListener {
		void onSelectionChanged(String name, String refer);
		void onEditModeChanged(boolean newEditMode);
		void onNameChanged(String newName);
	}
	
	/**
	 * The default listener does nothing, so it can be called without a null check.
	 */
	StatusListener listener = new StatusListener() {
		@Override
		public void onSelectionChanged (String name, String refer) {}
		@Override
		public void onEditModeChanged (boolean newEditMode) {}
		@Override
		public void onNameChanged (String newName) {}
	};
	
	public static interface TextListener {
		public void onNameSelected (String name);
	}
	protected at _workBook = null;
	
	public static interface ViewListener 
	{
		public void onRowChanged (int newRow);
		public void onColumnSelected (int column);
		public void onColumnResized (int col);
		public DateFormat getDefaultDateFormat (); 
		public void onError(Throwable e);
		public void onMessage(String message);
		public void onScrollChanged (int dx, int dy);
		public void onUpdateEnd ();
		public void onSheetChanged();
		public void onChartInserted(org.apache.poi.hssf.usermodel.l chart);
	}
	
	protected static class RowMetrics
	{
		protected int colEnd;
		protected int colStart;
		protected int colSpan;
		protected int bottom;
		protected int firstCol;
		protected int rowHeight;
	}
	
	protected static class CellPosition
	{
		protected int _sheetIndex = 0;
		protected int _row = 0;
		protected int _col = 0;
		protected boolean active = false;
	}

	protected class RefreshTask extends TimerTask 
	{
		@Override
		public void run() 
		{
			onScrollTimer();
		}
	}
	
	  public class DirtyFlags {
	        public boolean dirtyRows = false;
	        public boolean colsDirty = false;
	    }
	
}
