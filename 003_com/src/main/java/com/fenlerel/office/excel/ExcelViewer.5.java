package com.fenlerel.office.excel;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.style.StrikethroughSpan;
import android.text.style.TextAppearanceSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import com.fenlerel.android.ui.MSToolbar;
import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.android.ui.menu.MenuBuilder;
import com.fenlerel.customUi.CheckedColorPicker;
import com.fenlerel.office.PasswordDialog;
import com.fenlerel.office.R;
import com.fenlerel.office.excel.address.CellAddress;
import com.fenlerel.office.excel.commands.EditChartCommand;
import com.fenlerel.office.excel.commands.InsertChartCommand;
import com.fenlerel.office.excel.commands.SetFilterCommand;
import com.fenlerel.office.excel.loader.WorkbookLoader;
import com.fenlerel.office.excel.objects.ChartObject;
import com.fenlerel.office.excel.objects.SheetObject;
import com.fenlerel.office.excel.open.ExportHelper;
import com.fenlerel.office.excel.export.ViewerOpenThread;
import com.fenlerel.office.excel.tableView.CellData;
import com.fenlerel.office.excel.tableView.ChartView;
import com.fenlerel.office.excel.tableView.EditHandler;
import com.fenlerel.office.excel.tableView.PendingEdit;
import com.fenlerel.office.excel.tableView.Selection;
import com.fenlerel.office.excel.tableView.SheetAccess;
import com.fenlerel.office.excel.tableView.TableView;
import com.fenlerel.office.excel.ui.CellActionDialog;
import com.fenlerel.office.excel.ui.CellText;
import com.fenlerel.office.excel.ui.ChartChooserDialog;
import com.fenlerel.office.excel.ui.ChartRangeDialog;
import com.fenlerel.office.excel.ui.ChoiceDialog;
import com.fenlerel.office.excel.ui.ColumnPickDialog;
import com.fenlerel.office.excel.ui.ExcelChartActionListener;
import com.fenlerel.office.excel.ui.FormulaHintController;
import com.fenlerel.office.excel.ui.FunctionDialog;
import com.fenlerel.office.excel.ui.InlineCellText;
import com.fenlerel.office.excel.ui.InlineLayoutParams;
import com.fenlerel.office.excel.ui.ItemListDialog;
import com.fenlerel.office.excel.ui.SelectionCallbacks;
import com.fenlerel.office.excel.ui.SheetChooserDialog;
import com.fenlerel.office.exceptions.ErrorDialogs;
import com.fenlerel.office.ui.ActionModeListener;
import com.fenlerel.office.ui.ActivityWithToolbar;
import com.fenlerel.office.ui.TextInputDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.poi.hssf.usermodel.an;

public class ExcelViewer extends ActivityWithToolbar
			implements	DialogInterface.OnDismissListener,
						View.OnClickListener,
						View.OnFocusChangeListener,
						Animation.AnimationListener,
						MSToolbar.MenuListener,
						CheckedColorPicker.CheckedColorListener,
						TextImportDialog.Listener,
						GoToCellDialog.GoToCellListener,
						WorkbookLoader.LoaderListener,
						ExportHelper.ExportListener,
						TableView.StatusListener, TableView.TextCallback, TableView.ViewCallback,
						CellText.FocusListener, CellText.TextListener,
						InlineCellText.HeightListener,
						InlineCellText.SelectionListener,
						SelectionCallbacks.SelectionListener,
						CellActionDialog.Listener,
						ChoiceDialog.Listener,
						ChartRangeDialog.RangeListener,
						FunctionDialog.FunctionPickListener,
						ItemListDialog.ItemSelectionListener,
						ExcelChartActionListener,
						ColumnPickDialog.ColumnPickListener,
						ActionModeListener,
						TextInputDialog.InputListener,
						TextInputDialog.InputValidator,
						org.apache.poi.hssf.usermodel.y.b {

	an _workBook;
	private String lastText;
	WorkbookLoader loader;
	RandomAccessFile dataFile;
	boolean fullScreen = false;
	private boolean cellEditing = false;

	Object lock = new Object();

	private boolean targetAdjusted = false;
	private int loadMode = -1;
	public PendingEdit cellEditor2 = null;

	/**
	 * Clear mode passes all-zero bounds; otherwise the bounds come from the selection. The filter
	 * runs on a background thread behind a non-cancelable spinner.
	 */
	public void applyFilter(boolean clear){
		TableView tv = getTableView();
		if (tv != null){
			org.apache.poi.hssf.usermodel.aj sheet = tv.getSheet2();
			if (sheet != null){
				int startRow;
				int startCol;
				int endRow;
				int endCol;
				if (!clear){
					Selection sel = tv.getSelection();
					// With no selection there is no range to filter, so the user sees the range
					// error and nothing starts.
					if (sel == null) {
						showToastLater(R.string.filter_range_error);
						return;

					}
					startRow = sel.top;
					startCol = sel.left;

					endRow = sel.bottom;
					endCol = sel.right;

					if (startRow < 0) startRow = 0;
					// A negative bottom or a whole-row selection extends the range to the sheet's
					// row count.
					if (endRow < 0 || sel.isAllRows()) endRow = tv.getSheetRowCount();
					// A single-row selection is taken as a header, so the range runs to the end of
					// the sheet.
					if (startRow == endRow) endRow = tv.getSheetRowCount();
					// The range is capped at 100000 rows; for example rows 5 to 200000 become 5 to
					// 100005.
					if (endRow - startRow > 100000) endRow = startRow + 100000;

					if (startCol < 0) startCol = 0;
					if (endCol < 0) endCol = startCol + 255;
					if (endCol - startCol > 255) endCol = 256 - startCol;

					// This is reached when the sheet has no rows below startRow, so the range
					// would be empty.
					if (startRow >= endRow){
						showToastLater(R.string.filter_range_error);
						return;
					}

				}
				else{
					startRow = endRow = startCol = endCol = 0;
				}
				SetFilterCommand command = new SetFilterCommand();
				ProgressDialog dialog = new ProgressDialog(this, 
					android.app.ProgressDialog.STYLE_SPINNER);
				dialog.setTitle(getText(R.string.filter));
				dialog.setCancelable(false);
				dialog.setMessage(getText(R.string.filter_progress));
				dialog.show();
				Thread thread = new Thread(new RangeFilterTask(
					dialog, 
					command, 
					_workBook,
					sheet,
					startCol, 
					startRow, 
					endCol, 
					endRow, 
					clear));
				thread.start();				
			}
		}
	}

	private boolean refreshEnabled = false;
	
	public void setRefreshEnabled(boolean enabled){
		refreshEnabled = enabled;
		refreshPanel();
	}

	public void scheduleUpdate(boolean refreshOnly){
		// Only one update stays pending: a new request cancels the previous timer before it fires.
		cancelDismissTimer();
		dismissTimer = new Timer();
		dismissTimer.schedule(
			new AutoUpdateTimerTask(refreshOnly), 
			100L);
	}

	private class AutoUpdateTimerTask extends TimerTask {
		private boolean refreshOnly = true;
		public AutoUpdateTimerTask(boolean _refreshOnly){
			refreshOnly = _refreshOnly;
		}
		@Override
		public void run() {
			// The timer thread must not touch views, so the refresh is posted to the UI thread.
			runUpdateOnUiThread(refreshOnly);
		}
	}

	public void setCellEditing(boolean editing){
		cellEditing = editing;
	}
	
	public void cancelPendingEdit(boolean arr){
		TableView tv = getTableView();
		// The pending flag is cleared even when there is no pending edit.
		if (tv != null) tv.editPending = false;
		if (cellEditor2 != null){
			// When arr is true the pending edit is dropped and only redrawn. Otherwise it is kept
			// and the sheet view is refreshed.
			if (arr) {
				cellEditor2 = null;
				if (tv != null) tv.invalidate();
			}
			else
				refreshSheetView();
		}
	}
	
	Timer dismissTimer = null;

	protected class LayoutRefreshTask implements Runnable{
		boolean fullRefresh = true;
		public LayoutRefreshTask(boolean _fullRefresh){
			fullRefresh = _fullRefresh;
		}
		@Override
		public void run(){
			// Any failure here, such as a missing table view, is swallowed so a late timer cannot
			// crash the activity.
			try
			{
				cancelDismissTimer();
				if (fullRefresh)
					showChrome();
				else
					hideChrome();

				getTableView().requestLayout();
				getTableView().invalidate();
			}
			catch (Throwable t)
			{
			}
		}
	}

	Handler _handler = new Handler();

	
	public void runUpdateOnUiThread(boolean fullRefresh) {
		runOnUiThread(new LayoutRefreshTask(fullRefresh));
	}


	@Override
	protected void setFullScreen(boolean fullScreen){
		
		this.fullScreen = fullScreen;
		if (this.fullScreen){
			// The two window flags conflict, so each branch sets one and clears the other.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                     WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			try{
				MSToolbar toolbar = getToolbar();
				// Toolbar lookup failures are ignored so the window still changes mode.
				if (toolbar.getVisibility()!= View.GONE) toolbar.setVisibility(View.GONE);
			}catch(Throwable er){}
			VersionCompatibilityUtils.getInstance().enterFullScreen(this);
			VersionCompatibilityUtils.getInstance().enableLowProfileMode(getTableView());
		}
		else{
			VersionCompatibilityUtils.getInstance().disableLowProfileMode(getTableView());
			VersionCompatibilityUtils.getInstance().exitFullScreen(this);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			try{
				MSToolbar toolbar = getToolbar();
				if (toolbar.getVisibility() != View.VISIBLE) toolbar.setVisibility(View.VISIBLE);
			}catch(Throwable er){}
		}
		// The table and the main layout are laid out again because the space left by the toolbar
		// changed.
		getTableView().requestLayout();
		getTableView().postInvalidate();


		getMainLayout().requestLayout();
		getMainLayout().postInvalidate();
	}

	@Override
	protected void onBackRequested(boolean back){
		// With no workbook loaded there is nothing to save, so the activity closes directly.
		if (_workBook == null){
			finish();
		}
		else{
			boolean changed = _workBook.asf();
			// A back press also counts edits the workbook does not report, so dialog 0 is shown
			// for either kind of change.
			if (!changed && back && isDocumentModified()) changed = true;
			if (changed){
				showDialog(0);
			}
			else{
				finishEditing();
			}
		}
	}
	
	@Override
	public void onFocusChanged(boolean hasFocus){
		commitCellText(true, hasFocus);
	}
	
	private UnderlineSpan underlineSpan = null;
	private StrikethroughSpan strikeSpan = null;
	private TextAppearanceSpan appearanceSpan = null;

	public void showRangeDialog(boolean sheet){
		if (_workBook != null){
			Selection sel = getTableView().getSelection();
			int row = sel.bottom;
			int col = sel.right;
			SheetAccess dataModel = getTableView().getDataModel();
			if (dataModel != null){

				// Whole-column or whole-row selections are bounded by the last used column or row,
				// not the sheet's limit.
				if (sel.isAllColumns())
					col = dataModel.getLastColumn();
				if (sel.isAllRows())
					row = dataModel.getLastRow();
				int sheetIndex = getActiveSheetIndex();
				org.apache.poi.hssf.b.b range = new org.apache.poi.hssf.b.b(sel.top, row, sel.left, col);
				range.FV(sheetIndex);

				ChartRangeDialog chartDialog = null;
				// The sheet flag passes -1 instead of the active sheet index.
				if (sheet)
					chartDialog = new ChartRangeDialog(this, _workBook, range, this, -1);
				else
					chartDialog = new ChartRangeDialog(this, _workBook, range, this, sheetIndex);
				chartDialog.show();

			}
		}
	}
	
	public void setWrapEnabled(boolean enabled){
		reportErrors = enabled;
	}

    @Override
    protected void openUri2(Uri uri, boolean forEdit) {
        // Only a .csv name goes to openUri; every other file is opened as UTF-8 text.
        String name = uri.getLastPathSegment().toLowerCase();
        if (name.endsWith(".csv")) {
            openUri(uri, forEdit);
        } else {
            openUriWithEncoding(uri, "UTF-8", forEdit);
        }
    }

    private boolean reportErrors = true;

	protected void openWithEncoding(Uri uri, String password) {
		loadMode = 0;
		setWrapEnabled(true);

		// An open failure is ignored here; it is handled by the null check below.
		try {
			dataFile = new RandomAccessFile(uri.getPath(), "r");
		}
		catch(Exception er){}

		if (dataFile != null) {
			initProgress();
			loader = new WorkbookLoader(dataFile, password, this, getTempFiles());
			loader.start();
		} else {
			finish();
		}
	}
	
	@Override
	protected void openFileWithEncoding(File fileToOpen, String fileURI, String encoding)
	{
		// The progress display is posted to the UI thread, so it may appear after the open call
		// below has started.
		synchronized(lock)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run() {showProgress();}
			});
			ViewerOpenThread.open(this, fileToOpen, fileURI, encoding);
		}
	}

	protected void setSheetVisibility(int visibility){
		if (visibility == View.VISIBLE){
			// The toolbar is disabled in both branches. Refresh is enabled only when the sheet is
			// shown and a workbook is loaded.
			setToolbarEnabled(false);
			getFontButton().setEnabled(true);
			if (_workBook != null) setRefreshEnabled(true);
		}
		else{
			setToolbarEnabled(false);
			setRefreshEnabled(false);
		}
		View tv = findViewById(R.id.sheet_layout);
		tv.setVisibility(visibility);
		findViewById(R.id.inline_cell_text).setVisibility(visibility);
		findViewById(R.id.table_view).setVisibility(visibility);
		findViewById(R.id.main_layout).setVisibility(visibility);
		
		tv.invalidate();
	}
	
	protected void setLayoutVisibility(int visibility){
		TableView tv = getTableView();
		// Drag mode is turned off before the chart layout is shown or hidden.
		tv.setDragMode(false);
		RelativeLayout view = (RelativeLayout)findViewById(R.id.chart_layout);
		view.setVisibility(visibility);
		findViewById(R.id.chart_view).setVisibility(visibility);
		view.invalidate();
	}

	
	@Override
	public void onMenuCreated(MenuBuilder menu) {
		for (int v = 0; v < menu.size(); v++)
		{
			setMenuIcon(menu, v);
		}
	}

	class SheetChangeListener implements SheetChooserDialog.Listener
	{

		@Override
		public void cancel() {
		}

		@Override
		public void onSheetNameChosen(int index) {
			// Choosing the current sheet does nothing unless the chart view is showing; then it
			// switches back to the sheet.
			if (getActiveSheetIndex() != index) {
				selectSheet(index);
                selectSheetTab(index);
			}
			else
			{
				ChartView cv = (ChartView)findViewById(R.id.chart_view);
				if (cv != null && cv.isShown()) {
					selectSheet(index);
	                selectSheetTab(index);
				}
			}
		}
	}

	class ChartEditListener implements ChartChooserDialog.Listener
	{

		@Override
		public void cancel() {
		}

		@Override
		public void onChartChosen(int index) {
			refreshCellChart(index);
		}
	}

	protected class PasswordListener implements PasswordDialog.Listener {
		private Uri uri;

		public PasswordListener(Uri uri) {
			this.uri = uri;
		}

		@Override
		public void onPasswordEntered(String password) {
			try {
				openWithEncoding(uri, password);
			} catch (Throwable t) {
				reportError(t);
			}
		}

		@Override
		public void onCanceled() {
			finish();
		}
	}

	protected void updateFormulaHint(Editable cellText) {
		if (cellEditor == null) return;
		try{
			// The do-while(false) block lets each case break out after choosing whether to show
			// the hint.
			do
			{
				if (cellText == null){
					cellEditor.hide();
					break;
				}
				String str = cellText.toString();
				if ((str == null) || (str.length() < 1))
				{
					cellEditor.hide();
					break;
				}
				// The hint is shown only for text starting with '=' while one of the two editors
				// has focus. The inline editor is hidden so it does not overlap the hint.
				if (str.charAt(0) == '=')
				{
					InlineCellText inlineText = getInlineCellText();
					if (getCellText().hasFocus() || inlineText.hasFocus()){
						if (inlineText.getVisibility() == View.VISIBLE)
						{
							hideInlineEditor();
						}
						cellEditor.setWorkbook(_workBook);
						cellEditor.show();
						break;
					}
				}

				cellEditor.hide();
			}
			while (false);
		}
		catch (Throwable t) {
		}
	}

	private FormulaHintController cellEditor = null;

	protected void commitCellText(boolean skipRefresh, boolean requestFocus){
		TableView tv = (TableView)findViewById(R.id.table_view);
		// Nothing is committed until lastText is set. A value is written only when the text
		// differs from it.
		if (tv != null && lastText != null){
			String text = getCellText().getText().toString();
			if (text.compareTo(lastText) != 0){
				try{
					tv.setCellValue(this, text);
				}
				catch(Throwable t){
					ErrorDialogs.showError(this, t);
				}
				// lastText is updated even when setCellValue failed, so the same text is not
				// written again.
				lastText = text;
				if (!skipRefresh){
					// The display is reset on a later UI pass, after the current focus change
					// finishes.
					CellTextSetter setter = new CellTextSetter(text, false);
					_handler.post(setter);
				}
			}
			getCellStyleButton().setVisibility(View.GONE);
			getInsertButton().setVisibility(View.GONE);
			if (cellEditor != null){
				cellEditor.hide();
			}
			if (requestFocus){
				tv.requestFocus();
			}
			// Every commit ends the edit: the handler is detached and the table is told editing
			// finished.
			tv.setEditHandler((EditHandler)null);
			tv.onEditFinished();
		}
	}

	protected class CellTextSetter implements Runnable{
		String _text = "";
		boolean selectAllText = false;
		public CellTextSetter(String text, boolean selectAll){
			_text = text;
			// A null text is stored as empty, so the caret position below is 0 in that case.
			if (_text == null) _text = "";
			selectAllText = selectAll;
		}
		@Override
		public void run(){
			try{
				InlineCellText inlineText = getInlineCellText();
				CellText cellText = getCellText();
				cellText.setCellText(_text);
                updateFormulaHint(cellText.getText());
				if (selectAllText) 
					cellText.selectAll();
				else{
					int start = 0;
					if (_text != null) start = _text.length();
					cellText.setSelection(start, start);
				}
				// The changed flag is cleared so that setting the text here is not seen as an
				// edit.
				inlineText.clearTextChanged();

			}
			catch (Throwable t)
			{
			}
		}
	}

	protected void setZoom2(short value)
	{
		TableView view = getTableView();
        view.setBorderStyle(value);
		refreshPanel();
	}

	class ProgressRunnable implements Runnable{
		private boolean visible;
		public ProgressRunnable (boolean val){
			visible = val;
		}
		@Override
		public void run(){
			if (visible){
		        setProgressBarVisibility(true);
				// Showing the bar always restarts it at 0.
				updateProgress(0);
			}
			else{
		        setProgressBarVisibility(false);
			}
		}
	}

	class ColumnSelectTask implements Runnable{
		private int index; 
		public ColumnSelectTask (int val){
			index = val;
		}
		@Override
		public void run(){
			setProgressValue(index);
		}
	}

	class ProgressTask implements Runnable{
		private int _value;
		public ProgressTask (int value){
			_value = value;
		}
		@Override
		public void run(){
			setProgress(_value);
			
		}
	}
	
	@Override
	public void showSheetName(int nameIndex) {
		// The name is read on the calling thread; only the display is posted to the UI thread.
		String sheetName = _workBook.fz(nameIndex);
		runOnUiThread(new SheetNameTask(sheetName));
		
	}
	private class ApplyThread extends Thread {
		
		private CellData cell = null;
		
		public ApplyThread(CellData cell) {
			this.cell = cell;
		}
		
		@Override
		public void run() {
			applyTableSelection(cell);
		}
	}

	private class DelayedIndexTask extends TimerTask {
		private int index = 0;

		public DelayedIndexTask(int index) {
			this.index = index;
		}

		@Override
		public void run() {
			handleDelayedIndex(index);
		}
	}

	public void navigateToCell(CellData cell) {
		boolean moved = false;
		beginCellNavigation();
		TableView tv = getTableView();
		// With action 0 and the table not in edit mode nothing happens after navigation begins.
		if (cell.action != 0 || tv.isEditMode()) {
			if (cell.action == 1) {
				tv.selectCell(cell._row, cell._col);
			} else {
				// Targets with an id use the stored target cell; otherwise the cell comes from the
				// sheet.
				if (cell.targetId != -1) {
					if (cell._row != cell.targetRow || cell._col != cell.targetCol) {
						cell._row = cell.targetRow;
						cell._col = cell.targetCol;
						moved = true;
					}
				} else {
					int row = getTableView().getSheet2().blQ();
					int col = getTableView().getSheet2().blX();
					if (cell._row != row || cell._col != col) {
						cell._row = row;
						cell._col = col;
						moved = true;
					}
				}
				// Only the first move notifies the target change. Later calls end navigation
				// instead.
				if (!targetAdjusted && moved) {
					targetAdjusted = true;
					onNavigationTargetChanged();
				} else if (cell.action == 1) {
					tv.selectCell(cell._row, cell._col);
				} else {
					endCellNavigation();
				}
			}
		}
	}

	@Override
	public void insertChart(org.apache.poi.hssf.usermodel.h chart) {
		try {
			InsertChartCommand command = new InsertChartCommand();
			command.init(this, _workBook, chart);
			// Inserting through a command object lets the workbook keep it with its other
			// commands; errors go to an error dialog instead of being thrown.
			_workBook.c(command);
			onDocumentModified();
		} catch (Throwable t) {
			ErrorDialogs.showError(this, t);
		}
	}

	@Override
	public boolean goToCell(CellAddress address) {
		TableView tv = (TableView)findViewById(R.id.table_view);
		return tv != null ? tv.goToCell(address.getRow(), address.getColumn()) : false;
	}

	@Override
	public void editChart(org.apache.poi.hssf.usermodel.h chart) {
		try {
			ChartView cv = (ChartView)findViewById(R.id.chart_view);
			// A visible chart view edits its own chart. Otherwise the chart comes from the object
			// selected in the table.
			if (cv != null && cv.isShown()) {
				EditChartCommand command = new EditChartCommand();
				command.init(this, _workBook, cv.getSheetIndex(), cv.getChart(), chart);
				_workBook.c(command);
				onDocumentModified();
			} else {
				TableView tv = getTableView();
				if (_workBook != null) {
					SheetObject selected = tv.getSelectedObject();
					if (selected != null && selected instanceof ChartObject) {
						org.apache.poi.hssf.usermodel.h oldChart = ((ChartObject) selected).getChart();
						if (oldChart != null) {
							EditChartCommand command = new EditChartCommand();
							command.init(this, _workBook, tv.getSheetIndex(), oldChart, chart);
							_workBook.c(command);
							_workBook.eJu = true;
							tv.refreshObjects();
							tv.invalidate();
							onDocumentModified();
						}
					}
				}
			}
		} catch (Throwable t) {
			ErrorDialogs.showError(this, t);
		}
	}

	@Override
	public void onItemPicked(int index) {
		applyPickedItem(index);
	}

	public void clearAll() {
		try {
			getTableView().clearContents();
		} catch (Throwable t) {
			ErrorDialogs.showError(this, t);
		}
	}

	protected void setInlineEditorBounds(int x, int y, int height, int width) {
		InlineCellText inlineText = getInlineCellText();
		ViewGroup.LayoutParams params = inlineText.getLayoutParams();
		// Negative positions are clamped to 0, so the editor never starts left of or above its
		// parent.
		if (x < 0) x = 0;
		if (y < 0) y = 0;
		inlineText.clearTextChanged();
		inlineText.setMinHeight(height);
		inlineText.setMinWidth(width);
		inlineText.clearTextChanged();
		// Plain frame parameters are replaced once by InlineLayoutParams. Later calls reuse them,
		// and requestLayout is needed because setMargins alone does not trigger a layout.
		if (params instanceof FrameLayout.LayoutParams) {
			if (!(params instanceof InlineLayoutParams)) {
				InlineLayoutParams newParams = new InlineLayoutParams((FrameLayout.LayoutParams) params);
				newParams.setMargins(x, y, 0, 0);
				inlineText.setLayoutParams(newParams);
			} else {
				((InlineLayoutParams) params).setMargins(x, y, 0, 0);
				inlineText.requestLayout();
			}
		}
	}

	protected void showInlineEditor(int maxWidth, boolean appendPercent) {
		try {
			InlineCellText inlineText = getInlineCellText();
			TableView tv = getTableView();
			org.apache.poi.hssf.usermodel.f cell = tv.getActiveCell();
			String str = getCellText().getText().toString();
			// The "%" is added to the text shown in the inline editor.
			if (appendPercent) {
				str = str + "%";
			}
			inlineText.setSingleLine(true);
			inlineText.setMaxWidth(getTableView().getWidth());
			inlineText.setWrapMode(false);
			Editable text = inlineText.getText();
			// Old spans are removed before the text is replaced so styles from a previous cell do
			// not pile up.
			clearSpans(text);
			text.replace(0, text.length(), str, 0, str.length());
			if (_workBook != null && cell != null) {
				org.apache.poi.hssf.usermodel.g cellStyle = cell.bis();
				if (cellStyle != null) {
					// Wrapping is used only when maxWidth is positive and the style passes the
					// alignment checks. Otherwise the editor stays single-line, as wide as the
					// table.
					if (maxWidth > 0) {
						short alignment = org.apache.poi.hssf.usermodel.al.m(cellStyle);
						if (alignment == 5 || alignment == 7 || org.apache.poi.hssf.usermodel.al.n(cellStyle)) {
							inlineText.setMaxWidth(maxWidth);
							inlineText.setSingleLine(false);
							inlineText.setWrapMode(true);
						}
					}
					org.apache.poi.hssf.usermodel.x font = cellStyle.g(_workBook);
					if (font != null) {
						org.apache.poi.hssf.usermodel.aa palette = _workBook.bmt();
						int size = tv.getFontScaler().scaleFontSize(font.bkO());
						inlineText.setTextColor(org.apache.poi.hssf.b.i.a(palette.dE(font.bkR())));
						int background = tv.getCellBackgroundColor();
						// A background of 0 from the table is replaced by -1.
						inlineText.setBackgroundColor(background == 0 ? -1 : background);
						if (font.aYY() != 0) {
							underlineSpan = new UnderlineSpan();
							text.setSpan(underlineSpan, 0, text.length(), 18);
						}
						if (font.bkQ()) {
							strikeSpan = new StrikethroughSpan();
							text.setSpan(strikeSpan, 0, text.length(), 18);
						}
						// Typeface style from the italic flag and the weight (700 is bold)
						int textStyle = !font.bkP() && font.bkS() != 700 ? 0 : font.bkP() ? font.bkS() == 700 ? 3 : 2 : 1;
						// textStyle is 0 for neither flag, 1 for weight 700 alone, 2 for italic
						// alone and 3 for both.
						appearanceSpan = new TextAppearanceSpan(font.oQ(), textStyle, size, null, null);
						text.setSpan(appearanceSpan, 0, text.length(), 18);
					}
				}
			} else {
				inlineText.setBackgroundColor(-1);
				inlineText.setTextColor(-16777216);
				// With no cell the font comes from the active column's style, and 11 is used if
				// that style has no font.
				if (cell == null && _workBook != null) {
					short styleIndex = tv.getSheet().blU().ar((short) tv.getActiveColumn());
					org.apache.poi.hssf.usermodel.x font = _workBook.dM(styleIndex).g(_workBook);
					short height = font != null ? font.bkO() : (short) 11;
					int size = tv.getFontScaler().scaleFontSize(height);
					appearanceSpan = new TextAppearanceSpan("Ariel", 0, size, null, null);
					text.setSpan(appearanceSpan, 0, text.length(), 18);
				} else {
					int size = tv.getFontScaler().scaleFontSize(11);
					appearanceSpan = new TextAppearanceSpan("Ariel", 0, size, null, null);
					text.setSpan(appearanceSpan, 0, text.length(), 18);
				}
			}
			inlineText.setCellText(text);
			int length;
			if (text != null) {
				length = text.length();
			} else {
				length = 0;
			}
			// The caret is placed after the last character.
			inlineText.setSelection(length, length);
		} catch (Throwable t) {
		}
	}
	
	public void startCellThread(CellData cell) {
		// Selections are cleared and progress shown on the UI thread before the selection is
		// applied on the new thread.
		clearAllSelections();
		showSaveProgress();
		new ApplyThread(cell).start();
	}
	@Override
	public synchronized void updateProgress(int step) {
		// Progress values may come from other threads; the bar itself is set on the UI thread.
		runOnUiThread(new ProgressTask(step));
	}

	private class CancelListener implements DialogInterface.OnCancelListener
	{
		@Override
		public void onCancel(DialogInterface dialog)
		{
			cancelSelection(); 
		}
		
	} 	

}
