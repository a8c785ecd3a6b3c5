package com.fenlerel.office.excel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.fenlerel.android.ui.MSToolbar;
import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.customUi.CheckedColorPickerDialog;
import com.fenlerel.office.PasswordDialog;
import com.fenlerel.office.PercentProgressDialog;
import com.fenlerel.office.PrintHelper;
import com.fenlerel.office.R;
import com.fenlerel.office.exceptions.ErrorDialogs;
import com.fenlerel.office.filesList.LocalFileItem;
import com.fenlerel.office.excel.commands.InsertSheetCommand;
import com.fenlerel.office.excel.drawing.CellShape;
import com.fenlerel.office.excel.drawing.SheetObjectView;
import com.fenlerel.office.excel.export.ExportJob;
import com.fenlerel.office.excel.loader.WorkbookLoader;
import com.fenlerel.office.excel.pdfExport.PdfExportTask;
import com.fenlerel.office.excel.tableView.CellData;
import com.fenlerel.office.excel.tableView.ChartView;
import com.fenlerel.office.excel.tableView.PageBreakCache;
import com.fenlerel.office.excel.tableView.TableView;
import com.fenlerel.office.excel.ui.AutoFilterMenu;
import com.fenlerel.office.excel.ui.CellPopupController;
import com.fenlerel.office.excel.ui.CellText;
import com.fenlerel.office.excel.ui.CellTextDialog;
import com.fenlerel.office.excel.ui.ChartListDialog;
import com.fenlerel.office.excel.ui.ChartOptionsDialog2;
import com.fenlerel.office.excel.ui.ChartRangeDialog;
import com.fenlerel.office.excel.ui.ColumnPickerDialog;
import com.fenlerel.office.excel.ui.ExcelActionModeCallback;
import com.fenlerel.office.excel.ui.ExcelChartActionListener;
import com.fenlerel.office.excel.ui.FormulaHintController;
import com.fenlerel.office.excel.ui.FunctionCategoryDialog;
import com.fenlerel.office.excel.ui.InlineCellText;
import com.fenlerel.office.excel.ui.ItemChoiceDialog;
import com.fenlerel.office.excel.ui.NumberKeys;
import com.fenlerel.office.excel.ui.SheetNameListDialog;
import com.fenlerel.office.excel.ui.SheetTab;
import com.fenlerel.office.ui.TextInputDialog;
import com.fenlerel.office.ui.ActionModeListener;
import com.fenlerel.office.ui.ActivityWithToolbar;
import com.fenlerel.office.ui.InputDialog;

import java.io.File;
import java.io.Serializable;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.poi.hssf.usermodel.an;

public class ExcelViewer extends ActivityWithToolbar implements 
		DialogInterface.OnDismissListener, View.OnClickListener, View.OnFocusChangeListener,
		Animation.AnimationListener, MSToolbar.MenuListener, CheckedColorPickerDialog.CheckedColorListener,
		TextImportDialog.Listener, GoToCellDialog.GoToCellListener, WorkbookLoader.LoaderListener,
		ExportJob.ExportListener, TableView.StatusListener, TableView.TextCallback, TableView.ViewCallback,
		CellText.EditListener, CellText.ActionListener, InlineCellText.HeightListener,
		InlineCellText.SelectionListener, TextInputDialog.Listener, ChartOptionsDialog2.Listener,
		CellTextDialog.Listener, ChartRangeDialog.RangeListener, FunctionCategoryDialog.FunctionPickListener, 
		ItemChoiceDialog.ItemSelectionListener, ExcelChartActionListener, ColumnPickerDialog.ColumnPickListener,
		ActionModeListener, InputDialog.InputListener, InputDialog.InputValidator,
		org.apache.poi.hssf.usermodel.y.b
{
	static final String[] FILE_EXTENSIONS = new String[] { 
		".xlsx", ".xls", ".csv"
	};

	an _workBook;
	CellData currentTableView;
	boolean isLoading;

	private boolean exitAfterSave = false;
	private String pendingFormula = null;
	private AnimationSet showAnimation = null;
	private FormulaHintController cellEditor = null;
	private boolean awaitingUpdate = false;
	private boolean readOnly = false;
	Timer delayedTimer = null;
	Timer busyTimer = null;
	Object compatDialog = null;
	private DisplayMetrics displayMetrics = null;
	private AutoFilterMenu findBar = null;
	private ActionMode actionMode = null;
	private PercentProgressDialog progressDialog2 = null;
	private File exportFile = null;
	public PageBreakCache cellEditor2 = null;
	private ProgressDialog loadProgressDialog = null;
	private ProgressDialog saveDialog = null;
	private CellPopupController pageNavigator = null;
	
	protected class PasswordCallback implements PasswordDialog.PasswordListener
	{
		private Uri fileUri;
		
		public PasswordCallback(Uri uri)
		{
			fileUri = uri;
		}
		
		@Override
		public void onPasswordEntered(String password)
		{
			try
			{
				openWithEncoding(fileUri, password);
			}
			catch (Throwable t)
			{
				// Any failure while reopening with the password goes to the load error path.
				onLoadError(t);
			}
		}
		
		@Override
		public void onPasswordCancelled()
		{
			// Cancelling the password prompt closes the whole viewer.
			finish();
		}
	}
	
	class ChartEditListener implements ChartListDialog.ChartListListener
	{
		@Override
		public void onChartChosen(int index)
		{
			refreshCellChart(index);
		}

		@Override
		public void cancel()
		{
		}
	}
	
	class SheetChangeListener implements SheetNameListDialog.SheetNameListListener
	{
		@Override
		public void onSheetNameChosen(int index)
		{
			// Picking the sheet that is already active does nothing unless the chart view is on
			// screen.
			if (getActiveSheetIndex() != index)
			{
				selectSheet(index);
				selectSheetTab(index);
			}
			else
			{
				ChartView chartView = (ChartView)findViewById(R.id.chart_view);
				if (chartView != null && chartView.isShown())
				{
					selectSheet(index);
					selectSheetTab(index);
				}
			}
		}

		@Override
		public void cancel()
		{
		}
	}
	
	class ColumnSelectTask implements Runnable
	{
		private int index;
		
		public ColumnSelectTask(int i)
		{
			index = i;
		}
		
		@Override
		public void run()
		{
			setProgressValue(index);
		}
	}
	
	class ProgressRunnable implements Runnable
	{
		private boolean visible;
		
		public ProgressRunnable(boolean visible)
		{
			this.visible = visible;
		}
		
		@Override
		public void run()
		{
			if (visible)
			{
				setProgressBarVisibility(true);
				updateProgress(0);
			}
			else
			{
				setProgressBarVisibility(false);
			}
		}
	}
	
	class TableStateRestoreTask implements Runnable
	{
		private an workBook;
		private TableView.TableViewState viewState;
		
		public TableStateRestoreTask(an book, TableView.TableViewState state)
		{
			workBook = book;
			viewState = state;
		}
		
		@Override
		public void run()
		{
			applyWorkbook(workBook, viewState);
		}
	}
	
	protected class InvalidateTask implements Runnable
	{
		@Override
		public void run()
		{
			getTableView().invalidate();
		}
	}
	
	protected class CellTextSetter implements Runnable
	{
		String _text = "";
		boolean selectAllText = false;
		
		public CellTextSetter(String t, boolean selectAll)
		{
			_text = t;
			if (_text == null)
			{
				_text = "";
			}
			
			selectAllText = selectAll;
		}
		
		@Override
		public void run()
		{
			try
			{
				InlineCellText inline = getInlineCellText();
				CellText edit = getCellText();
				// Null text was already turned into "", so the content is never null here.
				edit.setContent(_text);
				updateFormulaHint(edit.getText());
				
				if (selectAllText)
				{
					edit.selectAll();
				}
				else
				{
					// Without select-all the caret goes to the end of the text, e.g. offset 5 for
					// "=SUM(".
					int len = 0;
					if (_text != null)
					{
						len = _text.length();
					}
					
					edit.setSelection(len, len);
				}
				
				// Runs after the content and selection are set; any failure in this runnable is
				// swallowed.
				inline.clearTextChanged();
			}
			catch (Throwable t)
			{
			}
		}
	}
	
	protected class PdfExportCallback implements PdfExportTask.Listener
	{
		@Override
		public void onProgress(int progress)
		{
			try
			{
				if (progressDialog2 != null)
				{
					progressDialog2.setProgress(progress);
				}
			}
			catch (Throwable t)
			{
			}
		}

		@Override
		public void onFinished(boolean failed)
		{
			try
			{
				// With no progress dialog nothing happens, not even the failure toast.
				if (progressDialog2 != null)
				{
					progressDialog2.setProgress(100);
					progressDialog2.dismiss();
					
					if (failed)
					{
						showToastLater(R.string.pdf_export_failed);
					}
					else if (exportFile != null)
					{
						LocalFileItem item = new LocalFileItem(
							exportFile, 0);
						
						PrintHelper.printFileItem(
							ExcelViewer.this, item, 
							exportFile.getName(), LocalFileItem.getMimeTypeForExtension("pdf"), 
							true);
						
						// Cleared after printing, so a later onFinished call cannot print the same
						// file again; a failed export leaves it set.
						exportFile = null;
					}
				}
			}
			catch (Throwable t)
			{
			}
		}
		
		@Override
		public Activity getActivity()
		{
			return ExcelViewer.this;
		}
	}
	
	private class ApplyThread extends Thread
	{
		private CellData cell = null;
		
		public ApplyThread(CellData cellData)
		{
			cell = cellData;
		}
		
		@Override
		public void run()
		{
			// Runs on its own thread, not the UI thread.
			applyTableSelection(cell);
		}
	}
	
	private class RefreshTimerTask extends TimerTask
	{
		public RefreshTimerTask()
		{
		}
		
		@Override
		public void run()
		{
			try
			{
				// TimerTask runs off the UI thread, so the refresh is posted back to it.
				runOnUiThread(new RefreshTask());
			}
			catch (Throwable t)
			{
			}
		}
	}
	
	private class DelayedTask extends TimerTask
	{
		private int sheetIndex = 0;
		
		public DelayedTask(int index)
		{
			sheetIndex = index;
		}
		
		@Override
		public void run()
		{
			selectSheetLater(sheetIndex);
		}
	}
	
	private class LoadCancelListener implements DialogInterface.OnCancelListener
	{
		@Override
		public void onCancel(DialogInterface dialog)
		{
			clearAllSelections();
		}
	}
	
	private class CancelListener implements DialogInterface.OnCancelListener
	{
		@Override
		public void onCancel(DialogInterface dialog)
		{
			cancelSelection();
		}
	}
	
	/**
	 * Safe to call from any thread; the hide itself happens on the UI thread.
	 */
	public synchronized void hideProgressBarLater()
	{
		runOnUiThread(new ProgressRunnable(false));
	}
	
	@Override
	public void onTableLoaded()
	{
		try
		{
			getTableView().exportRange(this, currentTableView);
			// Cleared before either search call, so both see no update pending.
			awaitingUpdate = false;
			
			// isLoading picks the direction: findNext when set, findPrevious otherwise.
			if (isLoading)
			{
				findNext();
			}
			else
			{
				findPrevious();
			}
		}
		catch (Throwable t)
		{
			ErrorDialogs.showError(this, t);
		}
	}
	
	public void cancelSelection()
	{
		TableView tableView = getTableView();
		// Returns only once isZooming() reports false.
		while (tableView.isZooming())
		{
			tableView.setEditing(false);
		}
	}
	
	public void clearAllSelections()
	{
		TableView tableView = getTableView();
		// Returns only once isScrollPending() reports false.
		while (tableView.isScrollPending())
		{
			tableView.setBusy(false);
			tableView.setEditing(false);
		}
	}
	
	protected void showSaveProgress()
	{
		// Any earlier save dialog is dismissed first, so at most one is open.
		hideSaveProgress();
		
		saveDialog = new ProgressDialog(this);
		saveDialog.setMessage(getString(R.string.saving_progress));
		saveDialog.setCancelable(true);
		// Cancelling the save dialog clears all selections; cancelling the load dialog cancels
		// only the current one.
		LoadCancelListener cancelListener = new LoadCancelListener();
		saveDialog.setOnCancelListener(cancelListener);
		saveDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		saveDialog.show();
		saveDialog.setProgress(0);
	}
	
	protected void hideSaveProgress()
	{
		if (saveDialog != null)
		{
			saveDialog.dismiss();
			// Nulled after dismissal so repeated calls are no-ops.
			saveDialog = null;
		}
	}
	
	protected void showLoadProgress()
	{	
		cancelHideTimer();
		// Any earlier load dialog is dismissed first, so at most one is open.
		hideLoadProgress();
			
		loadProgressDialog = new ProgressDialog(this);
		loadProgressDialog.setMessage(getString(R.string.loading_progress));
		loadProgressDialog.setCancelable(true);
		loadProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		CancelListener cancelListener = new CancelListener();
		loadProgressDialog.setOnCancelListener(cancelListener);
		loadProgressDialog.show();
		loadProgressDialog.setProgress(0);
	}
	
	protected void hideLoadProgress()
	{
		cancelHideTimer();
		
		if (loadProgressDialog != null)
		{
			loadProgressDialog.dismiss();
			// Nulled after dismissal so repeated calls are no-ops.
			loadProgressDialog = null;
		}
	}
	
	public void undoEdit()
	{
		try
		{
			// Undo runs only when xl() allows it; the view is then redrawn and menus and selection
			// state refreshed.
			if (_workBook != null && _workBook.xl())
			{
				_workBook.wA();
				this.getTableView().clearCacheAndRedraw();
				this.getTableView().requestFocus();
				refreshMenu();
				this.refreshPanel();
				this.updateSelectionState();
			}	
		}
		catch (Throwable t)
		{
			ErrorDialogs.showError(this, t);
		}
	}
	
	public void redoEdit()
	{
		try
		{
			// Redo runs only when xm() allows it; the same refresh follows.
			if (_workBook != null && _workBook.xm())
			{
				_workBook.wB();
				getTableView().clearCacheAndRedraw();
				getTableView().requestFocus();
				refreshMenu();
				refreshPanel();
				updateSelectionState();
			}
		}
		catch (Throwable t)
		{
			ErrorDialogs.showError(this, t);
		}
	}

	public void scheduleZoomPopupUpdate()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				updateZoomPopup();
			}
		});
	}
	
	public void updateZoomPopup()
	{
		if (findBar != null)
		{
			try
			{
				// Position and anchors are recomputed only while the bar is hidden; it is shown
				// only when the table has a selection.
				if (!findBar.isShown())
				{
					TableView tableView = getTableView();
					int x = tableView.getScrollAnchorX();
					int y = tableView.getSelectionScreenY();
					// The bar sits below the selection: its top y plus the selection height.
					int by = y + tableView.getSelectionHeight();
					findBar.setPosition(x, by);
					findBar.setAnchorTop(y);
					findBar.setAnchorLeft(x + tableView.getScrollAnchorY());
					
					if (tableView.getSelection() != null)
					{
						findBar.show(tableView.getAnchorLeft());
					}
				}
			}
			catch (Throwable t)
			{
			}
		}
	}
	
	public void hideZoomPopup()
	{
		if (findBar != null)
		{
			try
			{
				findBar.hide();
			}
			catch (Throwable t)
			{
			}
		}
	}
	
	@Override
	public boolean isCellSelected()
	{
		TableView tableView = getTableView();
		return (tableView != null && tableView.isEditing());
	}
	
	public void refreshTable()
	{
		try
		{
			TableView view = getTableView();
			view.initShapesManager();
			view.invalidate();
			refreshMenuAsync();
		}
		catch (Throwable t)
		{
		}
	}
	
	public void invalidateTable()
	{
		try
		{
			getTableView().invalidate();
			refreshMenuAsync();
		}
		catch (Throwable t)
		{
		}
	}
	
	protected boolean hasLoadedWorkbook()
	{
		return _workBook != null && !isDocumentClosed();
	}
	
	@Override
	protected boolean canSaveWorkbook()
	{
		// Needs a loaded, open workbook before asf() is asked.
		return hasLoadedWorkbook() && _workBook.asf();
	}
	
	@Override
	public void clearPendingSearch()
	{
		if (pendingFormula != null)
		{
			// The formula bar is refreshed only when something was pending.
			pendingFormula = null;
			updateFormulaBar();
		}
	}
	
	@Override
	public void onStartBusy()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				showBusyOverlay();
			}
		});
	}
	
	@Override
	public void onEndBusy()
	{
		runOnUiThread(new Runnable()
	    {
			@Override
			public void run()
			{
				hideBusyOverlay();
			}
		});
	}
	
	@Override
	public void invalidateTableLater()
	{
		runOnUiThread(new InvalidateTask());
	}

	@Override
	public void showUndoMessage()
	{
		showToastLater(R.string.undo_message);
	}

	@Override
	public void showRedoMessage()
	{
		showToastLater(R.string.redo_message);
	}

	@Override
	public boolean hasEnoughMemory()
	{
		// Starts as true, so any failure while measuring reports enough memory rather than
		// blocking the caller.
		boolean result = true;

		try
		{
			long totalSize = Runtime.getRuntime().totalMemory();
			// Worked example: a memory class of 32 gives 33554432 bytes; with totalMemory at
			// 29360128 (28 MB) only 4194304 (4 MB) is left, which is under the 4.5 MB floor, so
			// the method reports false.
			long freeSize = VersionCompatibilityUtils.getInstance().getMemoryClass(this) * 1048576L - totalSize;

			// At least 4.5 MB must be left; below 6.5 MB collect garbage first
			if (freeSize >= 4718592L)
			{
				if (6815744L > freeSize)
				{
					System.gc();
				}
			}
			else
			{
				result = false;
			}
		}
		catch (Throwable t)
		{
		}

		return result;
	}
	
	protected void showBusyOverlay()
	{
		try
		{
			adjustBusyOverlay();
			getBorderButton().setBackgroundResource(R.drawable.busy_indicator);
			getBorderButton().setVisibility(View.VISIBLE);
			
			if (showAnimation != null)
			{
				getBorderButton().startAnimation(showAnimation);
			}
			
			startBusyTimer();
		}
		catch (Throwable t)
		{
		}
	}
	
	protected void hideBusyOverlay()
	{		
		try
		{
			cancelHintTimer();
			getBorderButton().setVisibility(View.GONE);
			
			System.gc();
		}
		catch (Throwable t)
		{
		}
	}
	
	public void startBusyTimer()
	{
		cancelHintTimer();
		
		busyTimer = new Timer();
		// First blink after 350 ms, then every 200 ms until the timer is cancelled.
		busyTimer.schedule(new ButtonBlinkTask(), 350, 200);
	}

	// Charts count as 20 rows, other sheets by their last row
	protected long getTotalRowHeight()
	{
		long rowHeight = 0;
		
		if (_workBook != null)
		{
			int count = _workBook.bmh();
			for (int i = 0; i < count; i++)
			{
				org.apache.poi.hssf.usermodel.aj sheet = _workBook.FP(i);
				if (sheet.Bq())
				{
					rowHeight += 20;
				}
				else
				{
					// Adds one more than blQ(), so a value of 99 contributes 100; an empty
					// workbook or a null _workBook totals 0.
					rowHeight += sheet.blQ() + 1;
				}
			}
		}
		
		return rowHeight;
	}
	
	public int getDefaultWidth()
	{
		return 595;
	}
	
	@Override
	protected int getMenuResId()
	{
		return R.array.excel_menu;
	}
	
	@Override
	protected String[] getSupportedExtensions()
	{
		return FILE_EXTENSIONS;
	}
	
	@Override
	protected void initAfterLayout()
	{
		super.initAfterLayout();
		
		hideProgress();
	}
	
	@Override
	public void onResumeRefresh()
	{
		updateToolbar();
		refreshMenuAsync();
	}
	
	public void refreshSheetTabs2()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				refreshSheetTabs();
			}
		});
	}
	
	@Override
	public void showSheetDialog2()
	{
		cancelSelection();
		this.refreshCompatState();
		showDialog(3);
	}

	@Override
	public void onBusyEnd()
	{
		awaitingUpdate = false;
		findNext();
	}

	@Override
	public void onBusyError()
	{
		awaitingUpdate = false;
		findPrevious();
	}

	@Override
	public void onCancelTask()
	{
		cancelSelection();
		compatDialog = null;
		refreshCompatState();
	}

	@Override
	public void notifyScrollChanged()
	{
		getTableView().commitEdit2();
	}

	protected void prepareForSave()
	{
		// Set before onBackRequested so the flag is already in place during that call.
		exitAfterSave = true;
		onBackRequested(false);
	}
	
	protected void onSaveRequested()
	{
		onBackRequested(false);
	}
	
	protected void openNewDocument()
	{
		// With no directory the intent carries null data.
		Uri uri = null;
		if (documentInfo._dirUri != null)
		{
			uri = Uri.parse(documentInfo._dirUri);
		}
		
		startActivity(new Intent("com.fenlerel.office.Intent.NEW_DOCUMENT", uri, this, ExcelEditorLauncher.class));
	}
	
	MSToolbar getToolbar()
	{
		return (MSToolbar)findViewById(R.id.toolbar);
	}
	
	public boolean isChromeVisible()
	{
		boolean result = true;

		try
		{
			// False if either the toolbar or the sheet tab is gone; a failure reports true.
			if (getToolbar().getVisibility() == View.GONE || getSheetTab().getVisibility() == View.GONE)
			{
				result = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		return result;
	}

	public int getChromeHeight()
	{
		int y = 0;
		try
		{
			MSToolbar toolbar = getToolbar();

			if (toolbar.getVisibility() == View.VISIBLE)
			{
				y += toolbar.getHeight();
			}
			
			SheetTab sheetTab = getSheetTab();
			if (sheetTab.getVisibility() == View.VISIBLE)
			{
				y += sheetTab.getHeight();
			}
			
			NumberKeys numKeys = getNumberKeys();
			if (numKeys.getVisibility() == View.VISIBLE)
			{
				y += numKeys.getHeight();
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			// Any failure reports 0, not a partial sum.
			y = 0;
		}
		
		return y;
	}
	
	public void hideChrome()
	{
		try
		{
			MSToolbar toolbar = getToolbar();
			
			if (toolbar.getVisibility() != View.GONE)
			{
				toolbar.setVisibility(View.GONE);
			}
			
			SheetTab sheetTab = getSheetTab();
			if (sheetTab.getVisibility() != View.GONE)
			{
				sheetTab.setVisibility(View.GONE);
			}
		}
		catch (Throwable t)
		{
		}
	}
	
	public void showChrome()
	{
		try
		{
			MSToolbar toolbar = getToolbar();
			
			if (toolbar.getVisibility() != View.VISIBLE)
			{
				toolbar.setVisibility(View.VISIBLE);
			}
			
			if (getSheetTab().getVisibility() != View.VISIBLE)
			{
				getSheetTab().setVisibility(View.VISIBLE);
			}
		}
		catch (Throwable t)
		{
		}
	}
	
	public void adjustForKeyboard()
	{
		try
		{
			final int MAX_SCREEN_SIZE = 75;
			
			boolean smallScreen = false;
			RelativeLayout mainLayout = getMainLayout();
			if (mainLayout != null && displayMetrics != null)
			{
				int rootHeight = mainLayout.getHeight();
				
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				
				int screenHeight = metrics.heightPixels;
				// Integer percent of the screen height: with 1920 px the threshold is 1440, so a
				// 1200 px layout counts as small and the keyboard is not asked for. smallScreen
				// stays false when the layout or displayMetrics is null.
				if (rootHeight < ((screenHeight * MAX_SCREEN_SIZE) / 100))
				{
					smallScreen = true;
				}
			}
			
			if (!smallScreen)
			{
				VersionCompatibilityUtils.getInstance().showKeyboard(this);
			}
			updateInlineEditor();
			getInlineCellText().requestFocus();
			getInlineCellText().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		}
		catch (Throwable t)
		{
		}
	}

	protected void cancelDelayedTask()
	{
		// A cancelled java.util.Timer cannot take new tasks, so the field is cleared and the next
		// scheduling creates a fresh one.
		if (delayedTimer != null)
		{
			delayedTimer.cancel();
			delayedTimer.purge();
			delayedTimer = null;
		}
	}

	public void scheduleDelayedTask()
	{
		cancelDismissTimer();
		delayedTimer = new Timer();
		// Fires once after 100 ms; the task runs on the Timer's own thread and hands the work to
		// the UI thread.
		delayedTimer.schedule(new RefreshTimerTask(), 100L);
	}
	
	public void onTableZoom()
	{
		getTableView().moveSelectionDown();
	}
	
	protected void refreshSheetView()
	{
		try
		{
			refreshView();
		}
		catch (Throwable t)
		{
		}
	}
	
	protected void toggleNumberKeys()
	{
		try
		{
			NumberKeys numKeys = getNumberKeys();
			if (numKeys.getVisibility() == View.VISIBLE)
			{
				numKeys.setVisibility(View.GONE);
			}
			else
			{
				numKeys.setVisibility(View.VISIBLE);
			}
		}
		catch (Throwable t)
		{
		}
	}
	
	public boolean isReadOnly()
	{
		return readOnly;
	}
	
	public void initZoomHelper()
	{
		cellEditor2 = new PageBreakCache(this);
		TableView view = getTableView();
		if (view != null)
		{
			// Zoom is fixed at 25 and print mode switched on before the redraw.
			view.setZoom(25);
			view.printMode = true;
			view.invalidate();
		}
	}
	
	public int getPageHeight()
	{
		return 842;
	}
	
	public int getHeaderWidth()
	{
		return 60;
	}
	
	public int getHeaderHeight()
	{
		return 60;
	}
	
	@Override
	protected void saveThumbnail()
	{
		try
		{
			if (_workBook != null)
			{
				Bitmap bitmap = renderThumbnail();
				// Nothing is stored when rendering yields no bitmap; any failure is ignored.
				if (bitmap != null)
				{
					storeThumbnail(bitmap);
				}
			}
		}
		catch (Throwable t)
		{
		}
	}
	
	protected void showChartDialog2()
	{
		try
		{
			CellShape shape = getTableView().getSelectedShape();
			if (shape != null)
			{
				if (shape instanceof SheetObjectView)
				{
					org.apache.poi.hssf.usermodel.h chartSheet = ((SheetObjectView)shape).getSheet();
					if (chartSheet != null)
					{
						// The dialog is handed this new object, filled by u(chartSheet), not the
						// chart sheet itself.
						org.apache.poi.hssf.usermodel.h model = new org.apache.poi.hssf.usermodel.h();
						model.u(chartSheet);
						ChartOptionsDialog2 options = new ChartOptionsDialog2(this, this, model, _workBook);
						options.show();
					}
				}
			}
		}
		catch (Throwable t)
		{
		}
	}
	
	@Override
	protected Serializable getSavedState()
	{
		return getTableView().saveViewState();
	}
	
	@Override
	public void updateFormulaPopup()
	{
		if (cellEditor != null)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// An open popup is only refreshed; otherwise it opens only for text
						// starting with '=' while one of the two editors has focus.
						if (cellEditor.isShown() || cellEditor.isShowing())
						{
							cellEditor.onTextChanged();
						}
						else
						{
							Editable edit = getCellText().getText();
							if (edit != null)
							{
								String text = edit.toString();
								if (text != null && text.length() > 0 && text.charAt(0) == '=')
								{
									InlineCellText inline = getInlineCellText();
									if (getCellText().hasFocus() || inline.hasFocus())
									{
										if (inline.getVisibility() == View.VISIBLE)
										{
											// The inline editor is hidden before the popup is
											// shown.
											hideInlineEditor();
										}
										
										cellEditor.show();	
									}
								}
							}
						}
					}
					catch (Throwable t)
					{
					}
				}
			});
		}
	}
	
	@Override
	public String getDocumentTitle()
	{
		return null;
	}

	public TextView getStatusText()
	{
		return (TextView)findViewById(R.id.status_text);
	}

	public int getActiveIndex()
	{
		// -1 when the table view is missing, not visible, or throws.
		int result = -1;
		
		try
		{
			TableView view = getTableView();
			if (view != null && view.getVisibility() == View.VISIBLE)
			{
				result = view.getShapeType();
			}
		}
		catch (Throwable t)
		{
		}
		
		return result;
	}
	
	public boolean canUndo()
	{
		// A null workbook means nothing to undo.
		return _workBook == null ? false : _workBook.xl();
	}
	
	public boolean canRedo()
	{
		// A null workbook means nothing to redo.
		return _workBook == null ? false : _workBook.xm();
	}
	
	public void clearActionMode()
	{
		// Clearing the field is what lets startActionMode2 start another one; finishActionMode
		// leaves the field as it is.
		actionMode = null;
		getTableView().clearShapeSelection();
	}
	
	public void startActionMode2()
	{
		try
		{
			// An action mode starts only when none is active and cellEditor2 is still null; once
			// initZoomHelper has set cellEditor2, no new action mode starts.
			if (cellEditor2 == null && actionMode == null)
			{
				actionMode = startActionMode(new ExcelActionModeCallback(this));
			}
		}
		catch (Throwable t)
		{
		}
	}
	
	public void finishActionMode()
	{
		if (actionMode != null)
		{
			try
			{
				actionMode.finish();
			}
			catch (Throwable t)
			{
			}
		}
	}
	
	protected void showNavButtons()
	{
		ImageButton cellButton = getCellStyleButton();
		// Both buttons are made visible together, and only when the cell style button is not
		// already visible.
		if (cellButton.getVisibility() != View.VISIBLE)
		{
			ImageButton sumButton = getInsertButton();
			cellButton.setVisibility(View.VISIBLE);
			sumButton.setVisibility(View.VISIBLE);
		}
	}
	
	public void showPrevPage()
	{
		if (pageNavigator != null)
		{
			try
			{
				pageNavigator.showAtSelection();
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
	}
	
	public void showNextPage()
	{
		if (pageNavigator != null)
		{
			try
			{
				pageNavigator.hidePopup();
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
	}
	
	public void showPrevPageLater()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				showPrevPage();
			}
		});
	}
	
	public void showNextPageLater()
	{
		// Posts only while the popup is shown; showPrevPageLater posts unconditionally.
		if (pageNavigator != null && pageNavigator.isPopupShown())
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					showNextPage();
				}
			});
		}
	}
	
	@Override
	public void insertNewSheet()
	{
		try
		{
			String sheetName;
			InsertSheetCommand command = new InsertSheetCommand();
			// Candidate names start one past the current sheet count and climb until mc() returns
			// a negative value; with 3 sheets and "Sheet 4" taken, the result is "Sheet 5".
			int sheetIndex = _workBook.bmh() + 1;
			boolean unique = false;

			sheetName = "Sheet " + sheetIndex;
			while (!unique)
			{
				if (_workBook.mc(sheetName) < 0)
				{
					unique = true;
				}
				else
				{
					sheetName = "Sheet " + (++sheetIndex);
				}
			}

			command.insertSheet(this, _workBook, sheetName);
			_workBook.c(command);
			refreshMenuAsync();
		}
		catch (Throwable t)
		{
			ErrorDialogs.showError(this, t);
		}
	}
	
	public void updateSelectionState()
	{
		try
		{
			TableView table = getTableView();
			onTitleChanged(table.getSelectedText(true), table.getSelectionAddress());
		}
		catch (Throwable t)
		{
		}
	}
}
