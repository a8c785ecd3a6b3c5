package com.fenlerel.office.excel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.fenlerel.android.ui.MSToolbar;
import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.android.ui.menu.MenuUtils;
import com.fenlerel.customUi.CheckedColorPickerDialog;
import com.fenlerel.office.AppResources.AppStrings;
import com.fenlerel.office.AppResources.AppViewIds;
import com.fenlerel.office.HelpLinks;
import com.fenlerel.office.RegistrationHelper;
import com.fenlerel.office.OOXML.crypt.OOXMLDecrypter;
import com.fenlerel.office.PasswordDialog;
import com.fenlerel.office.excel.clipboard.ClipWorkbook;
import com.fenlerel.office.excel.export.ExportDialog;
import com.fenlerel.office.excel.importer.CsvImportTask;
import com.fenlerel.office.excel.loader.WorkbookLoader;
import com.fenlerel.office.excel.sorting.SortUtils;
import com.fenlerel.office.excel.tableView.CellData;
import com.fenlerel.office.excel.tableView.ChartView;
import com.fenlerel.office.excel.tableView.Selection;
import com.fenlerel.office.excel.tableView.TableView;
import com.fenlerel.office.excel.ui.CellText;
import com.fenlerel.office.excel.ui.CellTextDialog;
import com.fenlerel.office.excel.ui.ChartDialog;
import com.fenlerel.office.excel.ui.ChartListDialog;
import com.fenlerel.office.excel.ui.ColumnPickerDialog;
import com.fenlerel.office.excel.ui.ExcelChartActionListener;
import com.fenlerel.office.excel.ui.FunctionPickerDialog;
import com.fenlerel.office.excel.ui.InlineCellText;
import com.fenlerel.office.excel.ui.ItemListDialog;
import com.fenlerel.office.excel.ui.NumberKeys;
import com.fenlerel.office.excel.ui.RangeDialog;
import com.fenlerel.office.excel.ui.RangeSelectionDialog;
import com.fenlerel.office.excel.ui.SheetNameListDialog;
import com.fenlerel.office.exceptions.ErrorDialogs;
import com.fenlerel.office.ui.ActionModeListener;
import com.fenlerel.office.ui.ActivityWithToolbar;
import com.fenlerel.office.ui.InputDialog;
import com.fenlerel.office.util.DebugFlags;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.util.TimerTask;

import org.apache.poi.hssf.usermodel.an;

public class ExcelViewer extends ActivityWithToolbar implements
    DialogInterface.OnDismissListener, View.OnClickListener, View.OnFocusChangeListener, Animation.AnimationListener,
    MSToolbar.MenuListener,
    CheckedColorPickerDialog.CheckedColorListener,
    TextImportDialog.Listener, GoToCellDialog.GoToCellListener,
    WorkbookLoader.LoaderListener, ExportDialog.ExportListener, TableView.StatusListener, TableView.TextCallback,
    TableView.ViewCallback,
    CellText.TextListener, CellText.SelectAllListener, InlineCellText.HeightListener, InlineCellText.SelectionListener,
    RangeSelectionDialog.SelectionListener2, ChartDialog.ChartChangeListener, CellTextDialog.TextSaveListener,
    RangeDialog.RangeListener,
    FunctionPickerDialog.FunctionPickListener, ItemListDialog.ItemSelectionListener, ExcelChartActionListener,
    ColumnPickerDialog.ColumnPickListener, ActionModeListener,
    InputDialog.InputListener, InputDialog.InputValidator, org.apache.poi.hssf.usermodel.y.b
{
    /**
     * Empty on purpose: the visibility call that uses it has no effect.
     */
    private static final int[] emptyItemIds = new int[]{};
    private static final int[] editMenuIds = new int[] {
        AppViewIds.menuCellEditAccept,
        AppViewIds.menuCellEditDiscard,
        AppViewIds.menuCellEditFunction,
    };

    private static final int[] borderMenuIds = new int[] {
        AppViewIds.menuChartClose,
        AppViewIds.menuChartFormat
    };

    private static final int[] alignMenuIds = new int[] {
        AppViewIds.toolbarSave,
        AppViewIds.toolbarUndo,
        AppViewIds.toolbarRedo,
    };

    protected class LayoutRefreshTask implements Runnable {
        boolean fullRefresh = true;

        public LayoutRefreshTask(boolean fullRefresh) {
            this.fullRefresh = fullRefresh;
        }

        /**
         * Chrome visibility changes before the table view is laid out again, so the table is
         * measured against the new chrome. Any failure is swallowed because this runs as a posted
         * task.
         */
        public void run() {
            try {
                cancelDismissTimer();
                if (fullRefresh) {
                    showChrome();
                } else {
                    hideChrome();
                }
                getTableView().requestLayout();
                getTableView().invalidate();
            } catch (Throwable e) {
            }
        }
    }

    protected class CellTextSetter implements Runnable {
        String _text = "";
        boolean selectAllText = false;

        /**
         * A null text becomes "", so run() always has a string to measure; the caret goes to its
         * end unless all text is selected.
         */
        public CellTextSetter(String text, boolean selectAllText) {
            this._text = text;
            if (this._text == null) {
                this._text = "";
            }
            this.selectAllText = selectAllText;
        }

        public void run() {
            try {
                InlineCellText ict = getInlineCellText();
                CellText ct = getCellText();
                ct.setCellText(_text);
                updateFormulaHint(ct.getText());
                if (selectAllText) {
                    ct.selectAll();
                } else {
                    int len = 0;
                    if (_text != null) {
                        len = _text.length();
                    }
                    ct.setSelection(len, len);
                }

                ict.clearTextChanged();
            } catch (Throwable e) {
            }
        }
    }

    protected class PasswordCallback implements PasswordDialog.PasswordListener {
        private Uri fileUri;
        public PasswordCallback(Uri fileUri) {
            this.fileUri = fileUri;
        }

        public void onPasswordEntered(String password) {
            try {
                openWithEncoding(fileUri, password);
            } catch (Throwable th) {
                onError(th);
            }
        }

        /**
         * Cancelling the password leaves nothing to display, so the activity closes.
         */
        public void onPasswordCancelled() {
            finish();
        }
    }

    class ChartEditListener implements ChartListDialog.ChartListListener {
        public void cancel() {
        }

        public void onChartChosen(int option) {
            refreshCellChart(option);
        }
    }

    class SheetChangeListener implements SheetNameListDialog.SheetNameListListener {
        public void cancel() {
        }

        /**
         * Choosing the sheet that is already active does nothing, except while the chart view is
         * shown; then the same sheet is selected again.
         */
        public void onSheetNameChosen(int option) {
            if (getActiveSheetIndex() != option) {
                selectSheet(option);
                selectSheetTab(option);
            } else {
                ChartView cv = (ChartView)findViewById(AppViewIds.chartView);
                if (cv != null && cv.isShown()) {
                    selectSheet(option);
                    selectSheetTab(option);
                }
            }
        }
    }

    class ProgressValueTask implements Runnable {
        private int value;

        public ProgressValueTask(int value) {
            this.value = value;
        }

        public void run() {
            setProgressValue(value);
        }
    }

    class ToastTask implements Runnable {
        private int messageId;

        public ToastTask(int messageId) {
            this.messageId = messageId;
        }

        public void run() {
            showToast(messageId);
        }
    }

    an _workBook;

    boolean isLoading;
    WorkbookLoader loader;

    RandomAccessFile dataFile;

    private TableView.TableViewState tableViewState;

    boolean fullScreen = false;

    String fileTitle = null;

    Uri documentUri = null;

    private boolean reportErrors = true;
    private Menu optionsMenu = null;
    private boolean hasActivityResult = false;
    private int pendingRequestCode = 0;
    private int pendingResultCode = 0;
    private Intent activityResultIntent = null;

    /**
     * -1 means no sheet has been recorded; onError() resets the index to this value.
     */
    private int activeSheetIndex = -1;

    private String password = null;
    private OOXMLDecrypter decrypter = null;

    private boolean cameraAvailable = false;
    private String activeImageFileName = null;

    /**
     * Clears all load state: loader, saved view state, sheet index and the open data file. The
     * pending activity result is dropped too, so it is never replayed against a failed document.
     */
    @Override
    public synchronized void onError(Throwable e) {
        hideProgress2();
        e.printStackTrace();

        loader = null;
        tableViewState = null;
        activeSheetIndex = -1;

        try {
            // A failed close() is ignored, and in that case dataFile keeps its reference.
            if (dataFile != null) {
                dataFile.close();
                dataFile = null;
            }
        } catch (IOException e1) {
        }

        System.gc();

        hasActivityResult = false;
        pendingRequestCode = 0;
        pendingResultCode = 0;
        activityResultIntent = null;

        // When reportErrors is false the error is only printed. Any failure while starting the
        // error activity is swallowed so onError itself never throws.
        if (reportErrors) {
            try {
                ErrorDialogs.startErrorActivity(this, e, getDocumentName(), getDocumentPath());
            } catch (Throwable th) {
            }
        }
    }

    public synchronized void reportError(Throwable e) {
        hideProgress2();
        e.printStackTrace();

        System.gc();

        try {
            ErrorDialogs.showError(this, e);
        } catch (Throwable th) {
        }
    }

    public void refreshPanel() {
        getToolbar().update();
    }

    public void saveDocument() {
        // Selection contents are cleared only after writeWorkbook() reports success, so a failed
        // copy never loses cell data.
        if (writeWorkbook()) {
            try {
                getTableView().clearSelectionContents();
            } catch (Throwable e) {
                ErrorDialogs.showError(this, e);
            }
        }
    }

    public void loadWorkbook() {
        try {
            // Plain clipboard text is pasted as text; any other clipboard content goes through the
            // data import path.
            ClipWorkbook cliboard = new ClipWorkbook(this);
            cliboard.open();
            if (cliboard.hasText()) {
                if (cliboard.isTextOnly()) {
                    getTableView().pasteText(this, cliboard.getClipText());
                } else {
                    getTableView().importData(cliboard);
                }
            }
        } catch (Throwable e) {
            ErrorDialogs.showError(this, e);
        }
    }

    @Override
    protected void handleError(Throwable e) {
        super.handleError(e);
        ErrorDialogs.showError(this, e);
    }

    public void requestLayout() {
        // Each branch sets one flag and clears the opposite one, so FLAG_FULLSCREEN and
        // FLAG_FORCE_NOT_FULLSCREEN are never set together.
        if (fullScreen) {
            getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        getMainLayout().requestLayout();
    }

    public void showError2(Throwable error) {
        handleError(error);
    }

    @Override
    public void setTitle(CharSequence title) {
        setActionBarTitle(title);
    }

    protected synchronized void sort() {
        TableView tableView = getTableView();
        if (tableView != null) {
            org.apache.poi.hssf.usermodel.aj sheet = tableView.getCurrentSheet();
            if (sheet != null) {
                Selection selection = tableView.getSelection();
                if (selection != null) {
                    // The right edge is clamped to the value sheet.blX() returns, and then raised
                    // to the left edge if the clamp pushed it below, so the range is never
                    // inverted. For example, left 2, right 10 and blX() 5 give right 5, while
                    // blX() 1 gives right 1, which is then raised to 2. Both writes change the
                    // Selection object returned by the table view.
                    if (selection.right > sheet.blX()) {
                        selection.right = sheet.blX();
                    }
                    if (selection.right < selection.left) {
                        selection.right = selection.left;
                    }
                    // The range is built as top, bottom, left, right, which differs from the field
                    // order used elsewhere, so keep the arguments in this order.
                    org.apache.poi.hssf.b.b range = new org.apache.poi.hssf.b.b(selection.top, selection.bottom,
                            selection.left, selection.right);
                    if (SortUtils.isSortBlocked(sheet, range)) {
                        Toast toast = Toast.makeText(this, AppStrings.sortNotPossible, Toast.LENGTH_LONG);
                        toast.setGravity(49, 0, 30);
                        toast.show();
                    } else {
                        new ColumnPickerDialog(this, this, range).show();
                    }
                }
            }
        }
    }

    @Override
    public void onException(Throwable e) {
        handleError(e);
    }

    class ProgressRunnable implements Runnable {
        private boolean visible = false;

        public ProgressRunnable(boolean visible) {
            this.visible = visible;
        }

        public void run() {
            if (visible) {
                // The progress value is reset to 0 each time the bar is shown.
                setProgressBarVisibility(true);
                updateProgress(0);
            } else {
                setProgressBarVisibility(false);
            }
        }
    }

    private class CellDataThread extends Thread {
        private CellData cellData = null;

        public CellDataThread(CellData cellData) {
            this.cellData = cellData;
        }

        public void run() {
            handleCellData(cellData);
        }
    }

    private class DelayedTask extends TimerTask {
        private int value = 0;

        public DelayedTask(int value) {
            this.value = value;
        }

        public void run() {
            onDelayedTask(value);
        }
    }

    private class DialogCancelListener implements DialogInterface.OnCancelListener {
        public void onCancel(DialogInterface dialog) {
            onDialogCancelled();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuUtils.setVisibleForIds(menu, formatMenuIds, false);

        // While either text editor has focus, only the cell-edit items are shown and the rest of
        // the menu is left as it was.
        if ((getCellText() != null && getCellText().hasFocus()) ||
            (getInlineCellText() != null && getInlineCellText().hasFocus())) {
            MenuUtils.setVisibleForIds(menu, editMenuIds2, false);
            MenuUtils.setVisibleForIds(menu, editMenuIds, true);
        } else {
            ChartView cv = (ChartView)findViewById(AppViewIds.chartView);
            boolean isChartVisible = cv != null && cv.isShown();
            if (isChartVisible) {
                MenuUtils.setVisibleForIds(menu, borderMenuIds, true);
            } else {
                MenuUtils.setVisibleForIds(menu, alignMenuIds, true);
            }
            MenuUtils.setVisibleForIds(menu, editMenuIds2, true);
            MenuUtils.setVisibleForIds(menu, editMenuIds, false);

            // These findItem() results, and the sheet and modified items further down, are used
            // without a null check, so the menu must always contain them. The save items are
            // checked.
            MenuItem item = menu.findItem(AppViewIds.menuRegisteredItem);
            item.setVisible(!RegistrationHelper.isRegistrationNeeded(this));

            item = menu.findItem(AppViewIds.menuFreezePanes);
            if (getTableView().isFrozen()) {
                item.setTitle(AppStrings.unfreezePanes);
            } else {
                item.setTitle(AppStrings.freezePanes);
            }
            // Toolbar items are shown only while no chart is displayed. emptyItemIds has no
            // entries, so the call after this one changes nothing.
            MenuUtils.setVisibleForIds(menu, toolbarItemIds, !isChartVisible);
            MenuUtils.setVisibleForIds(menu, emptyItemIds, isChartVisible);

            if (!isChartVisible) {
                if (getTableView() != null) {
                    if (getTableView().getSheet() != null) {
                        menu.findItem(AppViewIds.menuShowSheetItem).setVisible(false);
                        menu.findItem(AppViewIds.menuHideSheetItem).setVisible(true);
                    } else {
                        menu.findItem(AppViewIds.menuShowSheetItem).setVisible(true);
                        menu.findItem(AppViewIds.menuHideSheetItem).setVisible(false);
                    }
                } else {
                    menu.findItem(AppViewIds.menuShowSheetItem).setVisible(false);
                    menu.findItem(AppViewIds.menuHideSheetItem).setVisible(false);
                }
            }

            if (!isChartVisible) {
                MenuItem it = menu.findItem(AppViewIds.menuFullScreen);
                if (it != null) {
                    it.setVisible(!fullScreen);
                    it.setEnabled(true);
                }

                it = menu.findItem(AppViewIds.menuExitFullScreen);
                if (it != null) {
                    it.setVisible(fullScreen);
                }

                // Undo and redo in both the menu and the toolbar need a loaded workbook plus a
                // true result from xl() or xm() respectively.
                menu.findItem(AppViewIds.menuUndo).setEnabled(_workBook != null && _workBook.xl());
                menu.findItem(AppViewIds.menuRedo).setEnabled(_workBook != null && _workBook.xm());

                menu.findItem(AppViewIds.toolbarUndo).setEnabled(_workBook != null && _workBook.xl());
                menu.findItem(AppViewIds.toolbarRedo).setEnabled(_workBook != null && _workBook.xm());

                menu.findItem(AppViewIds.menuCamera).setVisible(cameraAvailable);
            }

            boolean isSaveEnabled = isSaveEnabled();

            item = menu.findItem(AppViewIds.menuSave);
            if (item != null) {
                item.setEnabled(isSaveEnabled);
            }

            item = menu.findItem(AppViewIds.toolbarSave);
            if (item != null) {
                item.setEnabled(isSaveEnabled);
            }

            item = menu.findItem(AppViewIds.menuSaveAs);
            if (item != null) {
                item.setEnabled(hasLoadedWorkbook());
            }

            item = menu.findItem(AppViewIds.menuSettings);
            if (item != null) {
                item.setVisible(true);
            }
            if (!isChartVisible) {
                boolean isModified = getTableView().isModified();

                item = menu.findItem(AppViewIds.menuUnmodifiedItem);
                item.setVisible(!isModified);

                item = menu.findItem(AppViewIds.menuModifiedItem);
                item.setVisible(isModified);
            }
        }

        // Always returns true, so the menu is shown even when nothing changed.
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (_workBook != null) {
            // Nothing is stored when no workbook is loaded. The table view state is saved only
            // when the chart is not showing. Keys are plain strings, so any code that reads this
            // bundle must use exactly the same ones.
            bundle.putSerializable("doc_info", savedDocument);
            bundle.putBoolean("lastSearchFor", isLoading);
            ChartView cv = (ChartView)findViewById(AppViewIds.chartView);
            boolean isChartActive = cv != null && cv.isShown();
            bundle.putBoolean("chartActive", isChartActive);
            bundle.putInt("activeSheetIdx", getActiveSheetIndex());
            if (!isChartActive) {
                bundle.putSerializable("view state", getTableView().saveViewState());
            }
            bundle.putString("87yn4vgt", password);
            bundle.putSerializable("trev8g7n", decrypter);
            bundle.putString("_activeImageFileName", activeImageFileName);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        VersionCompatibilityUtils.getInstance().setActivityVisible(this, true);
    }

    @Override
    protected void onStop() {
        // releaseOnStop() runs before the superclass stops the activity.
        releaseOnStop();
        super.onStop();
    }

    @Override
    public void onUiRefresh() {
        runOnUiThread(new Runnable() {
            public void run() {
                // An explicit fileTitle overrides the built title. Otherwise the title is the
                // display name or "untitled", then "*" when asf() is true or the document has no
                // name yet, then the read-only suffix. For example, an unsaved new file shows the
                // untitled text followed by "*".
                if (fileTitle == null) {
                    StringBuffer sb = new StringBuffer();
                    if (savedDocument._name != null) {
                        sb.append(savedDocument.getDisplayName());
                    } else {
                        sb.append(getString(AppStrings.untitled));
                    }

                    if (_workBook != null) {
                        if (_workBook.asf() || savedDocument._name == null) {
                            sb.append("*");
                        }

                        if (isReadOnly()) {
                            sb.append(getString(AppStrings.readOnlySuffix));
                        }
                    }

                    setTitleAndNav(sb);
                } else {
                    setActionBarTitle(fileTitle);
                }
            }
        });
    }

    protected void enterTableMode() {
        runOnUiThread(new Runnable() {
            public void run() {
                // Runs through runOnUiThread, so it may be called from loader threads. The
                // keyboard is hidden before the table replaces the edit layout.
                hideKeyboard2();
                setSheetVisibility(View.VISIBLE);
                setLayoutVisibility(View.INVISIBLE);
                invalidateOptionsMenu();
            }
        });
    }

    protected void enterEditMode() {
        runOnUiThread(new Runnable() {
            public void run() {
                setLayoutVisibility(View.VISIBLE);
                setSheetVisibility(View.INVISIBLE);
                invalidateOptionsMenu();
            }
        });
    }

    @Override
    public void onSettingsSaved() {
        if (documentUri != null) {
            // Without a document URI no import task is created, and the call does nothing.
            loader = new CsvImportTask(documentUri, this, this, importOptions);
        }
    }

    @Override
    public void onCancelled() {
        finish();
    }

    @Override
    public void notifyBeforeChange() {
        ChartView cv = (ChartView)findViewById(AppViewIds.chartView);
        // A pending change while the chart is shown first switches back to the table on the active
        // sheet, so the change applies to the sheet rather than the chart.
        if (cv != null && cv.isShown()) {
            int sheetIndex = getActiveSheetIndex();
            getTableView().showSheet(sheetIndex, _workBook);
            enterEditMode();
        }
    }

    @Override
    public void notifyAfterChange() {
        onUiRefresh();
    }

    @Override
    public DateFormat getDateFormat() {
        return android.text.format.DateFormat.getDateFormat(this);
    }

    public void refreshMenu() {
        // The cached menu is re-prepared directly; invalidateOptionsMenu() is used only when no
        // menu has been cached yet.
        if (actionMode != null) {
            actionMode.invalidate();
        }

        if (optionsMenu != null) {
            onPrepareOptionsMenu(optionsMenu);
        } else {
            invalidateOptionsMenu();
        }
    }

    public void refreshMenuAsync() {
        runOnUiThread(new Runnable() {
            public void run() {
                refreshMenu();
            }
        });
    }

    /**
     * Returns 0 when neither view is visible. While the chart is shown, its getCol() value is used
     * as the sheet index. The table view must exist; the chart view is looked up without a null
     * check when the table is hidden.
     */
    public int getActiveSheetIndex() {
        int sheetIndex = 0;

        TableView tableView = getTableView();
        if (tableView.getVisibility() == View.VISIBLE) {
            sheetIndex = tableView.getActiveSheetIndex();
        } else {
            ChartView chartView = (ChartView)findViewById(AppViewIds.chartView);
            if (chartView.getVisibility() == View.VISIBLE) {
                sheetIndex = chartView.getCol();
            }
        }

        return sheetIndex;
    }

    public org.apache.poi.hssf.usermodel.aj getActiveSheet() {
        int sheetIndex = getActiveSheetIndex();
        org.apache.poi.hssf.usermodel.aj sheet = null;
        try {
            // Returns null when no workbook is loaded or the lookup throws.
            sheet = _workBook.FP(sheetIndex);
        } catch (Throwable th) {
        }
        return sheet;
    }

    public RelativeLayout getMainLayout() {
        return (RelativeLayout)findViewById(AppViewIds.mainLayout);
    }

    public TableView getTableView() {
        return (TableView)findViewById(AppViewIds.tableView);
    }

    public CellText getCellText() {
        return (CellText)findViewById(AppViewIds.cellText);
    }

    protected void closeInlineEditor() {
        TableView tableView = (TableView)findViewById(AppViewIds.tableView);
        if (tableView != null) {
            // Order matters: the cell text is restored, the helper buttons and editor are hidden,
            // focus returns to the table, and selection mode is cleared before commitEdit2() runs
            // last.
            getCellText().setCellText(lastText);
            getCellText().selectAll();
            getCellStyleButton().setVisibility(View.GONE);
            getInsertButton().setVisibility(View.GONE);
            if (cellEditor != null) {
                cellEditor.hide();
            }
            tableView.requestFocus();
            tableView.setSelectionMode(null);

            tableView.commitEdit2();
        }
    }

    public int getPendingAction() {
        return this.loadMode;
    }

    @Override
    protected void closeDocument() {
        if (_workBook != null) {
            try {
                // _workBook is set to null only if both calls succeed; after an exception it keeps
                // its old value. super.closeDocument() runs in every case.
                _workBook.b(null);
                _workBook.sc(1);
                _workBook = null;
            } catch (Throwable e) {
                if (DebugFlags.DEBUG) {
                    e.printStackTrace();
                }
            }
        }
        super.closeDocument();
    }

    @Override
    public void onViewUpdated() {
    }

    public boolean writeWorkbook() {
        boolean saved = false;

        try {
            ClipWorkbook workBook = new ClipWorkbook(this);
            workBook.open();
            // Returns true only if no step threw. A null selection text leaves the clipboard text
            // untouched but still counts as success.
            getTableView().isRangeVisible(workBook);
            CharSequence text = getTableView().getSelectionText();
            if (text != null) {
                workBook.setClipText(text);
            }
            saved = true;
        } catch (Throwable e) {
            ErrorDialogs.showError(this, e);
        }

        return saved;
    }

    public boolean isModified() {
        return modified;
    }

    public void hideKeyboard2() {
        try {
            InputMethodManager imm =
                (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCellText().getWindowToken(), 0);
        } catch (Throwable e) {
        }
    }

    public void showRangeDialog() {
        try {
            if (getTableView() != null) {
                org.apache.poi.hssf.usermodel.f cell = getTableView().getActiveCell();
                Selection selection = getTableView().getSelection();
                if (selection != null) {
                    AlertDialog dlg = new CellTextDialog(this, this, cell, selection.top, selection.left);
                    if (dlg != null) {
                        dlg.show();
                    }
                }
            }
        } catch (Throwable th) {
            ErrorDialogs.showError(this, th);
        }
    }

    public void activateSelectedCell() {
        try {
            if (getTableView() != null) {
                Selection selection = getTableView().getSelection();
                if (selection != null) {
                    int vStartRow = selection.top;
                    int vStartColumn = selection.left;
                    getTableView().updateCell(vStartRow, vStartColumn);
                }
            }
        } catch (Throwable th) {
            ErrorDialogs.showError(this, th);
        }
    }

    public void updateInlineText() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    InlineCellText ictv = getInlineCellText();
                    if (ictv.getVisibility() == View.VISIBLE) {
                        int lastEditRow = editRow;
                        int lastEditCol = editCol;
                        updateInlineEditor();
                        ictv.invalidate();
                        ictv.requestFocus();
                        // The edit cell is captured before updateInlineEditor() runs. All text is
                        // selected only when the edit row or column changed, so typing into the
                        // same cell keeps the caret where it was.
                        boolean selectAll = !(lastEditRow == editRow && lastEditCol == editCol);
                        if (selectAll) {
                            ictv.selectAll();
                        }
                    }
                } catch (Throwable th) {
                }
            }
        });
    }

    public NumberKeys getNumberKeys() {
        return (NumberKeys)findViewById(AppViewIds.numberKeys);
    }

    public int getInlineTextLength() {
        int len = 0;
        try {
            Editable text = getInlineCellText().getText();
            if (text != null) {
                len = text.length();
            }
        } catch (Throwable e) {
        }
        return len;
    }

    public void showSearchDialog() {
        try {
            getTableView().setDragMode(false);
            // Full screen is left before the search dialog opens.
            if (fullScreen) {
                setFullScreen(false);
            }
            showDialog(3);
        } catch (Throwable th) {
        }
    }

    public void showSheetDialog() {
        try {
            GoToCellDialog.create(this, this).show();
            getTableView().requestFocus();
        } catch (Throwable th) {
        }
    }

    public void showHelp() {
        try {
            Intent intent = HelpLinks.createHelpIntent(this, "ExcelEditor.html");
            startActivity(intent);
        } catch (Throwable th) {
        }
    }
}
