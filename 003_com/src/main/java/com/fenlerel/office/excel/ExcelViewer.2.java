package com.fenlerel.office.excel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import com.fenlerel.android.ui.MSToolbar;
import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.android.ui.dialog.ThemedAlertDialog;
import com.fenlerel.customUi.ColorPicker;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.OOXML.crypt.OOXMLDecrypter;
import com.fenlerel.office.PasswordDialog;
import com.fenlerel.office.PercentProgressDialog;
import com.fenlerel.office.excel.commands.DeleteChartCommand;
import com.fenlerel.office.excel.commands.DeleteSheetCommand;
import com.fenlerel.office.excel.export.ExportTask;
import com.fenlerel.office.excel.export.csv.CsvExporter;
import com.fenlerel.office.excel.load.DocumentLoader;
import com.fenlerel.office.excel.pdfExport.PdfExportTask;
import com.fenlerel.office.excel.tableView.CellData;
import com.fenlerel.office.excel.tableView.ChartView;
import com.fenlerel.office.excel.tableView.Selection;
import com.fenlerel.office.excel.tableView.TableView;
import com.fenlerel.office.excel.ui.BorderFormatDialog;
import com.fenlerel.office.excel.ui.BorderLineDialog;
import com.fenlerel.office.excel.ui.CellText;
import com.fenlerel.office.excel.ui.CellTextDialog;
import com.fenlerel.office.excel.ui.ChartListDialog;
import com.fenlerel.office.excel.ui.ChartOptionsDialog2;
import com.fenlerel.office.excel.ui.ColumnPickerDialog;
import com.fenlerel.office.excel.ui.ExcelChartActionListener;
import com.fenlerel.office.excel.ui.FontFormatDialog;
import com.fenlerel.office.excel.ui.FormulaHintController;
import com.fenlerel.office.excel.ui.FunctionCategoryDialog;
import com.fenlerel.office.excel.ui.InlineCellText;
import com.fenlerel.office.excel.ui.ItemListDialog;
import com.fenlerel.office.excel.ui.NumberFormatDialog;
import com.fenlerel.office.excel.ui.RangeDialog;
import com.fenlerel.office.excel.ui.SelectionDialog;
import com.fenlerel.office.excel.ui.SheetNameListDialog;
import com.fenlerel.office.excel.ui.SheetTab;
import com.fenlerel.office.exceptions.ErrorDialogs;
import com.fenlerel.office.ui.ActionModeListener;
import com.fenlerel.office.ui.ActivityWithToolbar;
import com.fenlerel.office.ui.DocumentInfo;
import com.fenlerel.office.ui.TextInputDialog;
import com.fenlerel.tempFiles.TempFileFactory;
import com.fenlerel.tempFiles.TempFileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.poi.hssf.usermodel.an;

/**
 * Viewer and editor activity for a workbook. It implements the listener interfaces of its dialogs,
 * views and tasks, so they all call back into this instance.
 */
public class ExcelViewer extends ActivityWithToolbar
    implements DialogInterface.OnDismissListener, View.OnClickListener, View.OnFocusChangeListener,
               Animation.AnimationListener,
               MSToolbar.MenuListener, ColorPicker.CheckedColorListener, SearchDialog.Listener,
               GoToCellDialog.GoToCellListener, DocumentLoader.LoaderListener,
               ExportTask.ExportListener, TableView.StatusListener, TableView.TextCallback,
               TableView.ViewCallback,
               CellText.TextListener, CellText.ActionListener,
               InlineCellText.HeightListener, InlineCellText.SelectionListener,
               SelectionDialog.SelectionListener, ChartOptionsDialog2.Listener, CellTextDialog.Listener,
               RangeDialog.RangeListener, FunctionCategoryDialog.FunctionPickListener,
               ItemListDialog.ItemSelectionListener, ExcelChartActionListener,
               ColumnPickerDialog.ColumnPickListener, ActionModeListener,
               TextInputDialog.InputListener, TextInputDialog.InputValidator,
               org.apache.poi.hssf.usermodel.y.b
{
    protected SheetTab sheetTab = null;

    private FormulaHintController cellEditor = null;

    private boolean hasActivityResult = false;
    private int pendingRequestCode = 0;
    private int pendingResultCode = 0;
    private Intent activityResultIntent = null;
    
    an _workBook; 
    
    String currentSheetName = null;
    boolean isLoading;
    CellData currentTableView;
    private boolean awaitingUpdate = false;
    private boolean readOnly = false;

    Timer clearTimer = null;
    
    Object compatDialog = null;

    private InputMethodManager inputMethodManager;
    
    private TableView.TableViewState tableViewState;
    
    private int activeSheetIndex = -1;
    
    private String password = null;
    private OOXMLDecrypter decrypter = null;
    
    protected boolean formulaEditing = false;

    private int editRow = -1;
    private int editCol = -1;

    private PercentProgressDialog progressDialog2 = null;
    private PdfExportTask exportProgress = null;

    class ColumnSelectTask implements Runnable{
        private int index;
        public ColumnSelectTask(int index) {
            this.index = index;
        }
        @Override
        public void run()
        {
            setProgressValue(index);
        }
    }

    private class DelayedTask extends TimerTask
    {
        private int sheetIndex = 0;

        public DelayedTask(int sheetIndex)
        {
            this.sheetIndex = sheetIndex;
        }

        @Override
        public void run()
        {
            selectSheetLater(sheetIndex);
        }
    };

    protected class CellTextSetter implements Runnable
    {
        String _text = "";
        boolean selectAllText = false;

        /**
         * A null text is stored as "", so run never sees null.
         */
        public CellTextSetter(String txt, boolean _selectAll)
        {
            _text = txt;
            if(_text == null)
            {
                _text = "";
            }
            selectAllText = _selectAll;
        }

        @Override
        public void run()
        {
            try
            {
                InlineCellText textEditor = getInlineCellText();
                CellText textBox = getCellText();
                textBox.setTextQuietly(_text);
                updateFormulaHint(textBox.getText());
                if (selectAllText)
                    textBox.selectAll();
                else
                {
                    int len = 0;
                    if (_text != null) len = _text.length();
                    // With selectAll off, the caret goes to the end of the text.
                    textBox.setSelection(len, len);
                 }
                // Cleared after the text is set so the text just loaded is not counted as an edit.
                // Any exception in run is swallowed.
                textEditor.clearTextChanged();
            } catch (Throwable tt)
            {
            }
        }
    }

    protected class DecryptPasswordListener implements PasswordDialog.PasswordListener
    {
        private Uri uri;

        public DecryptPasswordListener(Uri uri)
        {
            this.uri = uri;
        }

        /**
         * Any failure while opening with the entered password is reported through onLoadError.
         */
        @Override
        public void onPasswordEntered(String enteredPassword)
        {
            try
            {
                openEncryptedDocument(uri, enteredPassword);
            } catch (Throwable e)
            {
                onLoadError(e);
            }
        }

        /**
         * Without a password the document cannot be opened, so the activity closes.
         */
        @Override
        public void onPasswordCancelled()
        {
            ExcelViewer.this.finish();
        }
    }

    class SheetChangeListener implements SheetNameListDialog.SheetNameListListener
    {
        @Override
        public void onSheetNameChosen(int idx)
        {
            // Choosing the sheet that is already active only reloads it when a chart is on screen,
            // which brings the table back. Otherwise the choice is ignored.
            if (getActiveSheetIndex() != idx)
            {
                selectSheet(idx);
                selectSheetTab(idx);
            }
            else
            {
                // See if we are showing a chart
                ChartView chartView = (ChartView) findViewById(AppResources.AppViewIds.chart_view);
                if (chartView != null && chartView.isShown())
                {
                    selectSheet(idx);
                    selectSheetTab(idx);
                }
            }
        }

        @Override
        public void cancel()
        {
        }
    }

    class ChartEditListener implements ChartListDialog.ChartListListener
    {
        @Override
        public void onChartChosen(int idx)
        {
            refreshCellChart(idx);
        }

        @Override
        public void cancel()
        {
        }
    }

    /**
     * Runs applyTableSelection on a separate thread, so the load does not block the UI thread.
     */
    private class ApplyThread extends Thread
    {
        private CellData cell = null;
        public ApplyThread(CellData cell)
        {
            this.cell = cell;
        }
        @Override
        public void run()
        {
            applyTableSelection(cell);
        }
    };

    private class SelectionRunnable implements Runnable
    {
        private CellData selection = null;
        private boolean hasError = false;

        public SelectionRunnable(CellData selection, boolean hasError)
        {
            this.selection = selection;
            this.hasError = hasError;
        }

        @Override
        public void run()
        {
            showCountToast(hasError, selection);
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
            // When shown, the progress bar is reset to 0.
            if (visible)
            {
                ExcelViewer.this.setProgressBarVisibility(true);
                ExcelViewer.this.updateProgress(0);
            }
            else
            {
                ExcelViewer.this.setProgressBarVisibility(false);
            }
        }
    }

    private class RefreshTimerTask extends TimerTask
    {
        public RefreshTimerTask()
        {
        }

        /**
         * Timer runs tasks on its own thread, so the refresh is posted to the UI thread. An
         * uncaught exception would end the Timer thread and its remaining tasks.
         */
        @Override
        public void run()
        {
            try
            {
                runOnUiThread(new RefreshTask());
            } catch (Throwable e)
            {
            }
        }
    }

    private void applySelectionAction(SelectionRequest p_selectionRequest)
    {
        switch (p_selectionRequest.getResult()) {
        case 0:
            // find
            int flags = p_selectionRequest.getFlags();
            // Flag bits map onto the search options. Bit 1 and bit 2 turn their options on, while
            // bit 4 turns the last option off. For example, flags 5 gives true, false, false.
            CellData searchData = new CellData(p_selectionRequest.getFindText(),
                                            p_selectionRequest.getReplaceText(),
                                            ((flags & 1) == 1),
                                            ((flags & 2) == 2),
                                            ((flags & 4) == 0));

            Selection selection = getTableView().getSelection();
            TableView.Flags cellTypes = getTableView().getSelectionCellTypes();

            // The whole selection range is copied only for a multi-cell selection with colsChanged
            // set. Otherwise the search starts from the top-left cell alone.
            if (!selection.isSingleCell() && cellTypes.colsChanged) {
                searchData.mergeStartRow = selection.top;
                searchData.mergeStartCol = selection.bottom;
                searchData.mergeEndRow = selection.left;
                searchData.mergeEndCol = selection.right;
                searchData._row = selection.top;
                searchData._col = selection.left;
            } else {
                searchData._row = selection.top;
                searchData._col = selection.left;
            }
            // These fields are set before setupVersionCompat and findNext run, which then work on
            // this search data.
            currentTableView = searchData;
            isLoading = true;

            setupVersionCompat();

            awaitingUpdate = false;
            findNext();
            break;

        case 1:
            // replace
            int flags2 = p_selectionRequest.getFlags();
            CellData replaceData = new CellData(p_selectionRequest.getFindText(),
                                             p_selectionRequest.getReplaceText(),
                                             ((flags2 & 1) == 1),
                                             ((flags2 & 2) == 2),
                                             ((flags2 & 4) == 0));
            startCellThread(replaceData);
            break;
        default:
            break;
        }

    }

    /**
     * Only records the result; nothing is acted on here.
     */
    private void setActivityResult(int requestCode, int resultCode, Intent data)
    {
        hasActivityResult = true;
        pendingRequestCode = requestCode;
        pendingResultCode = resultCode;
        activityResultIntent = data;
    }
    
    /**
     * dlgType 0 to 3 selects number, border, font, or border-line formatting. Any other value
     * asserts, which only fires with assertions enabled, and then shows nothing.
     */
    private void showDialogOfType(short dlgType)
    {
    	AlertDialog dialog = null;
        an workBook = _workBook;
        TableView tableView = getTableView();

        Selection selection = tableView.getSelection();
        boolean multipleRow = false;
        boolean multipleCol = false;
        // The row and column spans are used only by the border-line dialog.
        if (selection.top != selection.bottom) {
          multipleRow = true;
        }
        if (selection.left != selection.right) {
          multipleCol = true;
        }
    	    	
        // A single style is filled from the selection in each case before the dialog receives it.
        org.apache.poi.hssf.usermodel.g mStyle = workBook.bmn();
        switch (dlgType)
        {
            case 2:
            {
                org.apache.poi.hssf.usermodel.c mMatch = new org.apache.poi.hssf.usermodel.c();
                mStyle.d(tableView.getSelectedRange(mMatch));
                dialog = new  FontFormatDialog(this, this, mStyle, workBook, mMatch);
                break;
            }

            case 0:
                mStyle.d(tableView.getSelectedStyle());
                dialog = new NumberFormatDialog(this, this, mStyle, workBook);
                break;

            case 1:
            {
                mStyle.d(tableView.getSelectedStyle());
                TableView.Flags flags = tableView.getSelectionCellTypes();
                dialog = new BorderFormatDialog(this, this, mStyle, flags.first, flags.colsChanged);
                break;
            }

            case 3:
            {
            	mStyle.d(tableView.getSelectedStyle());
                org.apache.poi.hssf.usermodel.a_2 mFormat =
                    new org.apache.poi.hssf.usermodel.a_2(mStyle, multipleRow, multipleCol);
                dialog = new BorderLineDialog(this, this, mFormat, workBook);
                break;
            }

            default:
                assert false;
                dialog = null;
                break;
        }
        
        if (dialog != null) dialog.show();
    }

    /**
     * Runs on ApplyThread, off the UI thread. The count toast is posted back through
     * runOnUiThread, and hasError tells it whether load failed.
     */
    private void applyTableSelection(CellData tableSelection)
    {
        Selection selection = getTableView().getSelection();
        TableView.Flags cellTypes = getTableView().getSelectionCellTypes();

        if (!selection.isSingleCell() && cellTypes.colsChanged) {
            tableSelection.mergeStartRow = selection.top;
            tableSelection.mergeStartCol = selection.bottom;
            tableSelection.mergeEndRow = selection.left;
            tableSelection.mergeEndCol = selection.right;
            tableSelection._row = selection.top;
            tableSelection._col = selection.left;
        }

        boolean hasError = false;
        try
        {
            getTableView().load(this, tableSelection);
        } catch (Throwable e)
        {
            hasError = true;
            ErrorDialogs.showError(this, e);
        }
        runOnUiThread(new SelectionRunnable(tableSelection, hasError));
    }

    /**
     * Returns true whenever export returns normally. Exceptions from the exporter reach the
     * caller.
     */
    private boolean exportFile(File tempFile, String encoding)
    {
        CsvExporter exportProvider = 
            new CsvExporter(this, getTableView().getSheet(), documentInfo._dataFilePath, 
                            0, this, encoding);
        exportProvider.export(tempFile);
        
        return true;
    }
    
    private void copyFile(File source, String target)
    {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(source);
            fos = new FileOutputStream(target);
            
            int n = 4096;
            byte[] buffer = new byte[n];
            // A non-empty buffer makes read return at least 1 byte or -1 at end of stream, so the
            // loop copies the whole file.
            int read = fis.read(buffer);
            while (read > 0)
            {
                fos.write(buffer, 0, read);
                read = fis.read(buffer);
            }
            
            // The saved toast is shown only after every byte has been written. Any failure shows
            // an error instead.
            showToastLater(AppResources.AppStrings.file_saved);
            
        } catch (Throwable t)
        {
            ErrorDialogs.showError(this, t);
        } finally
        {
            // Each stream is closed in its own try, so a failure closing the input still lets the
            // output close.
            try {
                if (fis != null) fis.close();
            } catch (Throwable e)
            {
            }
            try {
                if (fos != null) fos.close();
            } catch (Throwable e)
            {
            }
        }
    }

    private void applyFilterState(boolean filterState, boolean hasCols)
    {
        try
        {
            // Turning the filter on first checks canScroll. If that fails, a toast is shown and
            // the layout is left unchanged. Turning it off always reloads.
            if (filterState)
            {
                TableView tableView = getTableView();
                boolean canScroll = tableView.canScroll(hasCols);
                if (!canScroll)
                {
                    Toast toast = Toast.makeText(this, AppResources.AppStrings.action_not_possible, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 30);
                    toast.show();
                }
                else
                {
                    getTableView().reloadLayout(true, hasCols);
                }
            }
            else
            {
                getTableView().reloadLayout(false, hasCols);
            }
        } catch (Throwable e)
        {
            ErrorDialogs.showError(this, e);
        }
    }
    
    /**
     * Cancels any pending switch first so only the most recent index is applied, 100 ms later.
     * DelayedTask runs on the Timer's thread, not the UI thread.
     */
    private void scheduleSheetSwitch(int idx)
    {
        cancelClearTimer();
        
        clearTimer = new Timer();
        clearTimer.schedule(new DelayedTask(idx), 100L);
        
    }
    
    private void deleteChartOrSheet(int idx)
    {
        int sheetIdx = getActiveSheetIndex();
        org.apache.poi.hssf.usermodel.aj sheet = _workBook.FP(sheetIdx);
 
        org.apache.poi.hssf.usermodel.h chart = sheet.Bu(idx);
        // Nothing is deleted when Bu(idx) yields no chart.
        if (chart != null)
        {
            // When the sheet passes Bq() and blO() returns 1, the whole sheet is removed through
            // DeleteSheetCommand instead of just the chart.
            if (sheet.Bq() && 
                            sheet.blO() == 1)
            {
                try
                {
                    DeleteSheetCommand command = new DeleteSheetCommand();
                    command.deleteSheet(this, _workBook, sheetIdx);
                    // The command is handed to the workbook only after it has run. A failed delete
                    // shows an error and registers nothing.
                    _workBook.c(command);
                    refreshMenuAsync();
                } catch (Throwable e)
                {
                    ErrorDialogs.showError(this, e);
                }
            }
            else
            {
                try
                {
                    DeleteChartCommand command = new DeleteChartCommand();
                    command.execute(this, _workBook, sheetIdx, chart);
                    _workBook.c(command);
                    refreshMenuAsync();
                    ChartView chartView = (ChartView) findViewById(AppResources.AppViewIds.chart_view);
                    // When the deleted chart was on screen, the view returns to the same sheet's
                    // table and edit mode.
                    if (chartView != null && chartView.isShown())
                    {
                        getTableView().showSheet(sheetIdx, _workBook);
                        enterEditMode();
                    }
                } catch (Throwable e)
                {
                    ErrorDialogs.showError(this, e);
                }
            }
            
        }
    }
    
    /**
     * Cuts the formula at its first '[' and closes it with ")", also dropping a comma right before
     * the bracket. For example, "SUM(A1,[number2])" becomes "SUM(A1)". A '[' at index 0, or no '['
     * at all, leaves the text unchanged. A null formula throws inside the try and is returned as
     * null.
     */
    private String trimFormulaRange(String formula)
    {
        try
        {
            int bracketIdx = formula.indexOf('[');
            if (bracketIdx > 0)
            {
                char c = formula.charAt(bracketIdx - 1);
                int idx = bracketIdx;
                if (c == ',')
                    idx = bracketIdx - 1;
                formula = formula.substring(0, idx) + ")";
            }
        } catch (Throwable t)
        {
        }
        
        return formula;
    }
    
    private void showProgressDialog(String message)
    {
        try
        {
            final PercentProgressDialog progressDlg = new PercentProgressDialog(this, message);
            // Cancelling the dialog also cancels a running PDF export and clears both fields, so
            // neither is reused afterwards.
            DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (exportProgress != null)
                    {
                        exportProgress.cancel();
                        exportProgress = null;
                    }
                    progressDialog2 = null;
                }
            };
            progressDlg.setOnCancelListener(listener);
            progressDialog2 = progressDlg;
            progressDialog2.show();
        } 
        catch (Throwable e)
        {
            // If the dialog cannot be created or shown, no progress dialog is recorded.
            progressDialog2 = null;
        }
    }
    
    /**
     * Returns false, leaving every field unchanged, when the bundle has no document info.
     * Otherwise the saved fields are restored and the file is reopened.
     */
    private boolean restoreState(Bundle savedInstanceState)
    {
        DocumentInfo docInfo = (DocumentInfo) savedInstanceState.getSerializable("doc_info");
        if (docInfo == null)
            return false;
        
        documentInfo = docInfo;
        // isLoading is the value saved under the "lastSearchFor" key.
        isLoading = savedInstanceState.getBoolean("lastSearchFor");
        boolean chartActive = savedInstanceState.getBoolean("chartActive");
        activeSheetIndex = savedInstanceState.getInt("activeSheetIdx");
        password = savedInstanceState.getString("87yn4vgt");
        decrypter = (OOXMLDecrypter) savedInstanceState.getSerializable("trev8g7n");
        
        // The table view state is restored only when no chart was showing. The instanceof check
        // also leaves it null when the key is absent.
        if (!chartActive)
        {
            Serializable state = savedInstanceState.getSerializable("view state");
            tableViewState = null;
            if (state instanceof TableView.TableViewState)
                tableViewState = (TableView.TableViewState) state;
        }
        onFileSelected(documentInfo._dataFilePath);
        return true;
    }
    
    /**
     * Needs inputMethodManager to be assigned first; a null manager throws here.
     */
    private void hideKeyboard()
    {
        inputMethodManager.hideSoftInputFromWindow(getCellText().getWindowToken(), 0);
    }
    
    private void showKeyboard()
    {
        inputMethodManager.showSoftInput(getCellText(), 0);
    }
    
    private void insertRow()
    {
        try
        {
            getTableView().insertRow();
        } catch (Throwable e)
        {
            ErrorDialogs.showError(this, e);
        }
    }
    
    /**
     * Created on first use from the temp path passed in the launching intent, then reused.
     */
    private TempFileManager getTempFiles()
    {
        if (tempFiles == null)
        {
            tempFiles = TempFileFactory.create(getIntent().getStringExtra("com.fenlerel.office.TEMP_PATH"));
        }
        return tempFiles;
    }
    
    private ImageButton getCellStyleButton()
    {
        return (ImageButton) findViewById(AppResources.AppViewIds.cell_style_button);
    }
    
    private ImageButton getInsertButton()
    {
        return (ImageButton) findViewById(AppResources.AppViewIds.insert_button);
    }
    
    private ImageButton getDeleteButton()
    {
        return (ImageButton) findViewById(AppResources.AppViewIds.delete_button);
    }
    
    private ImageButton getFontButton()
    {
        return (ImageButton) findViewById(AppResources.AppViewIds.font_button);
    }
    
    private ImageButton getBorderButton()
    {
        return (ImageButton) findViewById(AppResources.AppViewIds.border_button);
    }
    
    private TextView getTitleView()
    {
        return (TextView) findViewById(AppResources.AppViewIds.title_view);
    }
    
    private void showInfoDialog()
    {
        String str = getTableView().getSelectedText(false);
        
        AlertDialog.Builder dialogBuilder = ThemedAlertDialog.createBuilder(this);
        dialogBuilder.setMessage(str);
        AlertDialog mSelText = dialogBuilder.create();
        mSelText.setCanceledOnTouchOutside(true);
        mSelText.setOwnerActivity(this);
        mSelText.show();
    }
    
    private void setupVersionCompat()
    {
        VersionCompatibilityUtils utils = VersionCompatibilityUtils.getInstance();
        if (utils.supportsSearchBar(this))
        {
            boolean showCustomTitle = VersionCompatibilityUtils.isLargeScreen(this);
            if (!showCustomTitle)
                compatDialog = VersionCompatibilityUtils.getInstance().createSearchBar(this, this);
            else
                compatDialog = VersionCompatibilityUtils.getInstance().createTabletSearchBar(this, this);
        }
    }
    
    private void runTableEdit()
    {
        try
        {
            getTableView().clearColumn();
        } catch (Throwable e)
        {
            ErrorDialogs.showError(this, e);
        }
    }
    
    private void showSortDialog()
    {
        try
        {
            new FunctionCategoryDialog(this, this).show();
        } catch (Throwable e)
        {
            ErrorDialogs.showError(this, e);
        }
    }
    
    private void runTableCopy()
    {
        try
        {
            getTableView().copySelection();
        } catch (Throwable e)
        {
            ErrorDialogs.showError(this, e);
        }
    }
    
    private void runTablePaste()
    {
        try
        {
            getTableView().pasteSelection();
        } catch (Throwable e)
        {
            ErrorDialogs.showError(this, e);
        }
    }
    
    /**
     * Offers "Sheet " plus one more than bmh(), for example "Sheet 4" when bmh() returns 3.
     */
    private void showRenameSheetDialog()
    {
        String initialName = "Sheet " + (_workBook.bmh() + 1);
        
        // Passes 1 where showRenameDialog passes 0, so both dialogs report to this activity under
        // different ids.
        TextInputDialog inputDlg = new TextInputDialog(
                        this, 1, this, this, AppResources.AppStrings.insert_sheet_title, 
                        AppResources.AppStrings.sheet_name_label, initialName);
        inputDlg.show();
    }
    
    private void showRenameDialog()
    {
        TextInputDialog inputDlg = new TextInputDialog(
                        this, 0, this, this, AppResources.AppStrings.rename_sheet_title, 
                        AppResources.AppStrings.sheet_name_label, currentSheetName);
        inputDlg.show();
    }
    
    private void showSheetListDialog()
    {
        // When bmj() is false, a toast is shown instead of the list.
        if (_workBook.bmj())
        {
            SheetNameListDialog.SheetNameListListener listener = new SheetDeleteListener();
            SheetNameListDialog dlg = new SheetNameListDialog(this, _workBook, listener);
            dlg.show();
        }
        else
        {
            Toast toast = 
                Toast.makeText(this, AppResources.AppStrings.sheet_list_unavailable, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 30);
            toast.show();
        }
    }
    
    private void showSheetPickerDialog()
    {
        org.apache.poi.hssf.usermodel.aj sheet = getActiveSheet();
        if (sheet != null)
        {
            ChartListDialog.ChartListListener listener = new ChartEditListener();
            ChartListDialog dlg = new ChartListDialog(this, sheet, listener);
            dlg.show();
        }
    }

    private void showChartDialog()
    {
        ChartView chartView = 
            (ChartView) findViewById(AppResources.AppViewIds.chart_view);

        if (chartView != null && chartView.isShown())
        {
            // The dialog gets a new h filled by u() from the displayed chart, not the displayed
            // chart object itself.
            org.apache.poi.hssf.usermodel.h chart = new org.apache.poi.hssf.usermodel.h();
            chart.u(chartView.getChart());
            new ChartOptionsDialog2(this, this, chart, _workBook).show();
        }
    }

    /**
     * A chart on screen is deleted directly. Otherwise the user picks one from the current sheet's
     * chart list.
     */
    private void deleteSelectedChart()
    {
        ChartView chartView = 
            (ChartView) findViewById(AppResources.AppViewIds.chart_view);
        if (chartView != null && chartView.isShown())
        {
            int sheetIdx = getActiveSheetIndex();
            org.apache.poi.hssf.usermodel.aj sheet = _workBook.FP(sheetIdx);
            // As in deleteChartOrSheet, a sheet passing Bq() with blO() returning 1 is removed as
            // a whole sheet.
            if (sheet.Bq() && 
                            sheet.blO() == 1)
            {
                try
                {
                    DeleteSheetCommand command = new DeleteSheetCommand();
                    command.deleteSheet(this, _workBook, sheetIdx);
                    _workBook.c(command);
                    refreshMenuAsync();
                } catch (Throwable e)
                {
                    ErrorDialogs.showError(this, e);
                }
            }
            else
            {
                org.apache.poi.hssf.usermodel.h chart = chartView.getChart();
                try
                {
                    DeleteChartCommand command = new DeleteChartCommand();
                    command.execute(this, _workBook, sheetIdx, chart);
                    _workBook.c(command);
                    refreshMenuAsync();
                    getTableView().showSheet(sheetIdx, _workBook);
                    enterEditMode();
                } catch (Throwable e)
                {
                    ErrorDialogs.showError(this, e);
                }
            }
        }
        else
        {
            org.apache.poi.hssf.usermodel.aj sheet = getTableView().getCurrentSheet();
            if (sheet != null)
            {
                ChartListDialog dlg = new ChartListDialog(this, sheet, 
                                new ChartDeleteListener());
                dlg.show();
            }
        }
    }

    private void applyWrapText()
    {
        org.apache.poi.hssf.usermodel.g current = _workBook.dM(org.apache.poi.hssf.a.p.aTd());
        try
        {
            current.ht(true);
            getTableView().applyFormatting(current, null);
        } catch (Throwable e)
        {
            ErrorDialogs.showError(this, e);
        }
    }

    private void refreshSheetTabs()
    {
        // With no workbook loaded, the tabs are left as they are.
        if (_workBook != null)
        {
            int sheetCount = _workBook.bmh();
            // The scroll position is saved before the tabs are rebuilt and restored afterwards, so
            // the tab strip keeps its place. The active sheet's tab is selected again.
            int scrollX = sheetTab._scrollX;
            
            sheetTab.removeAll();
            for (int i = 0; i < sheetCount; i++)
            {
                String sheetName = _workBook.fz(i);
                sheetTab.addTab(i, sheetName);
            }
            selectSheetTab(getActiveSheetIndex());
            sheetTab.scrollTo(scrollX, 0);
        }
    }
    
    private InlineCellText getInlineCellText()
    {
        return (InlineCellText) findViewById(AppResources.AppViewIds.inline_cell_text);
    }

    private void updateInlineEditor()
    {
        readOnly = true;
        try {
          // While the formula hint editor is showing, the inline editor is left untouched.
          if (cellEditor != null && cellEditor.isShown()) {
            return;
          }

            InlineCellText textEditor = getInlineCellText();
            TableView view = getTableView();
            
            // Reset the text constraints
            textEditor.resetLineCount();
            textEditor.clearTextChanged();
            
            int x = view.getSelectionScreenX();
            int y = view.getSelectionScreenY();
            int h = view.getSelectionHeight();
            int w = view.getSelectionWidth();
            
            int offX = x + w;
            int offY = y + h;
            // Nothing is placed when the selection has a negative size or lies entirely left of or
            // above the screen origin. For example, x = -50 with w = 40 gives offX = -10, so the
            // editor stays hidden.
            if (w < 0 || h < 0 || offX < 0 || offY < 0) return;
            
            // formulaEditing is true only while the cell is loaded into the editor and is cleared
            // right after. If loadCellIntoEditor throws, the catch below leaves it true.
            formulaEditing = true;
            loadCellIntoEditor(w, false);
            formulaEditing = false;
            
            layoutInlineText(x, y, h, w);
            
            view.setAutoScroll(false);
            textEditor.setVisibility(View.VISIBLE);
            textEditor.setClickable(true);
            textEditor.setCursorVisible(true);
            editRow = view.getSelectedColumn();
            editCol = view.getSelectionTop();
            
            // Grow notifications are turned off when the selected cell is shorter than the
            // editor's current height, and on otherwise.
            if (h < textEditor.getHeight())
                textEditor.setNotifyOnGrow(false);
            else
                textEditor.setNotifyOnGrow(true);
        } catch (Throwable e)
        {
        }
    }
}
