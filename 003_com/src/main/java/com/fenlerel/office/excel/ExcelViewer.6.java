package com.fenlerel.office.excel;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.Toast;
import com.fenlerel.android.ui.MSToolbar;
import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.customUi.PickerDialog;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.PasswordDialog;
import com.fenlerel.office.exceptions.ErrorDialogs;
import com.fenlerel.office.excel.commands.InsertSheetCommand;
import com.fenlerel.office.excel.commands.RenameSheetCommand;
import com.fenlerel.office.excel.commands.ReorderSheetsComand;
import com.fenlerel.office.excel.export.ExportJob;
import com.fenlerel.office.excel.loader.WorkbookLoader;
import com.fenlerel.office.excel.tableView.CellData;
import com.fenlerel.office.excel.tableView.ChartView;
import com.fenlerel.office.excel.tableView.PageBreakCache;
import com.fenlerel.office.excel.tableView.TableView;
import com.fenlerel.office.excel.ui.AutoFilterMenu;
import com.fenlerel.office.excel.ui.CellText;
import com.fenlerel.office.excel.ui.CellTextDialog;
import com.fenlerel.office.excel.ui.ChartListDialog;
import com.fenlerel.office.excel.ui.ChartOptionsDialog2;
import com.fenlerel.office.excel.ui.ChartRangeDialog;
import com.fenlerel.office.excel.ui.ColumnPickerDialog;
import com.fenlerel.office.excel.ui.ExcelChartActionListener;
import com.fenlerel.office.excel.ui.FormulaHintController;
import com.fenlerel.office.excel.ui.FunctionCategoryDialog;
import com.fenlerel.office.excel.ui.InlineCellText;
import com.fenlerel.office.excel.ui.ItemChoiceDialog;
import com.fenlerel.office.excel.ui.SelectionCallbacks;
import com.fenlerel.office.excel.ui.SheetNameListDialog;
import com.fenlerel.office.excel.ui.SheetTab;
import com.fenlerel.office.ui.ActivityWithToolbar;
import com.fenlerel.office.ui.ReorderListener;
import com.fenlerel.office.ui.TextInputDialog;

import java.io.File;
import java.io.IOException;
import java.util.TimerTask;

import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;

public class ExcelViewer extends ActivityWithToolbar implements DialogInterface.OnDismissListener, View.OnClickListener, View.OnFocusChangeListener, Animation.AnimationListener, MSToolbar.MenuListener, PickerDialog.Listener, TextImportDialog.Listener, GoToCellDialog.GoToCellListener, WorkbookLoader.LoaderListener, ExportJob.ExportListener, TableView.StatusListener, TableView.TextCallback, TableView.ViewCallback, CellText.TextListener, CellText.TextSetter, InlineCellText.HeightListener, InlineCellText.SelectionListener, SelectionCallbacks.SelectionListener, ChartOptionsDialog2.ChartChangeListener, CellTextDialog.TextSaveListener, ChartRangeDialog.RangeListener, FunctionCategoryDialog.FunctionPickListener, ItemChoiceDialog.ItemSelectionListener, ExcelChartActionListener, ColumnPickerDialog.ColumnPickListener, ReorderListener, TextInputDialog.InputListener, TextInputDialog.InputValidator, org.apache.poi.hssf.usermodel.y.b {
    an _workBook;
    private String currentFileName;
    boolean fullScreen = false;
    String fileTitle = null;
    boolean backPressed = false;
    protected SheetTab sheetTab = null;
    private boolean exitAfterSave = false;
    private boolean menuKeyDown = false;
    private String pendingFormula = null;
    private AnimationSet hideAnimation = null;
    private FormulaHintController cellEditor = null;
    private int pendingSheetIndex = 0;
    String currentSheetName = null;
    private ProgressDialog progressDialog = null;
    private int splitSize = -2560;
    private String password = null;
    protected boolean cellEditing2 = false;
    private AutoFilterMenu findBar = null;
    public PageBreakCache cellEditor2 = null;

    protected class RefreshTask implements Runnable {
        public RefreshTask() {
        }

        @Override
        public void run() {
            try {
                ExcelViewer.this.refreshToolbarState();
                ExcelViewer.this.refreshSheetView();
            } catch (Throwable th) {
            }
        }
    }

    protected class SheetSelectTask implements Runnable {
        int _sheetId = 0;

        public SheetSelectTask(int sheetId) {
            this._sheetId = sheetId;
        }

        @Override
        public void run() {
            ExcelViewer.this.selectSheet(this._sheetId);
        }
    }

    protected class CellTextSetter implements Runnable {
        /**
         * A null text is turned into "" in the constructor, so run never sees null.
         */
        String _text = "";
        boolean selectAllText = false;

        public CellTextSetter(String text, boolean selectAllText) {
            this._text = text;
            if (this._text == null) {
                this._text = "";
            }
            this.selectAllText = selectAllText;
        }

        @Override
        public void run() {
            try {
                InlineCellText textInline = ExcelViewer.this.getInlineCellText();
                CellText textCell = ExcelViewer.this.getCellText();
                textCell.setCellText(this._text);
                ExcelViewer.this.updateFormulaHint(textCell.getText());
                if (this.selectAllText) {
                    textCell.selectAll();
                } else {
                    int pos = 0;
                    if (this._text != null) {
                        pos = this._text.length();
                    }
                    // Without select-all, the cursor goes after the last character.
                    textCell.setSelection(pos, pos);
                }
                // Called last, after the text and selection have been set.
                textInline.clearTextChanged();
            } catch (Throwable th) {
            }
        }
    }

    protected class PasswordCallback implements PasswordDialog.Listener {
        private Uri fileUri;

        public PasswordCallback(Uri uri) {
            this.fileUri = uri;
        }

        @Override
        public void onPasswordEntered(String password) {
            try {
                ExcelViewer.this.openWithEncoding(this.fileUri, password);
            } catch (Throwable e) {
                // Any failure while opening with the password goes to onOpenError.
                ExcelViewer.this.onOpenError(e);
            }
        }

        @Override
        public void onPasswordCancelled() {
            // Cancelling the password closes the activity.
            ExcelViewer.this.finish();
        }
    }

    class SheetChangeListener implements SheetNameListDialog.Listener {
        @Override
        public void onSheetNameChosen(int sheetIndex) {
            ChartView chartView;
            // A different sheet is selected; the same sheet is selected again only while its chart
            // view is shown.
            if (ExcelViewer.this.getActiveSheetIndex() != sheetIndex) {
                ExcelViewer.this.selectSheet(sheetIndex);
                ExcelViewer.this.selectSheetTab(sheetIndex);
            } else if ((chartView = (ChartView) ExcelViewer.this.findViewById(AppResources.AppViewIds.chart_view)) != null && chartView.isShown()) {
                ExcelViewer.this.selectSheet(sheetIndex);
                ExcelViewer.this.selectSheetTab(sheetIndex);
            }
        }

        @Override
        public void cancel() {
        }
    }

    class ChartEditListener implements ChartListDialog.Listener {
        @Override
        public void onChartChosen(int index) {
            ExcelViewer.this.refreshCellChart(index);
        }

        @Override
        public void cancel() {
        }
    }

    class SheetNameTask implements Runnable {
        private String _name;

        public SheetNameTask(String name) {
            if (name != null) {
                this._name = name;
            } else {
                this._name = null;
            }
        }

        @Override
        public void run() {
            ExcelViewer.this.setSheetName(this._name);
        }
    }

    class ColumnSelectTask implements Runnable {
        private int currentLine;

        public ColumnSelectTask(int line) {
            this.currentLine = line;
        }

        @Override
        public void run() {
            ExcelViewer.this.setProgressValue(this.currentLine);
        }
    }

    class OpenUriTask implements Runnable {
        private Uri uri;

        public OpenUriTask(Uri uri) {
            this.uri = uri;
        }

        @Override
        public void run() {
            ExcelViewer.this.openUri(this.uri);
        }
    }

    class IndexedAltCallRunnable implements Runnable {
        private int messageResId;

        public IndexedAltCallRunnable(int resId) {
            this.messageResId = resId;
        }

        @Override
        public void run() {
            ExcelViewer.this.showToast(this.messageResId);
        }
    }

    class ProgressRunnable implements Runnable {
        private boolean visible;

        public ProgressRunnable(boolean visible) {
            this.visible = visible;
        }

        @Override
        public void run() {
            if (this.visible) {
                ExcelViewer.this.setProgressBarVisibility(true);
                // Progress is reset to 0 whenever the bar is shown.
                ExcelViewer.this.updateProgress(0);
                return;
            }
            ExcelViewer.this.setProgressBarVisibility(false);
        }
    }

    private class CancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialog) {
            ExcelViewer.this.cancelSelection();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event == null) {
            this.menuKeyDown = false;
            return super.dispatchKeyEvent(event);
        } else {
            int keyCode = event.getKeyCode();
            // KeyEvent 82 is KEYCODE_MENU and action 0 is ACTION_DOWN, so menuKeyDown stays true
            // only while the menu key is held.
            if (keyCode == 82) {
                if (event.getAction() == 0) {
                    this.menuKeyDown = true;
                } else {
                    this.menuKeyDown = false;
                }
            }
            // Back (keycode 4) closes one layer per press, checked in this order: chart view, find
            // bar, full screen, the table's pending edit, this activity's cellEditor2, and only
            // then the back request itself.
            if (keyCode == 4 && event.getAction() == 0) {
                ChartView chartView = (ChartView) findViewById(AppResources.AppViewIds.chart_view);
                if (chartView != null && chartView.isShown()) {
                    // When the chart view takes the back press, the chart or sheet is shown again
                    // instead of leaving the activity.
                    if (chartView.handleBack()) {
                        int col = chartView.getCol();
                        int row = chartView.getRow();
                        aj selectedSheet = this._workBook.FP(row);
                        TableView table = getTableView();
                        // If Bq() is true, the chart is shown again: none when blO() <= 0,
                        // otherwise Bu(0). Table mode is kept; any other sheet goes back to the
                        // table in edit mode.
                        if (selectedSheet.Bq()) {
                            if (selectedSheet.blO() <= 0) {
                                chartView.showChartAt(this._workBook, null, col, row);
                            } else {
                                org.apache.poi.hssf.usermodel.h chart = selectedSheet.Bu(0);
                                chartView.showChartAt(this._workBook, chart, col, row);
                            }
                            chartView.setBackHandled(false);
                            enterTableMode();
                        } else {
                            table.showSheet(row, this._workBook);
                            enterEditMode();
                            table.requestFocus();
                        }
                        return true;
                    }
                    // The chart view did not take the back press, so it goes on as a normal back
                    // request.
                    this.backPressed = true;
                    onBackRequested(false);
                    return true;
                } else if (this.findBar != null && this.findBar.isShown()) {
                    hideZoomPopup();
                    TableView tableView = getTableView();
                    if (tableView != null) {
                        tableView.requestFocus();
                        return true;
                    }
                    return true;
                } else if (isFullScreen()) {
                    setFullScreen(false);
                    return true;
                } else if (getTableView().cellEditor2 != null) {
                    getTableView().commitPending(false);
                    return true;
                } else if (this.cellEditor2 != null) {
                    this.cellEditor2.close(true);
                    return true;
                }
                this.backPressed = true;
                onBackRequested(false);
                return true;
            }
            View inlineContainer = findViewById(AppResources.AppViewIds.formula_bar);
            if (inlineContainer != null && inlineContainer.isShown()) {
                if (getInlineCellText().isFocused()) {
                    // Unshifted arrow keys (19-22) and soft keys 1 and 2 send focus back to the
                    // table; with shift held they stay in the editor and extend the text
                    // selection.
                    if (event != null && !event.isShiftPressed() && (keyCode == 20 || keyCode == 19 || keyCode == 21 || keyCode == 22 || keyCode == 1 || keyCode == 2)) {
                        getTableView().requestFocus();
                    }
                } else if (!getCellText().isFocused() && !getInlineCellText().isFocused()) {
                    // Typing a plain character while no editor has focus starts editing the cell
                    if (keyCode != 20 && keyCode != 19 && keyCode != 21 && keyCode != 22 && keyCode != 1 && keyCode != 2 && keyCode != 3 && keyCode != 4 && keyCode != 5 && keyCode != 6 && keyCode != 82 && keyCode != 59 && keyCode != 60 && keyCode != 66 && keyCode != 23 && keyCode != 113 && keyCode != 114 && keyCode != 59 && keyCode != 60 && keyCode != 131 && keyCode != 141 && keyCode != 142 && keyCode != 112 && keyCode != 93 && keyCode != 92 && !isModified() && !VersionCompatibilityUtils.getInstance().isPassThroughKey(event)) {
                        // Acts only on ACTION_DOWN. The event then goes on to super, which
                        // delivers it to the view focused here.
                        if (event.getAction() == 0) {
                            CellText textCell = getCellText();
                            InlineCellText textInline = getInlineCellText();
                            TableView tableView2 = getTableView();
                            if (tableView2 != null && tableView2.isEditing()) {
                                // Stays -1 unless both editors exist, so the cursor is restored
                                // only when it was read.
                                int pos = -1;
                                try {
                                    if (textCell != null && textInline != null) {
                                        pos = textCell.getCursorIndex();
                                    }
                                    textCell.requestFocus();
                                    if (pos >= 0) {
                                        // setSilent is set only around setSelection and reset
                                        // right after.
                                        textCell.setSilent(true);
                                        textCell.setSelection(pos, pos);
                                        textCell.setSilent(false);
                                    }
                                } catch (Throwable th) {
                                }
                            } else {
                                updateInlineEditor();
                                textInline.requestFocus();
                                // Select all so the typed character replaces the old inline
                                // content.
                                textInline.selectAll();
                            }
                        }
                    } else {
                        return super.dispatchKeyEvent(event);
                    }
                }
            }
            return super.dispatchKeyEvent(event);
        }
    }

    public void showError(Throwable e) {
        try {
            ErrorDialogs.showError(this, e);
        } catch (Throwable th) {
        }
    }

    @Override
    public void onActiveSheetChanged(int sheetIndex) {
        // Acts only when the index matches the active sheet or no sheet is active yet.
        if (sheetIndex == getActiveSheetIndex() || getActiveSheetIndex() < 0) {
            int tabSelected = this._workBook.DI();
            // A DI() value below 0 or not below bmh() falls back to sheet 0.
            selectSheet((tabSelected < 0 || tabSelected >= this._workBook.bmh()) ? 0 : tabSelected);
        }
    }

    @Override
    public void onSheetSelected(int sheetIndex) {
        selectSheet(sheetIndex);
    }

    public void selectSheetLater(int sheetIndex) {
        runOnUiThread(new SheetSelectTask(sheetIndex));
    }

    public void selectSheet(int tabIndex) {
        if (this._workBook != null) {
            showNextPage();
            getTableView().setDragMode(false);
            aj sheet = this._workBook.FP(tabIndex);
            // When Bq() is true, the sheet is shown in the chart view (first chart, or none when
            // blO() <= 0) and the table editor is not touched.
            if (sheet.Bq()) {
                ChartView chartView = (ChartView) findViewById(AppResources.AppViewIds.chart_view);
                if (sheet.blO() <= 0) {
                    chartView.showChartAt(this._workBook, null, getActiveSheetIndex(), tabIndex);
                } else {
                    org.apache.poi.hssf.usermodel.h chart = sheet.Bu(0);
                    chartView.showChartAt(this._workBook, chart, getActiveSheetIndex(), tabIndex);
                }
                chartView.setBackHandled(false);
                showSheetName(tabIndex);
                enterTableMode();
                return;
            }
            hideInlineEditor();
            CellText ct = getCellText();
            // Cell text is not focusable while the sheet is shown, so the requestFocus below lands
            // on the table; focusability is restored right after.
            ct.setFocusable(false);
            enterEditMode();
            getTableView().showSheet(tabIndex, this._workBook);
            getFontButton().setEnabled(true);
            getTableView().requestFocus();
            getCellText().setFocusable(true);
            getCellText().setFocusableInTouchMode(true);
            refreshPanel();
        }
    }

    public void refreshCellChart(int pos) {
        showNextPage();
        aj sheet = getActiveSheet();
        if (sheet != null) {
            ChartView chartView = (ChartView) findViewById(AppResources.AppViewIds.chart_view);
            int activeIndex = getActiveSheetIndex();
            // With no charts (blO() <= 0) a null chart is shown; otherwise pos goes to Bu().
            if (sheet.blO() <= 0) {
                chartView.showChartAt(this._workBook, null, activeIndex, activeIndex);
            } else {
                org.apache.poi.hssf.usermodel.h chart = sheet.Bu(pos);
                chartView.showChartAt(this._workBook, chart, activeIndex, activeIndex);
            }
            // Unlike selectSheet, this marks back as handled on the chart view.
            chartView.setBackHandled(true);
            enterTableMode();
        }
    }

    public synchronized void showToastLater(int resId) {
        runOnUiThread(new IndexedAltCallRunnable(resId));
    }

    @Override
    public void onSelectionStart(int mode) {
    }

    @Override
    public void onSelectionEnd(int mode) {
    }

    @Override
    public void updateProgressLater(int line) {
        runOnUiThread(new ColumnSelectTask(line));
    }

    protected void setProgressValue(int line) {
        if (this.progressDialog != null) {
            this.progressDialog.setProgress(line);
        }
    }

    @Override
    public void runMenuAction(int id) {
        switch (id) {
            case 0:
                runTableCopy();
                // System.gc() follows the copy, paste, sheet list, chart delete and dialog types 0
                // and 2; the other actions skip it.
                System.gc();
                return;
            case 1:
                runTablePaste();
                System.gc();
                return;
            case 2:
                showSheetListDialog();
                System.gc();
                return;
            case 3:
                deleteSelectedChart();
                System.gc();
                return;
            case 4:
                activateSelectedCell();
                return;
            case 5:
                // Cases 5-8, 18 and 19 set fixed zoom percentages: 100, 75, 50, 25, 125 and 150.
                getTableView().setZoom(100);
                return;
            case 6:
                getTableView().setZoom(75);
                return;
            case 7:
                getTableView().setZoom(50);
                return;
            case 8:
                getTableView().setZoom(25);
                return;
            case 9:
                showDialogOfType((short) 0);
                System.gc();
                return;
            case 10:
                showDialogOfType((short) 1);
                return;
            case 11:
                showDialogOfType((short) 2);
                System.gc();
                return;
            case 12:
                showDialogOfType((short) 3);
                return;
            case 13:
                // Cases 13, 14, 16 and 17 cover all four flag pairs of applyFilterState.
                applyFilterState(true, true);
                return;
            case 14:
                applyFilterState(false, true);
                return;
            case 15:
                getTableView().showProgressDialog(this);
                return;
            case 16:
                applyFilterState(true, false);
                return;
            case 17:
                applyFilterState(false, false);
                return;
            case 18:
                getTableView().setZoom(125);
                return;
            case 19:
                getTableView().setZoom(150);
                return;
            default:
                return;
        }
    }

    public void showToast(int resId) {
        // Duration 0 is Toast.LENGTH_SHORT; gravity 81 is BOTTOM | CENTER_HORIZONTAL, raised 30
        // px.
        Toast toast = Toast.makeText(this, resId, 0);
        toast.setGravity(81, 0, 30);
        toast.show();
    }

    public void selectSheetTab(int tabIndex) {
        this.sheetTab.selectTabById(tabIndex);
    }

    @Override
    public void onSheetTabTouched(int tabIndex) {
        // Negative tab indexes are ignored.
        if (tabIndex >= 0) {
            showProgress(false);
            changeSheet(tabIndex);
        }
    }

    protected void changeSheet(final int tabIndex) {
        // A switch is scheduled for a different sheet, or for the same sheet while its chart view
        // is shown, so that the chart view is left.
        if (getActiveSheetIndex() != tabIndex) {
            scheduleSheetSwitch(tabIndex);
            return;
        }
        ChartView chartView = (ChartView) findViewById(AppResources.AppViewIds.chart_view);
        if (chartView != null && chartView.isShown()) {
            scheduleSheetSwitch(tabIndex);
        }
    }

    public void setSplitSize(int size) {
        this.splitSize = size;
        getTableView().applyCellStyle(size);
        refreshPanel();
    }

    @Override
    public void setInlineHeight(int height) {
        getTableView().widenColumn(height);
        getInlineCellText().setMinHeight(height);
    }

    @Override
    public void insertSheetAt(int index) {
        // When bmj() is false, a long toast (duration 1) is shown at the top center (gravity 49)
        // and no sheet is inserted.
        if (this._workBook.bmj()) {
            new SheetPickListener().onSheetNameChosen(index);
        } else {
            Toast toast = Toast.makeText(this, AppResources.AppStrings.operation_not_allowed, 1);
            toast.setGravity(49, 0, 30);
            toast.show();
        }
        System.gc();
    }

    @Override
    public void showRenameSheetDialog(int sheetIndex) {
        String oldName;
        try {
            oldName = this._workBook.fz(sheetIndex);
            // A null name or any failure from fz() aborts without opening the dialog.
            if (oldName == null) {
                return;
            }
        } catch (Throwable th) {
            return;
        }
        // Kept for checkSheetName and applySheetName, which read it when the dialog id is 2.
        this.pendingSheetIndex = sheetIndex;
        TextInputDialog dialog = new TextInputDialog(this, 2, this, this, AppResources.AppStrings.rename_sheet_title, AppResources.AppStrings.sheet_name_hint, oldName);
        dialog.show();
    }

    @Override
    public void finish() {
        // The flag is cleared so openNewDocument runs at most once before the activity finishes.
        if (this.exitAfterSave) {
            openNewDocument();
            this.exitAfterSave = false;
        }
        super.finish();
    }

    public void setSheetName(String name) {
        this.currentSheetName = null;
        // A null name clears the current sheet name before the title is redrawn.
        if (name == null) {
            updateTitle();
            return;
        }
        this.currentSheetName = name;
        updateTitle();
    }

    public void setSearchText(String text) {
        if (this.fileTitle != text || text != null) {
            this.fileTitle = text;
            updateTitle();
        }
    }

    @Override
    public void setSheetNameLater(String sheetName) {
        runOnUiThread(new SheetNameTask(sheetName));
    }

    @Override
    public void insertFormula(String functionName) {
        try {
            String current = null;
            CellText textCell = getCellText();
            String tailstr = trimFormulaRange(org.apache.poi.hssf.record.formula.b.d.mG(functionName).bhv());
            Editable strBuilder = textCell.getText();
            if (strBuilder != null) {
                String txt = strBuilder.toString();
                // An existing formula counts only when the text starts with '=' and there is a
                // selection start.
                if (txt != null && txt.length() > 0 && txt.charAt(0) == '=' && textCell.getSelectionStart() >= 0) {
                    current = txt;
                }
            }
            if (current == null) {
                textCell.setCellText("=" + functionName + tailstr);
                // Example: for "SUM" with a 7-character tail, pos = 5 and end = 10. A comma at
                // tail index 3 ends the selection at 7.
                int pos = functionName.length() + 1 + 1;
                int end = tailstr.length() + pos - 2;
                // 44 is the ',' character.
                int idx = tailstr.indexOf(44);
                // Select the first argument, or all arguments when there is no comma
                textCell.setSelection(pos, idx != -1 ? pos + idx - 1 : end);
            } else {
                textCell.setTextNoNotify(functionName + tailstr);
            }
            textCell.requestFocus();
        } catch (Throwable th) {
        }
    }

    @Override
    protected void onFileSelected(String file) {
        if (file == null) {
            // A null file creates the default workbook instead of loading.
            createDefaultWorkbook();
        } else {
            try {
                String uri = "file://" + Uri.encode(file, "/");
                loadDocument(Uri.parse(uri), null, this.savedDocument.getMimeType(), Uri.parse(this.savedDocument._originalUri));
            } catch (Throwable e) {
                // Load failures are reported here, not thrown to the caller.
                ErrorDialogs.reportError(this, e);
            }
        }
    }

    @Override
    public void showFileDialog(String ext) {
        new LoadingDialog(this, ext).show();
    }

    @Override
    protected void onFileTypeChosen(String ext) {
        // Extensions are compared ignoring case. A different extension stores ext and opens dialog
        // 2; a null saved extension goes straight to the browser.
        if (this.savedDocument._extension != null && !ext.equalsIgnoreCase(this.savedDocument._extension)) {
            this.currentFileName = ext;
            showDialog(2);
            return;
        }
        launchBrowserFor(ext);
    }

    @Override
    public void setFormulaText(String formulaText) {
        // Null text is ignored.
        if (formulaText != null) {
            CellText ct = getCellText();
            // cellEditing2 is true only while the text is set here.
            this.cellEditing2 = true;
            ct.setTextNoNotify(formulaText);
            this.cellEditing2 = false;
            if (this.cellEditor != null) {
                // refreshOnEdit is posted to the UI thread rather than called directly.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ExcelViewer.this.cellEditor.refreshOnEdit();
                    }
                });
            }
        }
    }

    @Override
    public void showFormulaSuggestion(String formula) {
        this.pendingFormula = buildFormulaText(formula);
        // With no known function, the title is restored instead of a hint.
        if (this.pendingFormula == null) {
            updateTitle();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // pendingFormula is read when this runs, so a later call can replace it first.
                    ExcelViewer.this.showFormulaHint(ExcelViewer.this.pendingFormula);
                }
            });
        }
    }

    protected String buildFormulaText(String functionName) {
        // Stays null when mG() returns null or throws.
        String result = null;
        try {
            org.apache.poi.hssf.record.formula.b.b natives = org.apache.poi.hssf.record.formula.b.d.mG(functionName);
            if (natives != null) {
                result = functionName + natives.bhv();
            }
        } catch (Throwable e) {
        }
        return result;
    }

    @Override
    public boolean checkSheetName(int dlgId, String name) {
        assert dlgId == 1 || dlgId == 0 || dlgId == 2;
        // For dialog id 1 (insert) the index stays -1; 0 checks against the active sheet, 2
        // against pendingSheetIndex.
        int idx = -1;
        if (dlgId == 0) {
            idx = getActiveSheetIndex();
        } else if (dlgId == 2) {
            idx = this.pendingSheetIndex;
        }
        boolean res = this._workBook.I(name, idx);
        if (!res) {
            // Invalid names show a long toast at the top center, and false is returned.
            Toast toast = Toast.makeText(this, AppResources.AppStrings.invalid_sheet_name, 1);
            toast.setGravity(49, 0, 30);
            toast.show();
        }
        return res;
    }

    @Override
    public void applySheetName(int dlgId, String name) {
        assert dlgId == 1 || dlgId == 0 || dlgId == 2;
        assert checkSheetName(dlgId, name);
        if (dlgId == 1) {
            // Each branch runs its command, passes it to c(), and refreshes the menu; failures
            // open an error dialog.
            try {
                InsertSheetCommand insertCommand = new InsertSheetCommand();
                insertCommand.insertSheet(this, this._workBook, name);
                this._workBook.c(insertCommand);
                refreshMenuAsync();
            } catch (Throwable th) {
                ErrorDialogs.showError(this, th);
            }
        } else if (dlgId == 0) {
            try {
                RenameSheetCommand renameCommand = new RenameSheetCommand();
                renameCommand.renameSheet(this, this._workBook, getActiveSheetIndex(), name);
                this._workBook.c(renameCommand);
                refreshMenuAsync();
            } catch (Throwable th2) {
                ErrorDialogs.showError(this, th2);
            }
        } else if (dlgId == 2) {
            try {
                RenameSheetCommand renameCommand2 = new RenameSheetCommand();
                renameCommand2.renameSheet(this, this._workBook, this.pendingSheetIndex, name);
                this._workBook.c(renameCommand2);
                refreshMenuAsync();
            } catch (Throwable th3) {
                ErrorDialogs.showError(this, th3);
            }
        }
    }

    @Override
    public void moveSheet(int fromPosition, int toPosition, int fromId) {
        // Example: moving from position 2 to 5 with fromId 2 gives sheet index 5; a negative
        // result does nothing.
        int sheetIndex = (toPosition - fromPosition) + fromId;
        if (sheetIndex >= 0) {
            try {
                ReorderSheetsComand reorderCommand = new ReorderSheetsComand();
                reorderCommand.reorderSheets(this, this._workBook, fromId, sheetIndex);
                this._workBook.c(reorderCommand);
                refreshMenuAsync();
            } catch (Throwable th) {
            }
        }
    }

    public synchronized void initProgress() {
        runOnUiThread(new ProgressRunnable(true));
    }

    public boolean isFullScreen() {
        return this.fullScreen;
    }

    @Override
    public void onTableRecalc() {
        getTableView().setWrapStyle();
    }

    @Override
    public boolean isTableEmpty() {
        // True only when the selected style count is 0.
        return getTableView().getSelectedStyle().getCount() == 0;
    }

    protected void hideProgress() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            // Cleared after dismiss so the next showProgress builds a new dialog.
            this.progressDialog = null;
        }
    }

    protected void showProgress() {
        // At most one dialog exists at a time; a second call while it is shown does nothing.
        if (this.progressDialog == null) {
            this.progressDialog = new ProgressDialog(this);
            this.progressDialog.setMessage(getString(AppResources.AppStrings.progress_message));
            this.progressDialog.setCancelable(false);
            // Style 1 is ProgressDialog.STYLE_HORIZONTAL; the dialog cannot be cancelled by the
            // user.
            this.progressDialog.setProgressStyle(1);
            this.progressDialog.show();
            setProgressValue(0);
        }
    }

    @Override
    protected void loadWorkbook(File file) {
        try {
            this._workBook.aRb();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread; a null workbook leaves password null.
                ExcelViewer.this.password = ExcelViewer.this._workBook != null ? ExcelViewer.this._workBook.apz() : null;
                ExcelViewer.this.hideProgress();
            }
        });
    }

    @Override
    public void showException(Throwable e) {
        ErrorDialogs.showError(this, e);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With a workbook, the result is handled and passed to super; without one, it is stored
        // and super.onActivityResult is not called.
        if (this._workBook != null) {
            handleActivityResult(requestCode, resultCode, data);
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        setActivityResult(requestCode, resultCode, data);
        super.handleActivityResultWithoutWorkbook(requestCode, resultCode, data);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        try {
            // Only the end of hideAnimation hides the border button (8 is View.GONE); other
            // animations are ignored.
            if (animation != null && animation == this.hideAnimation) {
                getBorderButton().setVisibility(8);
            }
        } catch (Throwable th) {
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    private class ApplyThread extends Thread {
        private CellData cell = null;

        public ApplyThread(CellData cell) {
            this.cell = cell;
        }

        @Override
        public void run() {
            // Runs applyTableSelection on this thread, off the UI thread.
            ExcelViewer.this.applyTableSelection(this.cell);
        }
    }

    private class DelayedTask extends TimerTask {
        private int sheetIndex = 0;

        public DelayedTask(int sheetId) {
            this.sheetIndex = sheetId;
        }

        @Override
        public void run() {
            // A TimerTask runs on the timer thread, so the selection is handed to the UI thread.
            selectSheetLater(this.sheetIndex);
        }
    }
}
