package com.fenlerel.office.excel;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.TextView;
import com.fenlerel.android.ui.MSToolbar;
import com.fenlerel.customUi.CheckedColorPickerDialog;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.DeleteConfirmationDialog;
import com.fenlerel.office.OOXML.crypt.EncryptionInfo;
import com.fenlerel.office.OOXML.crypt.OOXMLDecrypter;
import com.fenlerel.office.OOXML.crypt.ProgressListener2;
import com.fenlerel.office.PasswordDialog;
import com.fenlerel.office.exceptions.ErrorDialogs;
import com.fenlerel.office.excel.commands.DeleteSheetCommand;
import com.fenlerel.office.excel.commands.SetColumnFilterCommand;
import com.fenlerel.office.excel.commands.SetFilterCommand;
import com.fenlerel.office.excel.commands.SortCommand;
import com.fenlerel.office.excel.export.ExportJob;
import com.fenlerel.office.excel.loader.WorkbookLoader;
import com.fenlerel.office.excel.tableView.CellData;
import com.fenlerel.office.excel.tableView.ChartView;
import com.fenlerel.office.excel.tableView.TableView;
import com.fenlerel.office.excel.ui.CellText;
import com.fenlerel.office.excel.ui.CellTextDialog;
import com.fenlerel.office.excel.ui.ChartListDialog;
import com.fenlerel.office.excel.ui.ChartOptionsDialog;
import com.fenlerel.office.excel.ui.ChartRangeDialog;
import com.fenlerel.office.excel.ui.ColumnPickerDialog;
import com.fenlerel.office.excel.ui.ExcelChartActionListener;
import com.fenlerel.office.excel.ui.FunctionCategoryDialog;
import com.fenlerel.office.excel.ui.InlineCellText;
import com.fenlerel.office.excel.ui.ItemChoiceDialog;
import com.fenlerel.office.excel.ui.SelectionCallbacks;
import com.fenlerel.office.excel.ui.SheetNameListDialog;
import com.fenlerel.office.excel.xlsx.DecryptedFileTask;
import com.fenlerel.office.ui.ActionModeListener;
import com.fenlerel.office.ui.ActivityWithToolbar;
import com.fenlerel.office.ui.FileOpenActivity;
import com.fenlerel.office.ui.TextInputDialog;
import com.fenlerel.tempFiles.TempFileManager;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.TimerTask;
import org.apache.poi.hssf.usermodel.an;

/**
 * Most nested tasks below catch every Throwable. A failing step is dropped without a message
 * unless the task calls showException or showFailure.
 */
public class ExcelViewer extends ActivityWithToolbar  implements
    DialogInterface.OnDismissListener, View.OnClickListener, View.OnFocusChangeListener, 
    Animation.AnimationListener, MSToolbar.MenuListener, CheckedColorPickerDialog.CheckedColorListener,
    TextImportDialog.Listener,
    GoToCellDialog.GoToCellListener, WorkbookLoader.LoaderListener, ExportJob.ExportListener, TableView.StatusListener,
    TableView.TextCallback, TableView.ViewCallback, CellText.TextListener, CellText.SelectionCallback,
    InlineCellText.HeightListener, InlineCellText.SelectionListener,
    SelectionCallbacks.SelectionListener, ChartOptionsDialog.ChartChangeListener,
    CellTextDialog.TextSaveListener, ChartRangeDialog.RangeListener, FunctionCategoryDialog.FunctionPickListener, ItemChoiceDialog.ItemSelectionListener,
    ExcelChartActionListener, ColumnPickerDialog.ColumnPickListener, ActionModeListener, TextInputDialog.InputListener, TextInputDialog.InputValidator,
    org.apache.poi.hssf.usermodel.y.b
{
    an _workBook;
    CellData currentTableView;
    /**
     * This is replaced by a DecryptedFileTask once an encrypted file has been decrypted.
     */
    WorkbookLoader loader;
    private String password = null;
    /**
     * Set by EncryptedFileOpener.decryptDocument and read by onDecryptSuccess.
     */
    private OOXMLDecrypter decrypter = null;
    /**
     * True while InlineTextWatcher writes into the formula bar. CellTextWatcher ignores changes
     * while it is set.
     */
    protected boolean cellEditing2 = false;
    /**
     * True while CellTextWatcher loads text into the inline editor. InlineTextWatcher ignores
     * changes while it is set.
     */
    protected boolean formulaEditing = false;
    
    /** Cycles the button background through the blink frames. */
	private class ButtonBlinkTask extends TimerTask
	{
		int frame = 0;
		
		public ButtonBlinkTask() {}
		
		public void run()
		{
            // An exception escaping a TimerTask would end the Timer thread and stop all later
            // ticks, so every Throwable is caught here.
            try
            { 
            	// The frame is advanced before it is drawn, so the first frame shown is 1, and 7
            	// wraps back to 0. The cycle is eight frames long.
            	frame++;
            	if (frame >= 8)
            		frame = 0;
            	
            	ImageButton borderBtn = getBorderButton();
            	switch (frame)
            	{
            		case 0:
            			borderBtn.setBackgroundResource(AppResources.AppDrawables.blinkFrame0);
            			break;
            		case 1:
            			borderBtn.setBackgroundResource(AppResources.AppDrawables.blinkFrame1);
            			break;
            		case 2:
            			borderBtn.setBackgroundResource(AppResources.AppDrawables.blinkFrame2);
            			break;
            		case 3:
            			borderBtn.setBackgroundResource(AppResources.AppDrawables.blinkFrame3);
            			break;
            		case 4:
            			borderBtn.setBackgroundResource(AppResources.AppDrawables.blinkFrame4);
            			break;
            		case 5:
            			borderBtn.setBackgroundResource(AppResources.AppDrawables.blinkFrame5);
            			break;
            		case 6:
            			borderBtn.setBackgroundResource(AppResources.AppDrawables.blinkFrame6);
            			break;
            		case 7:
            			borderBtn.setBackgroundResource(AppResources.AppDrawables.blinkFrame7);
            			break;
            	}	
            	borderBtn.invalidate();
            }
            catch (Throwable t)
            {
            }
		}
	}    
    
    /**
     * Sets the progress value.
     */
    class ProgressTask implements Runnable
    {
        private int _value = 0;

        public ProgressTask(int value)
        {
            this._value = value;
        }

        public void run()
        {
            setProgress(_value);
        }
    }
    class TableStateRestoreTask implements Runnable
    {
    	private an workBook;
    	private TableView.TableViewState viewState;
    	
    	public TableStateRestoreTask(an workBook, TableView.TableViewState viewState)
    	{
    		this.workBook = workBook;
    		this.viewState = viewState;
    	}
    	
    	public void run()
    	{
    		applyWorkbook(workBook, viewState);
    	}
    }

    class ProgressRunnable implements Runnable
    {
    	private boolean visible;
    	
    	public ProgressRunnable(boolean visible)
    	{
    		this.visible = visible;
    	}
    	
    	public void run()
    	{
    		if (visible)
    		{
    			setProgressBarVisibility(true);
    			// Each time the progress bar is shown it starts again from 0.
    			updateProgress(0);
    		}
    		else
    			setProgressBarVisibility(false);
    	}
    }
    
    class IndexedAltCallRunnable implements Runnable
    {
    	private int messageResId;
    	
    	public IndexedAltCallRunnable(int msgID)
    	{
    		messageResId = msgID;
    	}
    	
    	public void run()
    	{
    		showToast(messageResId);
    	}
    }    
    
    class OpenUriTask implements Runnable
    {
    	private Uri uri;
    	
    	public OpenUriTask(Uri uri)
    	{
    		this.uri = uri;
    	}
    	
    	public void run()
    	{
    		openUri(uri);
    	}
    }    
    
    class ColumnSelectTask implements Runnable
    {
        private int index;

        public ColumnSelectTask(int index)
        {
            this.index = index;
        }

        public void run()
        {
            setProgressValue(index);
        }
    }    
    
    class SheetNameTask implements Runnable
    {
        private String _name;

        public SheetNameTask(String name)
        {
        	if (name != null)
        		this._name = name;
        	else
        		this._name = null;
        }

        public void run()
        {
        	setSheetName(_name);
        }
    }    
    
    protected class PasswordCallback implements PasswordDialog.PasswordListener
    {
    	private Uri fileUri;
    	
    	public PasswordCallback(Uri fileUri)
    	{
    		this.fileUri = fileUri;
    	}
    	
		public void onPasswordEntered(String password)
		{
			// A failure to open with the given password is shown to the user. It is not passed to
			// the dialog.
			try
			{
				openWithEncoding(fileUri, password);
			}
			catch (Throwable t)
			{
				showFailure(t);
			}
		}

		/**
		 * Cancelling the password prompt ends the activity. No file is opened.
		 */
		public void onPasswordCancelled()
		{
			// close the viewer if the password hasn't been provided
			ExcelViewer.this.finish();
		}
    	
    }
    
    protected class EncryptedFileOpener extends FileOpenActivity.PasswordPromptTask
    {
    	private String password;
    	private TempFileManager tempFile;
    	
    	public EncryptedFileOpener(RandomAccessFile rawStream, EncryptionInfo encryptionInfo, TempFileManager tempFile)
    	{
    		super(rawStream, encryptionInfo);
    		this.tempFile = tempFile;
    	}
		
		/**
		 * The decrypter is stored in the outer field and the password in this task.
		 * onDecryptSuccess relies on both, so this must have run first.
		 */
		protected void decryptDocument(EncryptionInfo encryptionInfo, String password, ProgressListener2 progressListener) throws IOException
		{
			decrypter = encryptionInfo.createDecrypter(password, progressListener);
			this.password = password;
		}
		
		protected void onDecryptError(Exception e)
		{
			showFailure(e);
		}
		
		protected void onDecryptSuccess()
		{
			initProgress();
			loader = new DecryptedFileTask(decrypter, ExcelViewer.this, tempFile, password);
			// run() is called directly, so loading happens on the thread that calls
			// onDecryptSuccess.
			loader.run();
		}    	
    }    
    
    protected class LayoutRefreshTask implements Runnable
    {
    	boolean fullRefresh = true;
    	
    	public LayoutRefreshTask(boolean fullRefresh)
    	{
    		this.fullRefresh = fullRefresh;
    	}
    	
        public void run()
        {
            try
            { 
            	// The dismiss timer is cancelled before the chrome is shown or hidden.
            	cancelDismissTimer();
            	if (fullRefresh)
	            	showChrome();
	            else
	            	hideChrome();
            	// A new layout pass is requested and then the table is redrawn, because showing or
            	// hiding the chrome changes the space the table has.
            	getTableView().requestLayout();
            	getTableView().invalidate();
            }
            catch (Throwable t)
            {
            }
        }
    }    
    
    protected class RefreshTask implements Runnable
    {
        public RefreshTask() {}

        public void run()
        {
            try
            { 
            	cancelDelayedTask();            	
            	adjustForKeyboard();

            }
            catch (Throwable t)
            {
            }
        }
    }
    
    protected class SheetSelectTask implements Runnable
    {
        int _sheetId = 0;

        public SheetSelectTask(int sheetId)
        {
            _sheetId = sheetId;
        }

        public void run()
        {
            selectSheet(_sheetId);
        }
    }
    
    private class RefreshTimerTask extends TimerTask
    {
        public RefreshTimerTask() {}

        public void run()
        {
            try
            { 
            	// The timer thread only posts the work. RefreshTask runs on the UI thread, and any
            	// Throwable it raises is swallowed there.
            	runOnUiThread(new RefreshTask());
            }
            catch (Throwable t)
            {
            }
        }
    }
    
    private class ChromeTimerTask extends TimerTask
    {
        private boolean visible = true;

        public ChromeTimerTask(boolean visible)
        {
            this.visible = visible;
        }

        public void run()
        {
            updateChromeVisibility(visible);
        }
    }
    
    private class AnimationStepTask extends TimerTask
    {
        private int step = 0;

        public AnimationStepTask(int step)
        {
            this.step = step;
        }

        public void run()
        {
            runAnimationStep(step);
        }
    }
	
	private class DelayedUpdateTask extends TimerTask
	{
		public void run()
		{
			// The timer thread only posts updateView to the UI thread.
			runOnUiThread(new ViewUpdateTask());
		}
	}
	
	private class ViewUpdateTask implements Runnable
	{
		public void run()
		{
			updateView();
		}
	}
	
	private class LoadCancelListener implements DialogInterface.OnCancelListener
	{
		public void onCancel(DialogInterface dialog)
		{
			cancelLoad();
		}
	}
	
	private class SaveCancelListener implements DialogInterface.OnCancelListener
	{
		public void onCancel(DialogInterface dialog)
		{
			cancelSave();
		}
	}

	protected class InvalidateTask implements Runnable
	{
		public void run()
		{
			getTableView().invalidate();
		}
	}
	
    protected class TableRedrawRunnable implements Runnable
    {
        public void run()
        {
        	getTableView().commitEdit();
        }
    }
    
	protected class RangeFilterTask implements Runnable
	{
		SetFilterCommand filterCommand = null;
		org.apache.poi.hssf.usermodel.aj _sheet = null;
		an workBook = null;
		int _left = 0;
		int _top = 0;
		int _right = 0;
		int _bottom = 0;
		boolean _nullFilter = false;
		ProgressDialog progressDialog;

		protected RangeFilterTask(ProgressDialog progressDialog,
				SetFilterCommand filter, an workBook, org.apache.poi.hssf.usermodel.aj sheet,
				int left, int top, int right, int bottom, boolean nullFilter)
		{
			this.progressDialog = progressDialog;
			this.filterCommand = filter;
			this._sheet = sheet;
			this.workBook = workBook;
			this._left = left;
			this._top = top;
			this._right = right;
			this._bottom = bottom;
			this._nullFilter = nullFilter;
		}

		public void run()
		{
			Throwable error = null;
			// The filter runs only with a non-null command. The redraw is posted on failure as
			// well as on success, and the dialog is dismissed in finally, so it closes whether or
			// not the filter throws. The error is shown only after that.
			if (this.filterCommand != null) {
				try
				{
					getTableView()
							.runFilter(filterCommand, workBook, _sheet, _left, _top,
									_right, _bottom, _nullFilter);
					runOnUiThread(new TableRedrawRunnable());
				} catch (Throwable t)
				{
					error = t;
					runOnUiThread(new TableRedrawRunnable());
				}
				finally
                {
                    progressDialog.dismiss();
                }
                
	            if (error != null)
	                showException(error);
            }
        }
    }
	
	protected class ColumnFilterTask implements Runnable
	{
		SetColumnFilterCommand filterCommand = null;
		org.apache.poi.hssf.usermodel.aj _sheet = null;
		an workBook = null;
		int _col = 0;
		int filterIndex = 0;
		ArrayList<org.apache.poi.hssf.usermodel.w.d> _filters = null;
		ProgressDialog progressDialog;

		protected ColumnFilterTask(ProgressDialog progressDialog,
				SetColumnFilterCommand filter, an workBook,
				org.apache.poi.hssf.usermodel.aj sheet, ArrayList<org.apache.poi.hssf.usermodel.w.d> filters, int col,
				int filterIndex)
		{
			this.progressDialog = progressDialog;
			this.filterCommand = filter;
			this._sheet = sheet;
			this._col = col;
			this.filterIndex = filterIndex;
			this.workBook = workBook;
			this._filters = filters;
		}

        public void run()
        {
            Throwable error = null;
            // Same pattern as RangeFilterTask: the redraw is posted on both paths, the dialog is
            // dismissed in finally, and the error is shown afterwards.
            if (filterCommand != null) {
                try
                {
                	getTableView().runColumnFilter(filterCommand, workBook, _sheet, _filters, _col, filterIndex);
                	runOnUiThread(new TableRedrawRunnable());
                }
                catch (Throwable t)
                {
                    error = t; 
                    runOnUiThread(new TableRedrawRunnable());
                }
                finally
                {
                    progressDialog.dismiss();
                }
                
                if (error != null)
                    showException(error);
            }
        }
    }    

	protected class SortTask implements Runnable
	{
		SortCommand command = null;
		org.apache.poi.hssf.usermodel.aj sheet = null;
		an workBook = null;
		org.apache.poi.hssf.b.b sortKey = null;
		ProgressDialog progressDialog;

		protected SortTask(ProgressDialog progressDialog,
				SortCommand command, an workBook, org.apache.poi.hssf.usermodel.aj sheet,
				org.apache.poi.hssf.b.b sortKey) {
			this.progressDialog = progressDialog;
			this.command = command;
			this.sheet = sheet;
			this.sortKey = sortKey;
			this.workBook = workBook;
		}

		public void run()
		{
			Throwable error = null;
			// Same pattern as the filter tasks: the redraw is posted on both paths, the dialog is
			// dismissed in finally, and the error is shown afterwards.
			if (command != null)
			{
				try
				{
					getTableView().runSort(command, workBook, sheet, sortKey);
					runOnUiThread(new TableRedrawRunnable());
				}
				catch (Throwable t)
				{
					error = t;
					runOnUiThread(new TableRedrawRunnable());
					}
				finally
				{
					progressDialog.dismiss();
				}

				if (error != null)
					showException(error);
			}
		}
	}    
    
    protected class CellTextSetter implements Runnable
    {
        String _text = "";
        boolean selectAllText = false;
        
        public CellTextSetter(String text, boolean selectAllText)
        {
            _text = text;
            // A null text is replaced by "", so the caret position below is always a valid index.
            if (_text == null)
                _text = "";
            this.selectAllText = selectAllText;
        }

        public void run()
        {
            try
            {
                InlineCellText editor = getInlineCellText();
                CellText ceText = getCellText();
                ceText.setCellText(_text);
                updateFormulaHint(ceText.getText());
                if (selectAllText)
                	ceText.selectAll();
                else
                {
	                // The caret goes to the end with nothing selected. Example: "=SUM(" puts the
	                // caret at 5.
	                int start = 0;
	                if (_text != null)
	                    start = _text.length();
	                int end = start;
	                ceText.setSelection(start, end);
                }
                // This is called only after the formula bar text and selection are set.
                editor.clearTextChanged();
            }
            catch (Throwable t)
            {
            }
        }
    }    
	
    class CellRunnable implements Runnable
    {
    	private CellData table = null;
    	private boolean activate = true;
    	
    	public CellRunnable(CellData currentTable, boolean activate)
    	{
    		this.table = currentTable;
    		this.activate = activate;
    	}
    	
		public void run()
		{
			// When activate is true, the viewer navigates to the cell. When it is false, the cell
			// is only selected.
			if (activate)
				navigateTo(table);
			else
				selectCell(table);
		}
    }
    
    private class ApplyThread extends Thread
    {
    	private CellData cell = null;
    	
    	public ApplyThread(CellData cell)
    	{
    		super();
    		
    		this.cell = cell;
    	}
    	
		public void run()
		{
			// applyTableSelection runs on this new thread, not on the UI thread.
			applyTableSelection(cell);
		}
    }

    private class SelectionRunnable implements Runnable
    {
    	private CellData selection = null;
    	private boolean hasError = false;
    	
    	public SelectionRunnable(CellData selection, boolean err)
    	{
    		super();
    		
    		this.selection = selection;
    		this.hasError = err;
    	}
    	
		public void run()
		{
			showCountToast(hasError, selection);
		}
    }    
    
    private class MoveThread extends Thread
    {
    	private boolean recalc = true;
    	
    	public MoveThread(boolean up)
    	{
    		super();
    		
    		this.recalc = up;
    	}
    	
    	public void run()
    	{
    		// A false argument moves to the previous cell, and true moves to the next one.
    		if (!recalc)
    			movePrevCell();
    		else
    			moveNextCell();
    	}
    }

	class InlineTextWatcher implements TextWatcher
	{
		public void afterTextChanged(Editable s)
		{
			int length = 0;
			// Changes made while CellTextWatcher is loading the formula-bar text into this editor
			// are not copied back.
			if (!formulaEditing)
			{
				InlineCellText editor = null;
				try
				{
					editor = getInlineCellText();
					if (editor.isBusy())
						return;
				}
				catch (Throwable t)
				{
				}

				// InlineTextWatcher sets cellEditing2 while it writes into the formula bar, and
				// CellTextWatcher ignores changes while that flag is set. Together with
				// formulaEditing, this keeps the two watchers from feeding each other's changes
				// back and forth.
				synchronized (ExcelViewer.this)
				{
					try
					{
						if (editor.hasFocus())
						{
							getCellStyleButton().setVisibility(View.VISIBLE);
							getInsertButton().setVisibility(View.VISIBLE);
						}
						String editorText = editor.getText().toString();
						cellEditing2 = true;
						if (editorText != null)
							length = editorText.length();
						boolean percent = editor.isPercent(getTableView());
						// percent values are shown with the sign in the formula bar
						String barText = percent ? editorText + "%" : editorText;
						CellText ceText = getCellText();
						ceText.setCellText(barText);
						// The caret is placed from the length of editorText, not barText, so it
						// sits before any added percent sign. Example: "15" is shown as "15%" with
						// the caret at 2.
						ceText.setSelection(length, length);
						cellEditing2 = false;
						if (percent)
							editor.commitPercent();
					}
					catch (Throwable t)
					{
					}
				}
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}
	}

	class CellTextWatcher implements TextWatcher
	{
		public void afterTextChanged(Editable s)
        {
			if (!cellEditing2)
			{
				CellText modCText = null;
	            try
	            {
	            	modCText = getCellText();
	            	if (modCText.isBusy())
	                	return;
	            }
	            catch (Throwable t)
	            {
	            }
	            
	            synchronized (ExcelViewer.this)
	            {
	            	try
	            	{
		            	if (modCText.hasFocus())
		            	{
		            		getCellStyleButton().setVisibility(View.VISIBLE);
		            		getInsertButton().setVisibility(View.VISIBLE);
		            	}
		            	updateFormulaHint(s);
		            	boolean updateCtx = modCText.isPercent(getTableView());
		            	int editorWidth = getInlineCellText().getWidth();
		            	// formulaEditing is set only around loadCellIntoEditor, so
		            	// InlineTextWatcher skips the change this load makes to the inline editor.
		            	formulaEditing = true;
		            	loadCellIntoEditor(editorWidth, updateCtx); 
		            	formulaEditing = false;
		            	if (updateCtx)
		            		modCText.commitPercent();
	            	}
	            	catch (Throwable t)
	            	{
	                }
	            }
			}
        }

		public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
			if (!cellEditing2)
			{
				try
				{
					CellText ceText = getCellText();
					// Nothing is done while the formula bar is busy or a selection is in progress.
					// Otherwise the inline editor is brought up to date and the formula bar takes
					// focus before the text changes.
					if (ceText.isBusy() || ceText.isSelecting())
						return;
					updateInlineEditor();
					ceText.requestFocus();
				}
				catch (Throwable t)
				{
				}
			}

        }

		public void onTextChanged(CharSequence s, int start, int before, int count)
        {

        }
        
	}
	
	class ChoiceListener implements ChoiceDialog.Listener
	{
		public void cancel()
		{
		}

		public void onFirstChoice()
		{
			try
			{
				getTableView().applyFirstChoice();
			}
			catch (Throwable t)
			{
				showException(t);
			}
		}

		public void onSecondChoice()
		{
			try
			{
				getTableView().applySecondChoice();
			}
			catch (Throwable t)
			{
				showException(t);
			}
		}

		public void onThirdChoice()
		{
			try
			{
				getTableView().applyThirdChoice();
			}
			catch (Throwable t)
			{
				showException(t);
			}
		}
	}
	
	class ChartDeleteListener implements DeleteConfirmationDialog.Listener, ChartListDialog.Listener
	{
		private int _chartIdx;

		public void cancel()
		{
		}

		public void delete()
		{
			deleteChart(_chartIdx);
		}

		public void onChartPicked(int chartIdx)
		{
			int sheetIdx = getCurrentSheetIndex();
			String chartName = _workBook.FP(sheetIdx).fy(chartIdx);
			// unnamed charts are shown by their 1-based position
			String title = chartName == null || chartName.length() == 0 ? "Chart " + Integer.toString(chartIdx + 1) : chartName;
			// The picked index is kept for delete(), which the confirmation dialog calls without
			// arguments.
			_chartIdx = chartIdx;
			DeleteConfirmationDialog.create(ExcelViewer.this, this, title, AppResources.AppStrings.deleteConfirmationTitle,
					AppResources.AppStrings.deleteButton).show();
		}

		public void onDialogClosed()
		{
		}
	}
	
	class ChartSelectListener implements ChartListDialog.Listener
	{
		public void cancel()
		{
		}

		public void onChartPicked(int chartIdx)
		{
			showChart(chartIdx);
		}
	}
	
	class SheetDeleteListener implements DeleteConfirmationDialog.Listener, SheetNameListDialog.Listener
	{
		private int _sheetIdx;

		public void cancel()
		{
		}

		public void delete()
		{
			// The assert is evaluated only when assertions are enabled, so it does not guard the
			// deletion at run time.
			assert _workBook.bmj();
			try
			{
				DeleteSheetCommand command = new DeleteSheetCommand();
				command.init(ExcelViewer.this, _workBook, _sheetIdx);
				_workBook.c(command);
				// The sheet bar is updated right after the command is applied. The table redraw is
				// posted to the UI thread.
				updateSheetBar();
				runOnUiThread(new InvalidateTask());
			}
			catch (Throwable t)
			{
				ErrorDialogs.showError(ExcelViewer.this, t);
			}
		}

		public void onSheetPicked(int sheetIdx)
		{
			// The index is kept here because delete() is called later by the confirmation dialog
			// and has no argument.
			_sheetIdx = sheetIdx;
			DeleteConfirmationDialog.create(ExcelViewer.this, this, _workBook.fz(sheetIdx),
					AppResources.AppStrings.deleteConfirmationTitle, AppResources.AppStrings.deleteButton).show();
		}

		public void onDialogClosed()
		{
		}
	}
	
	class SheetSelectListener implements SheetNameListDialog.Listener
	{
		public void cancel()
		{
		}

		public void onSheetPicked(int sheetIdx)
		{
			// Picking a different sheet selects it, and the tabs are updated afterwards to match.
			if (getCurrentSheetIndex() != sheetIdx)
			{
				selectSheet(sheetIdx);
				updateSheetTabs(sheetIdx);
			}
			else
			{
				// the current sheet is selected again only while a chart is shown
				ChartView view = (ChartView) findViewById(AppResources.AppViewIds.chartView);
				if (view != null && view.isShown())
				{
					selectSheet(sheetIdx);
					updateSheetTabs(sheetIdx);
				}
			}
		}
	}

	class LoadingDialog extends Dialog implements Runnable
	{
		private String _text;
		
		public LoadingDialog(Context context, String text)
		{
			super(context, AppResources.AppThemes.popupMessage);
			_text = text;
		}

		private long hideAt; 

		private void scheduleAutoHide()
		{
			// the message is hidden 3 seconds after the last touch event 
			final int delay = 3000;
			// Each release moves the deadline. Every call posts another run, so several can be
			// queued at once, and hideAt decides which of them acts.
			hideAt = SystemClock.uptimeMillis() + delay;
			getMainLayout().postDelayed(this, delay);
		}
		
		public boolean dispatchTouchEvent(android.view.MotionEvent ev)
		{
			switch (ev.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				// A finger that is down sets hideAt to -1, so no pending run can dismiss the
				// dialog until the touch is released and a new deadline is set.
				hideAt = -1;
				break;
			case MotionEvent.ACTION_UP:
				scheduleAutoHide();
				break;
			}
			return super.dispatchTouchEvent(ev);
		};
		
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            setContentView(AppResources.AppLayouts.popupMessage);
            ((TextView) findViewById(AppResources.AppViewIds.popupText)).setText(_text);
            // The message can be cancelled by back or by a touch outside, as well as by the timed
            // hide.
            setCancelable(true);
            setCanceledOnTouchOutside(true);
            // Dim and blur are cleared, so the content behind the popup stays as it is. The popup
            // sits at the top right.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
            getWindow().setGravity(Gravity.TOP | Gravity.RIGHT);
        }
        
        protected void onStart()
        {
        	super.onStart();
        	// The first hide is scheduled when the dialog starts, before any touch.
        	scheduleAutoHide();
        }

		public void run()
		{
			// The dismissal is due only when hideAt is non-negative and already reached. An
			// earlier posted run that fires before a later deadline does nothing. Example: a touch
			// released at 1000 ms sets hideAt to 4000; another released at 2500 ms moves it to
			// 5500. The first run, at 4000, is too early, and the second, at 5500, dismisses.
			if (hideAt >= 0 && hideAt <= SystemClock.uptimeMillis())
			{
				dismiss();
			}
		}
	}
    
}
