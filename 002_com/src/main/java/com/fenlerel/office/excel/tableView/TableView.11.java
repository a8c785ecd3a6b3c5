package com.fenlerel.office.excel.tableView;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.widget.Toast;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.excel.ExcelConfig;
import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.commands.AddConditionalFormattingZoneWithRuleCommand;
import com.fenlerel.office.excel.commands.FormatCellsCommand;
import com.fenlerel.office.excel.commands.MergeSplitCellsCommand;
import com.fenlerel.office.excel.shapes.CellShape;
import com.fenlerel.office.excel.shapes.ChartDrawable;
import com.fenlerel.office.excel.shapes.DrawingShape;
import com.fenlerel.office.excel.shapes.ImageShape;
import com.fenlerel.office.excel.shapes.ShapeController;
import com.fenlerel.office.exceptions.ExceptionReporter;
import com.fenlerel.office.ui.BaseSheetView;
import com.fenlerel.office.ui.ListenerHolder;
import java.text.DateFormat;
import java.util.TimerTask;
import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.ao;
import org.apache.poi.hssf.usermodel.at;

public class TableView extends BaseSheetView implements GestureDetector.OnDoubleTapListener,
		GestureDetector.OnGestureListener,
		ShapeController.ShapeSelectionListener,
		ShapeController.ShapeChangeListener,
		ListenerHolder.Listener,
		at.a
{
	protected ExcelViewer _excelViewer;
	protected Selection _selection;
	protected ScreenMetrics renderer;
	private ViewListener errorListener;

	public int _fr_scrollX = 0;
	public int _fr_scrollY = 0;

	/**
	 * Starts as an EmptyTableSheet, not null.
	 */
	protected TableViewHost sheetModel = new EmptyTableSheet();

	/**
	 * -1 means no active cell has been recorded yet. setMultipleSelection fills these in.
	 */
	private int activeRow = -1;
	private int activeCol = -1;

	private boolean consumeNextTouch = false;

	/**
	 * The capacity 20 must match the helper recreated in finishSortMerge.
	 */
	protected TouchSelectionHelper cellCache = new TouchSelectionHelper(20);

	protected ShapeController _shapesManager = null;

	/**
	 * 0 means no shape menu, 1 an image and 2 a chart, as set in onShapeSelected.
	 */
	private int contextMenuMode = 0;

	private int popupShowX = -1;
	private int popupShowY = -1;
	private int moveUpX = -1;
	private int moveUpY = -1;

	private SelectionStore cellEditor = null;
	public AutoFillController auxSelection = null;
	protected at _workBook = null;

	public class FlagPair
	{
		public boolean first = false;
		public boolean second = false;
	}

	/**
	 * Timer tasks run on the timer's background thread, so onScrollTimer is called off the UI
	 * thread.
	 */
	protected class RefreshTask extends TimerTask
	{
		@Override
		public void run()
		{
			onScrollTimer();
		}
	}

	protected static class RowMetrics
	{
		protected int bottom;
		protected int firstCol;
		protected int colSpan;
		protected int colStart;
		protected int colEnd;
		protected int rowHeight;
	}

	public static interface ViewListener
	{
		public void onSheetChanged();
		public void onUpdateEnd();
		public void onChartInserted(org.apache.poi.hssf.usermodel.l model);
		public void onScrollChanged(int newX, int newY);
		public void onMessage(String text);
		public DateFormat getDefaultDateFormat();
		public void onRowChanged(int newRow);
		public void onColumnSelected(int newCol);
		public void onColumnResized(int column);
		public void onError(Throwable error);
	}

	public static interface StatusListener
	{
		public void onSelectionChanged(String name, String value);
		public void onEditModeChanged(boolean editMode);
		public void onNameChanged(String name);
	}

	public static interface TextListener
	{
		public void onNameSelected(String name);
	}

	protected static class CellPosition
	{
		protected int _sheetIndex = 0;
		protected int _row = 0;
		protected int _col = 0;
		protected boolean active = false;
	}

	/**
	 * Images set mode 1 and charts set mode 2, the same codes getActionBarType returns. Nothing
	 * happens when shapes are disabled, the shape or viewer is null, or menus are blocked, and the
	 * previous mode is kept.
	 */
	@Override
	public void onShapeSelected(DrawingShape sshape) {
		try {
			if ((!ExcelConfig.shapesDisabled) &&
				(sshape != null) && (_excelViewer != null) &&
				(!_excelViewer.contextMenusBlocked)) {
				if ((sshape instanceof ImageShape)) {
					this.contextMenuMode = 1;
					// This is set before the menu is posted, so the touch that follows the
					// selection is swallowed. clearContextMenuFlag resets it.
					this.consumeNextTouch = true;
					// The menu is posted through runOnUiThread, so showContextMenu runs on the UI
					// thread.
					this._excelViewer.runOnUiThread(new Runnable()
					{
						@Override
						public void run() {
							TableView.this.showContextMenu();
						}
					});
				}
				else if ((sshape instanceof ChartDrawable)) {
					this.contextMenuMode = 2;
					this.consumeNextTouch = true;
					this._excelViewer.runOnUiThread(new Runnable()
					{
						@Override
						public void run() {
							TableView.this.showContextMenu();
						}
					});
				}
			}
		} catch (Throwable e) {
			// Errors only print a stack trace. The mode and flag may already have been changed.
			e.printStackTrace();
		}
	}

	public void clearContextMenuFlag(){
		this.consumeNextTouch = false;
	}

	/**
	 * Only a change of the store reference has an effect. Entering records the selection's
	 * top-left cell as active and disables actions. Leaving re-enables them. Both paths enable the
	 * touch helper.
	 */
	public void setMultipleSelection(SelectionStore classicMode)
	{
		if (cellEditor != classicMode)
		{
			cellEditor = classicMode;
			if (cellEditor != null)
			{
				activeRow = _selection.top;
				activeCol = _selection.left;
				_excelViewer.setActionsEnabled(false);
			}
			else
			{
				_excelViewer.setActionsEnabled(true);
			}
			cellCache.setEnabled(true);
		}
	}

	public int getContextMenuType()
	{
		return this.contextMenuMode;
	}

	public void refreshShapes()
	{
		// Does nothing when no shape controller is attached.
		if (this._shapesManager != null)
		{
			this._shapesManager.clearSelection();
			postInvalidate();
		}
	}

	/**
	 * Returns 0 when there is no active image or chart, and also when any call throws.
	 */
	public int getActionBarType()
	{
		int res = 0;
		try
		{
			if ((!ExcelConfig.shapesDisabled) && this._shapesManager != null) {
				CellShape cshape = this._shapesManager.getActiveShape();
				if ((cshape != null) && (this._excelViewer != null))
				{
					if ((cshape instanceof ImageShape)) {
						res = 1;
					} else if ((cshape instanceof ChartDrawable)) {
						res = 2;
					}
				}
			}
		} catch (Throwable e) {}
		return res;
	}

	public int getPopupXShowPoint()
	{
		return popupShowX;
	}

	public int getPopupYShowPoint()
	{
		return popupShowY;
	}

	public int getMoveUpPositionX()
	{
		return moveUpX;
	}

	public int getMoveUpPositionY()
	{
		return moveUpY;
	}

	public boolean startSortMerge()
	{
		boolean started = false;
		// This refuses to start when a session is already open or the selection covers whole rows
		// or columns. It also refuses, with a toast, when the selection holds non-empty cells.
		if (auxSelection == null && !_selection.spansAllColumns() && !_selection.spansAllRows())
		{
			am selectedSheet = getActiveSheet();
			if (AutoFillController.hasNonEmptyCells(selectedSheet, _selection))
			{
				Toast.makeText(_excelViewer.activityContext, AppResources.StringIds.sortmerge,
						Toast.LENGTH_LONG).show();
			}
			else
			{
				auxSelection = new AutoFillController(_excelViewer, selectedSheet, _selection);
				auxSelection.showAutoFillHint();
				// While autofill is active, touches go to the controller's handle instead of the
				// usual helper. finishSortMerge restores a fresh helper of the same size.
				cellCache = auxSelection.handle;
				_excelViewer.setActionsEnabled(false);
				postInvalidate();
				started = true;
			}
		}
		return started;
	}

	/**
	 * This returns false when no session is open or finishing threw. A session that finished
	 * without an active fill still counts as success.
	 */
	public boolean finishSortMerge(boolean cancel)
	{
		boolean success = false;
		if (auxSelection != null)
		{
			try
			{
				if (cancel)
				{
					auxSelection.onCancel();
				}
				else if (auxSelection.autoFillActive)
				{
					// The autofill command is pushed only when a fill was actually made. Cancel
					// goes to onCancel and pushes nothing.
					sheetModel.scrollToBottom();
					captureStateBefore();
					sheetModel.pushUndoCommand(auxSelection.autoFillCommand);
					captureStateAfter();
					sheetModel.scrollToLeft();
				}
				success = true;
			}
			catch (Throwable th)
			{
				ExceptionReporter.report(_excelViewer, th);
			}
			finally
			{
				// Teardown runs whether or not finishing threw, so actions are re-enabled and the
				// session is always dropped.
				cellCache = new TouchSelectionHelper(20);
				auxSelection.clear();
				auxSelection = null;

				_excelViewer.setActionsEnabled(true);

				postInvalidate();
				System.gc();
			}
		}
		return success;
	}

	public boolean hasSelectionStyleOption()
	{
		return ao.o(getSelectionStyle());
	}

	public boolean hasActiveCellProperty()
	{
		org.apache.poi.hssf.usermodel.j activeCell = getActiveCell();
		return activeCell != null && activeCell.bOC() != null;
	}

	public void mergeSplitSelection(boolean merge)
	{
		// Single cells and selections spanning whole rows or columns are ignored.
		if (!_selection.isSingleCell() && !_selection.spansAllRows() && !_selection.spansAllColumns())
		{
			try
			{
				sheetModel.scrollToBottom();
				captureStateBefore();
				am activeSheet = getActiveSheet();
				org.apache.poi.hssf.b.b range = new org.apache.poi.hssf.b.b(_selection.top, _selection.bottom,
						_selection.left, _selection.right);
				MergeSplitCellsCommand command = new MergeSplitCellsCommand();
				command.init(_excelViewer, _workBook, activeSheet, merge, range);
				sheetModel.pushUndoCommand(command);
				captureStateAfter();
				sheetModel.scrollToLeft();
			}
			catch (Throwable th)
			{
				ExceptionReporter.report(_excelViewer, th);
			}
			finally
			{
				// The view is refreshed even when the command failed.
				refreshView();
			}
		}
	}

	public void formatSelection(boolean value)
	{
		try
		{
			sheetModel.scrollToBottom();
			captureStateBefore();
			org.apache.poi.hssf.usermodel.k selectionStyle = getSelectionStyle();
			org.apache.poi.hssf.usermodel.k style = _workBook.bSE();
			// The new style starts as a copy of the selection's style, and the flag calls below
			// pick what the command will apply.
			style.e(selectionStyle);
			// only the attribute set by aS() is applied
			style.iC(false);
			style.iD(false);
			style.iz(false);
			style.iy(false);
			style.iA(false);
			style.iB(true);
			style.aS(value);
			am activeSheet = getActiveSheet();
			org.apache.poi.hssf.b.b range = new org.apache.poi.hssf.b.b(_selection.top, _selection.bottom,
					_selection.left, _selection.right);
			FormatCellsCommand command = new FormatCellsCommand();
			command.init(style, activeSheet, range, null);
			sheetModel.pushUndoCommand(command);
			captureStateAfter();
			sheetModel.scrollToLeft();
		}
		catch (Throwable th)
		{
			ExceptionReporter.report(_excelViewer, th);
		}
		finally
		{
			refreshView();
		}
	}

	@Override
	public void onScrollChanged(int newX, int newY)
	{
		// Without a listener, scroll changes are dropped.
		if (errorListener != null)
		{
			errorListener.onScrollChanged(newX, newY);
		}
	}

	/** Draws the dashed print page-break lines over the visible panes.
	 */
	protected void drawDashedGridLines(Canvas gr, Paint paint, CellBounds bounds)
	{
		if (_excelViewer!=null)
		{
			PagePrintHelper printHelper = _excelViewer.printPagesHelper;
			if (printHelper!=null)
			{
				try
				{
					// This returns before the paint is touched, so skipping the reset at the end
					// leaves the caller's paint as it was.
					if (!printHelper.isSheetFitted(sheetModel.getSheet()))
					{
						return;
					}

					// From here the caller's paint is mutated (flags, shader, stroke, style,
					// color, path effect). It is reset after the loops, so callers cannot rely on
					// its earlier state after this method returns.
					paint.setFlags(0);
					paint.setShader(null);

					 // Stroke width
			        paint.setStrokeWidth(2);

			        // Set the paint to be an outline
			        paint.setStyle(Paint.Style.STROKE);

			        // Every break is drawn twice, first solid white and then dashed on top, so the
			        // 2-pixel gaps of the 6-on, 2-off pattern show white. Without the white pass,
			        // whatever lies beneath would show through the gaps.
			        float[] spaceDefinition = new float[]{6,2};

			        // The dash phase follows the scroll offset along the line's own direction, so
			        // dashes stay fixed to the sheet while it scrolls. Vertical lines use the Y
			        // offsets, horizontal lines the X offsets. Frozen panes use only the _fr_
			        // offset; scrolling panes add _scrollX or _scrollY.
			        DashPathEffect dpeUpperLeft = new DashPathEffect(spaceDefinition, _fr_scrollY);
			        DashPathEffect dpeLowerLeft = new DashPathEffect(spaceDefinition, _fr_scrollY+ _scrollY);
			        DashPathEffect dpeUpperRight = new DashPathEffect(spaceDefinition, _fr_scrollX);
			        DashPathEffect dpeLowerRight = new DashPathEffect(spaceDefinition, _fr_scrollX+ _scrollX);

			        int gridColor = 0xff3399ff;

			        int vr = getWidth();
			        int vb = getHeight();
			        // x and y are the first pixels past the headings, with 2 pixels added. A
			        // 40-pixel heading gives x = 42.
			        int x = computeHeadingWidth(bounds.topEdge) + 1 + 1;
			        int y = getHeadingRowHeightInPixels() + 1 + 1;

					int leftWidth = getColumnLeft(sheetModel.getScrollX());
					// leftMid and topMid are the on-screen split between frozen and scrolling
					// panes. With leftWidth 300, _fr_scrollX 0 and x 42, leftMid = 300 - 0 + 42 -
					// 1 = 341.
					int leftMid = leftWidth-_fr_scrollX+x-1;
			        int topHeight = getRowTop(sheetModel.getScrollY());
			        int topMid = topHeight-_fr_scrollY+y-1;

			        float charWidth = getDefaultCharWidthInPixels();

			        int initRow = printHelper.findRowPage(bounds.bottomEdge+1);
			        int pageStart = printHelper.getRowPageStart(initRow);

			        // vertical page breaks
			        while(pageStart >= bounds.rightEdge)
			        {
		        		// The offset inside the start column is scaled with the default character
		        		// width. The horizontal loop below converts twips instead.
		        		int lineLeft = ScreenMetrics.packFixed(printHelper.getRowPageOffset(initRow), charWidth);
		        		int lineX = getColumnLeft(pageStart)+lineLeft;
		        		// A break left of leftWidth lies in the frozen columns, so only
		        		// _fr_scrollX is subtracted. Otherwise _scrollX is subtracted as well.
		        		if (lineX < leftWidth)
		        		{
		        			lineX = lineX - _fr_scrollX + x - 1;
		        			// The bounds are strict, so a break exactly on a pane edge or the
		        			// heading edge is not drawn.
		        			if (x < lineX && lineX < leftMid)
		        			{
		    			        // The upper segment is drawn only while the frozen rows still have
		    			        // height on screen.
		    			        if (_fr_scrollY < topHeight)
		    			        {
		    			        	//draw in Upper Left
		    			    		paint.setColor(0xffffffff);
		    			    		paint.setPathEffect(null);
		    				        gr.drawLine(lineX, y, lineX,  topMid, paint);
		    				        paint.setColor(gridColor);
		    				        paint.setPathEffect(dpeUpperLeft);
		    				        gr.drawLine(lineX, y, lineX,  topMid, paint);
		    			        }
		    			        paint.setColor(0xffffffff);
		    			        paint.setPathEffect(null);
		    			        gr.drawLine(lineX, topMid, lineX,  vb, paint);
		    			        paint.setColor(gridColor);
		    			        paint.setPathEffect(dpeLowerLeft);
		    			        gr.drawLine(lineX, topMid, lineX,  vb, paint);
		    		        }

		        		}
		        		else
		        		{
		        			lineX = lineX - _fr_scrollX + x - 1 - _scrollX;
		        			if (leftMid<lineX && lineX< vr)
		        			{
			        			if (_fr_scrollY < topHeight)
			        			{
			        				//draw in Upper Right
			        				paint.setColor(0xffffffff);
			        				paint.setPathEffect(null);
			        				gr.drawLine(lineX, y, lineX,  topMid, paint);
			        				paint.setColor(gridColor);
			        				paint.setPathEffect(dpeUpperLeft);
			        				gr.drawLine(lineX, y, lineX,  topMid, paint);
			        			}

			        			paint.setColor(0xffffffff);
			        			paint.setPathEffect(null);
			        			gr.drawLine(lineX, topMid, lineX,  vb, paint);
			        			paint.setColor(gridColor);
			        			paint.setPathEffect(dpeLowerLeft);
			        			gr.drawLine(lineX, topMid, lineX,  vb, paint);
		        			}
		        		}

		        		pageStart = printHelper.getRowPageStart(--initRow);
			        }

			        // horizontal page breaks
			        initRow = printHelper.findColumnPage(bounds.topEdge+1);
			        pageStart = printHelper.getColumnPageStart(initRow);
			        while(pageStart >= bounds.leftEdge)
			        {
			        	int lineTopTwips = printHelper.getColumnPageOffset(initRow);
			        	int lineTop = renderer.twipsToPixels(lineTopTwips);
			        	int lineY = getRowTop(pageStart)+lineTop;
			        	// A break above topHeight lies in the frozen rows and is mapped with
			        	// _fr_scrollY alone.
			        	if (lineY < topHeight)
		        		{
		        			lineY = lineY - _fr_scrollY + y - 1;
		        			if (y < lineY && lineY < topMid )
		        			{
			        			// The left segment is drawn only while the frozen columns still
			        			// have width on screen.
			        			if (_fr_scrollX < leftWidth)
			        			{
			        				//draw in Upper Left
			        				paint.setColor(0xffffffff);
			        				paint.setPathEffect(null);
			        				gr.drawLine(x, lineY, leftMid,  lineY, paint);
			        				paint.setColor(gridColor);
			        				paint.setPathEffect(dpeUpperRight);
			        				gr.drawLine(x, lineY, leftMid,  lineY, paint);
			        			}
			        			paint.setColor(0xffffffff);
			        			paint.setPathEffect(null);
			        			gr.drawLine(leftMid, lineY, vr,  lineY, paint);
			        			paint.setColor(gridColor);
			        			paint.setPathEffect(dpeLowerRight);
			        			gr.drawLine(leftMid, lineY, vr,  lineY, paint);
		        			}
		        		}
		        		else
		        		{
		        			lineY = lineY - _fr_scrollY + y - 1 - _scrollY;
		        			if (topMid < lineY && lineY < vb )
		        			{
			        			if (_fr_scrollX < leftWidth)
			        			{
			        				//draw in Lower Left
			        				paint.setColor(0xffffffff);
			        				paint.setPathEffect(null);
			        				gr.drawLine(x, lineY, leftMid,  lineY, paint);
			        				paint.setColor(gridColor);
			        				paint.setPathEffect(dpeUpperRight);
			        				gr.drawLine(x, lineY, leftMid,  lineY, paint);
			        			}
			        			paint.setColor(0xffffffff);
			        			paint.setPathEffect(null);
			        			gr.drawLine(leftMid, lineY, vr,  lineY, paint);
			        			paint.setColor(gridColor);
			        			paint.setPathEffect(dpeLowerRight);
			        			gr.drawLine(leftMid, lineY, vr,  lineY, paint);
		        			}
		        		}
			        	pageStart = printHelper.getColumnPageStart(--initRow);
			        }

				}
				catch (Throwable ex)
				{
				}
				// Any failure while drawing is swallowed, and execution still reaches this reset,
				// so a partly drawn frame never leaves the paint altered.
				paint.reset();
			}
		}
	}

	/**
	 * Each rule method keeps the same sequence: scrollToBottom, captureStateBefore, push the
	 * command, captureStateAfter, scrollToLeft. Unlike merge and format, there is no catch here.
	 * An exception reaches the caller and skips the after-state and scrollToLeft.
	 */
	public void addCellValueRule(org.apache.poi.hssf.usermodel.f.a format, int operator, String formula)
	{
		sheetModel.scrollToBottom();
		captureStateBefore();
		int activeSheetIdx = getActiveSheetIdx();
		org.apache.poi.hssf.b.b range = new org.apache.poi.hssf.b.b(_selection);
		AddConditionalFormattingZoneWithRuleCommand command = new AddConditionalFormattingZoneWithRuleCommand();
		AddConditionalFormattingZoneWithRuleCommand.CellValueRule rule =
				new AddConditionalFormattingZoneWithRuleCommand.CellValueRule(format, operator, formula, null);
		command.init(_excelViewer, _workBook, activeSheetIdx, range, rule);
		sheetModel.pushUndoCommand(command);
		captureStateAfter();
		sheetModel.scrollToLeft();
	}

	public void addCellValueRangeRule(org.apache.poi.hssf.usermodel.f.a format, int operator, String formula1,
			String formula2)
	{
		sheetModel.scrollToBottom();
		captureStateBefore();
		int activeSheetIdx = getActiveSheetIdx();
		org.apache.poi.hssf.b.b range = new org.apache.poi.hssf.b.b(_selection);
		AddConditionalFormattingZoneWithRuleCommand command = new AddConditionalFormattingZoneWithRuleCommand();
		AddConditionalFormattingZoneWithRuleCommand.CellValueRule rule =
				new AddConditionalFormattingZoneWithRuleCommand.CellValueRule(format, operator, formula1, formula2);
		command.init(_excelViewer, _workBook, activeSheetIdx, range, rule);
		sheetModel.pushUndoCommand(command);
		captureStateAfter();
		sheetModel.scrollToLeft();
	}

	public void addTextRuleType5(org.apache.poi.hssf.usermodel.f.a format, String text)
	{
		sheetModel.scrollToBottom();
		captureStateBefore();
		int activeSheetIdx = getActiveSheetIdx();
		org.apache.poi.hssf.b.b range = new org.apache.poi.hssf.b.b(_selection);
		AddConditionalFormattingZoneWithRuleCommand command = new AddConditionalFormattingZoneWithRuleCommand();
		AddConditionalFormattingZoneWithRuleCommand.TextRule rule =
				new AddConditionalFormattingZoneWithRuleCommand.TextRule(5, format, text);
		command.init(_excelViewer, _workBook, activeSheetIdx, range, rule);
		sheetModel.pushUndoCommand(command);
		captureStateAfter();
		sheetModel.scrollToLeft();
	}

	public void addTextRuleType12(org.apache.poi.hssf.usermodel.f.a format, String text)
	{
		sheetModel.scrollToBottom();
		captureStateBefore();
		int activeSheetIdx = getActiveSheetIdx();
		org.apache.poi.hssf.b.b range = new org.apache.poi.hssf.b.b(_selection);
		AddConditionalFormattingZoneWithRuleCommand command = new AddConditionalFormattingZoneWithRuleCommand();
		AddConditionalFormattingZoneWithRuleCommand.TextRule rule =
				new AddConditionalFormattingZoneWithRuleCommand.TextRule(12, format, text);
		command.init(_excelViewer, _workBook, activeSheetIdx, range, rule);
		sheetModel.pushUndoCommand(command);
		captureStateAfter();
		sheetModel.scrollToLeft();
	}

	public void addTextRuleType1(org.apache.poi.hssf.usermodel.f.a format, String text)
	{
		sheetModel.scrollToBottom();
		captureStateBefore();
		int activeSheetIdx = getActiveSheetIdx();
		org.apache.poi.hssf.b.b range = new org.apache.poi.hssf.b.b(_selection);
		AddConditionalFormattingZoneWithRuleCommand command = new AddConditionalFormattingZoneWithRuleCommand();
		AddConditionalFormattingZoneWithRuleCommand.TextRule rule =
				new AddConditionalFormattingZoneWithRuleCommand.TextRule(1, format, text);
		command.init(_excelViewer, _workBook, activeSheetIdx, range, rule);
		sheetModel.pushUndoCommand(command);
		captureStateAfter();
		sheetModel.scrollToLeft();
	}

	public void addTextRuleType8(org.apache.poi.hssf.usermodel.f.a format, String text)
	{
		sheetModel.scrollToBottom();
		captureStateBefore();
		int activeSheetIdx = getActiveSheetIdx();
		org.apache.poi.hssf.b.b range = new org.apache.poi.hssf.b.b(_selection);
		AddConditionalFormattingZoneWithRuleCommand command = new AddConditionalFormattingZoneWithRuleCommand();
		AddConditionalFormattingZoneWithRuleCommand.TextRule rule =
				new AddConditionalFormattingZoneWithRuleCommand.TextRule(8, format, text);
		command.init(_excelViewer, _workBook, activeSheetIdx, range, rule);
		sheetModel.pushUndoCommand(command);
		captureStateAfter();
		sheetModel.scrollToLeft();
	}

	public void addIntegerRule(org.apache.poi.hssf.usermodel.f.a format, int value)
	{
		sheetModel.scrollToBottom();
		captureStateBefore();
		int activeSheetIdx = getActiveSheetIdx();
		org.apache.poi.hssf.b.b range = new org.apache.poi.hssf.b.b(_selection);
		AddConditionalFormattingZoneWithRuleCommand command = new AddConditionalFormattingZoneWithRuleCommand();
		AddConditionalFormattingZoneWithRuleCommand.IntegerRule rule =
				new AddConditionalFormattingZoneWithRuleCommand.IntegerRule(format, value);
		command.init(_excelViewer, _workBook, activeSheetIdx, range, rule);
		sheetModel.pushUndoCommand(command);
		captureStateAfter();
		sheetModel.scrollToLeft();
	}

	public void addFixedRuleType3(org.apache.poi.hssf.usermodel.f.a format)
	{
		sheetModel.scrollToBottom();
		captureStateBefore();
		int activeSheetIdx = getActiveSheetIdx();
		org.apache.poi.hssf.b.b range = new org.apache.poi.hssf.b.b(_selection);
		AddConditionalFormattingZoneWithRuleCommand command = new AddConditionalFormattingZoneWithRuleCommand();
		AddConditionalFormattingZoneWithRuleCommand.FixedRule rule =
				new AddConditionalFormattingZoneWithRuleCommand.FixedRule(3, format);
		command.init(_excelViewer, _workBook, activeSheetIdx, range, rule);
		sheetModel.pushUndoCommand(command);
		captureStateAfter();
		sheetModel.scrollToLeft();
	}

	public void addFixedRuleType10(org.apache.poi.hssf.usermodel.f.a format)
	{
		sheetModel.scrollToBottom();
		captureStateBefore();
		int activeSheetIdx = getActiveSheetIdx();
		org.apache.poi.hssf.b.b range = new org.apache.poi.hssf.b.b(_selection);
		AddConditionalFormattingZoneWithRuleCommand command = new AddConditionalFormattingZoneWithRuleCommand();
		AddConditionalFormattingZoneWithRuleCommand.FixedRule rule =
				new AddConditionalFormattingZoneWithRuleCommand.FixedRule(10, format);
		command.init(_excelViewer, _workBook, activeSheetIdx, range, rule);
		sheetModel.pushUndoCommand(command);
		captureStateAfter();
		sheetModel.scrollToLeft();
	}

	public void addFixedRuleType4(org.apache.poi.hssf.usermodel.f.a format)
	{
		sheetModel.scrollToBottom();
		captureStateBefore();
		int activeSheetIdx = getActiveSheetIdx();
		org.apache.poi.hssf.b.b range = new org.apache.poi.hssf.b.b(_selection);
		AddConditionalFormattingZoneWithRuleCommand command = new AddConditionalFormattingZoneWithRuleCommand();
		AddConditionalFormattingZoneWithRuleCommand.FixedRule rule =
				new AddConditionalFormattingZoneWithRuleCommand.FixedRule(4, format);
		command.init(_excelViewer, _workBook, activeSheetIdx, range, rule);
		sheetModel.pushUndoCommand(command);
		captureStateAfter();
		sheetModel.scrollToLeft();
	}

	public void addFixedRuleType11(org.apache.poi.hssf.usermodel.f.a format)
	{
		sheetModel.scrollToBottom();
		captureStateBefore();
		int activeSheetIdx = getActiveSheetIdx();
		org.apache.poi.hssf.b.b range = new org.apache.poi.hssf.b.b(_selection);
		AddConditionalFormattingZoneWithRuleCommand command = new AddConditionalFormattingZoneWithRuleCommand();
		AddConditionalFormattingZoneWithRuleCommand.FixedRule rule =
				new AddConditionalFormattingZoneWithRuleCommand.FixedRule(11, format);
		command.init(_excelViewer, _workBook, activeSheetIdx, range, rule);
		sheetModel.pushUndoCommand(command);
		captureStateAfter();
		sheetModel.scrollToLeft();
	}

	public void addNumberFlagsRule(org.apache.poi.hssf.usermodel.f.a format, int value, boolean firstOption,
			boolean secondOption)
	{
		sheetModel.scrollToBottom();
		captureStateBefore();
		int activeSheetIdx = getActiveSheetIdx();
		org.apache.poi.hssf.b.b range = new org.apache.poi.hssf.b.b(_selection);
		AddConditionalFormattingZoneWithRuleCommand command = new AddConditionalFormattingZoneWithRuleCommand();
		AddConditionalFormattingZoneWithRuleCommand.NumberFlagsRule rule =
				new AddConditionalFormattingZoneWithRuleCommand.NumberFlagsRule(format, value, firstOption,
						secondOption);
		command.init(_excelViewer, _workBook, activeSheetIdx, range, rule);
		sheetModel.pushUndoCommand(command);
		captureStateAfter();
		sheetModel.scrollToLeft();
	}

	public void addFlagsNumberRule(org.apache.poi.hssf.usermodel.f.a format, boolean firstOption,
			boolean secondOption, int value)
	{
		sheetModel.scrollToBottom();
		captureStateBefore();
		int activeSheetIdx = getActiveSheetIdx();
		org.apache.poi.hssf.b.b range = new org.apache.poi.hssf.b.b(_selection);
		AddConditionalFormattingZoneWithRuleCommand command = new AddConditionalFormattingZoneWithRuleCommand();
		AddConditionalFormattingZoneWithRuleCommand.FlagsNumberRule rule =
				new AddConditionalFormattingZoneWithRuleCommand.FlagsNumberRule(format, firstOption, secondOption,
						value);
		command.init(_excelViewer, _workBook, activeSheetIdx, range, rule);
		sheetModel.pushUndoCommand(command);
		captureStateAfter();
		sheetModel.scrollToLeft();
	}

	public void addPresetRule(int preset)
	{
		sheetModel.scrollToBottom();
		captureStateBefore();
		int activeSheetIdx = getActiveSheetIdx();
		org.apache.poi.hssf.b.b range = new org.apache.poi.hssf.b.b(_selection);
		AddConditionalFormattingZoneWithRuleCommand command = new AddConditionalFormattingZoneWithRuleCommand();
		AddConditionalFormattingZoneWithRuleCommand.PresetRule rule =
				new AddConditionalFormattingZoneWithRuleCommand.PresetRule(preset);
		command.init(_excelViewer, _workBook, activeSheetIdx, range, rule);
		sheetModel.pushUndoCommand(command);
		captureStateAfter();
		sheetModel.scrollToLeft();
	}
}
