package com.fenlerel.office.excel;

import android.content.DialogInterface;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Toast;
import com.fenlerel.android.ui.MSToolbar;
import com.fenlerel.android.ui.menu.ToolbarMenu;
import com.fenlerel.customUi.CheckedColorPickerDialog;
import com.fenlerel.customUi.HandleEnterEditText;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.DocumentRecoveryManager;
import com.fenlerel.office.OOXML.crypt.OOXMLDecrypter;
import com.fenlerel.office.PasswordDialog;
import com.fenlerel.office.analytics.Analytics;
import com.fenlerel.office.exceptions.ErrorDialogs;
import com.fenlerel.office.excel.address.CellAddress;
import com.fenlerel.office.excel.commands.InsertChartInSheetCommand;
import com.fenlerel.office.excel.commands.InsertImageCommand;
import com.fenlerel.office.excel.importer.CsvImportTask;
import com.fenlerel.office.excel.export.ExportJob;
import com.fenlerel.office.excel.chart2.OleExporter;
import com.fenlerel.office.excel.chart3.ArchiveExporter;
import com.fenlerel.office.excel.chart3.EncryptedWorkbookWriter;
import com.fenlerel.office.excel.loader.WorkbookLoader;
import com.fenlerel.office.excel.pdfExport.PdfCanvas;
import com.fenlerel.office.excel.pdfExport.PdfChartView;
import com.fenlerel.office.excel.pdfExport.PdfExportTask;
import com.fenlerel.office.excel.pdfExport.PdfTableView;
import com.fenlerel.office.excel.tableView.CellData;
import com.fenlerel.office.excel.tableView.ChartView;
import com.fenlerel.office.excel.tableView.ColumnModel;
import com.fenlerel.office.excel.tableView.IntRect;
import com.fenlerel.office.excel.tableView.PageBreakCache;
import com.fenlerel.office.excel.tableView.TableView;
import com.fenlerel.office.excel.ui.CellText;
import com.fenlerel.office.excel.ui.ChartListDialog;
import com.fenlerel.office.excel.ui.ChartOptionsDialog;
import com.fenlerel.office.excel.ui.ChartRangeDialog;
import com.fenlerel.office.excel.ui.ColumnPickerDialog;
import com.fenlerel.office.excel.ui.ExcelChartActionListener;
import com.fenlerel.office.excel.ui.FunctionCategoryDialog;
import com.fenlerel.office.excel.ui.InlineCellText;
import com.fenlerel.office.excel.ui.ItemChoiceDialog;
import com.fenlerel.office.excel.ui.SaveAsDialog;
import com.fenlerel.office.excel.ui.SelectionCallbacks;
import com.fenlerel.office.excel.ui.SheetNameListDialog;
import com.fenlerel.office.pdfExport.PdfWriter;
import com.fenlerel.office.ui.ActionModeListener;
import com.fenlerel.office.ui.ActivityWithToolbar;
import com.fenlerel.office.ui.TextInputDialog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.TimerTask;

import org.apache.poi.hssf.usermodel.an;

public class ExcelViewer
    extends ActivityWithToolbar
    implements DialogInterface.OnDismissListener,
    View.OnClickListener,
    View.OnFocusChangeListener,
    Animation.AnimationListener,
    MSToolbar.MenuListener,
    CheckedColorPickerDialog.CheckedColorListener,
    TextImportDialog.Listener,
    GoToCellDialog.GoToCellListener,
    WorkbookLoader.LoaderListener,
    ExportJob.ExportListener,
    TableView.StatusListener,
    TableView.TextCallback,
    TableView.ViewCallback,
    CellText.TextListener,
    CellText.SelectionListener,
    InlineCellText.HeightListener,
    InlineCellText.SelectionListener,
    SelectionCallbacks.SelectionListener,
    ChartOptionsDialog.ChartChangeListener,
    SaveAsDialog.SaveListener,
    ChartRangeDialog.RangeListener,
    FunctionCategoryDialog.FunctionPickListener,
    ItemChoiceDialog.ItemSelectionListener,
    ExcelChartActionListener,
    ColumnPickerDialog.ColumnPickListener,
    ActionModeListener,
    TextInputDialog.InputListener,
    TextInputDialog.InputValidator,
    org.apache.poi.hssf.usermodel.y.b
{
    an _workBook;
    WorkbookLoader loader;
    RandomAccessFile dataFile;
    /**
     * When set, load errors are not reported.
     */
    boolean backPressed = false;
    Object lock = new Object();
    private TableView.TableViewState tableViewState;
    private boolean refreshEnabled = false;
    private boolean hasActivityResult = false;
    private int defaultCellColor = 0xfffff600;
    private boolean awaitingUpdate = false;
    private String charset = null;
    /**
     * -1 means no sheet was requested. applyWorkbook consumes the value and resets it to -1.
     */
    private int activeSheetIndex = -1;
    private String password = null;
    private OOXMLDecrypter decrypter = null;
    private PdfExportTask exportProgress = null;
    public PageBreakCache cellEditor2 = null;

    /**
     * Every item first ends cell editing and refocuses the table, so the action applies to the
     * committed selection. isChecked() gives the state before the click.
     */
    @Override
    public void onMenuItemSelected(MenuItem item)
    {
        if (item != null)
        {
            setEditing(false);
            getTableView().requestFocus();

            int itemId = item.getItemId();
            if (itemId == AppResources.AppViewIds.toolbarSum)
            {
                Analytics.logEvent("Excel", "toolbar", "t_sum");
                getTableView().insertSum();
            }
            else if (itemId == AppResources.AppViewIds.toolbarFont)
            {
                Analytics.logEvent("Excel", "toolbar", "t_font");
                this.showDialogOfType((short) 2);
            }
            else if (itemId == AppResources.AppViewIds.toolbarAlignLeft)
            {
                // Only acts when this alignment is not already active; choosing the active
                // alignment again does nothing.
                if (item.isChecked() == false)
                {
                    Analytics.logEvent("Excel", "toolbar", "t_align_left");
                    this.setZoom2((short) 1);
                }
            }
            else if (itemId == AppResources.AppViewIds.toolbarAlignCenter)
            {
                if (item.isChecked() == false)
                {
                    Analytics.logEvent("Excel", "toolbar", "t_align_center");
                    this.setZoom2((short) 2);
                }
            }
            else if (itemId == AppResources.AppViewIds.toolbarAlignRight)
            {
                if (item.isChecked() == false)
                {
                    Analytics.logEvent("Excel", "toolbar", "t_align_right");
                    this.setZoom2((short) 3);
                }
            }
            else if (itemId == AppResources.AppViewIds.toolbarInsertChart)
            {
                Analytics.logEvent("Excel", "toolbar", "t_insertchart");
                getTableView().setDragMode(false);
                showRangeDialog(false);
            }
            else if (itemId == AppResources.AppViewIds.toolbarCurrency)
            {
                // Unchecked turns the currency style on. Checked means it is on, so the click
                // reverts to the general style. The panel is refreshed in both cases so the
                // toolbar matches.
                if (item.isChecked() == false)
                {
                    Analytics.logEvent("Excel", "toolbar", "t_dollar");
                    getTableView().setCellStyle5();
                    refreshPanel();
                }
                else
                {
                    Analytics.logEvent("Excel", "toolbar", "t_general");
                    getTableView().setCellStyle0();
                    refreshPanel();
                }
            }
            else if (itemId == AppResources.AppViewIds.toolbarPercent)
            {
                if (item.isChecked() == false)
                {
                    Analytics.logEvent("Excel", "toolbar", "t_percent");
                    getTableView().setCellStyle9();
                    refreshPanel();
                }
                else
                {
                    Analytics.logEvent("Excel", "toolbar", "t_general");
                    getTableView().setCellStyle0();
                    refreshPanel();
                }
            }
            else if (itemId == AppResources.AppViewIds.toolbarCellColor)
            {
                Analytics.logEvent("Excel", "toolbar", "t_cellcolor");
                setSplitSize(defaultCellColor);
            }
            else if (itemId == AppResources.AppViewIds.toolbarFilter)
            {
                // applyFilter receives the item's current checked state.
                if (item.isChecked() == false)
                {
                    Analytics.logEvent("Excel", "toolbar", "t_filter_false");
                    applyFilter(false);
                    refreshPanel();
                }
                else
                {
                    Analytics.logEvent("Excel", "toolbar", "t_filter_true");
                    applyFilter(true);
                    refreshPanel();
                }
            }
            else if (itemId == AppResources.AppViewIds.toolbarCellColorArrow)
            {
                Analytics.logEvent("Excel", "toolbar", "t_cellcolorselectarrow");
                CheckedColorPickerDialog.create(this, this).show();
            }
            else if (itemId == AppResources.AppViewIds.toolbarZoomNormal)
            {
                Analytics.logEvent("Excel", "toolbar", "t_zoomtonormal");
                getTableView().resetZoom();
            }
            else if (itemId == AppResources.AppViewIds.toolbarPrint)
            {
                Analytics.logEvent("Excel", "toolbar", "t_print");
                exportToPdf();
            }
            else if (itemId == AppResources.AppViewIds.toolbarMergeCells)
            {
                Analytics.logEvent("Excel", "toolbar", "t_merge_cells");
                // The new merge state is the opposite of the current check.
                boolean newState = item.isChecked() == false;
                getTableView().mergeCells(newState);
                refreshPanel();
            }
            else if (itemId == AppResources.AppViewIds.toolbarWrapText)
            {
                Analytics.logEvent("Excel", "toolbar", "t_wrap_text");
                boolean newState = item.isChecked() == false;
                getTableView().formatCells(newState);
                refreshPanel();
            }
            else if (itemId == AppResources.AppViewIds.toolbarNumbers)
            {
                Analytics.logEvent("Excel", "toolbar", "t_numbers");
                toggleNumberKeys();
            }
        }
    }

    /**
     * Ignored until a workbook is loaded. Any Throwable from a command is swallowed, so a failing
     * menu action does not leave this method.
     */
    public void handleSherlockMenuItem(com.actionbarsherlock.view.MenuItem item)
    {
        if (_workBook == null)
        {
            return;
        }
        try
        {
            int itemId = item.getItemId();
            if (itemId == AppResources.AppViewIds.menuUndo)
            {
                // Drag mode is turned off before undo and redo.
                getTableView().setDragMode(false);
                undoEdit();
            }
            else if (itemId == AppResources.AppViewIds.menuRedo)
            {
                getTableView().setDragMode(false);
                redoEdit();
            }
            else if (itemId == AppResources.AppViewIds.menuShapeProperties)
            {
                getTableView().showShapeProperties();
            }
            else if (itemId == AppResources.AppViewIds.menuBringShapeForward)
            {
                getTableView().bringShapeForward();
            }
            else if (itemId == AppResources.AppViewIds.menuOpenFileBrowser)
            {
                openFileBrowser();
            }
            else if (itemId == AppResources.AppViewIds.menuSendShapeBackward)
            {
                getTableView().sendShapeBackward();
            }
            else if (itemId == AppResources.AppViewIds.menuChartDialog)
            {
                showChartDialog2();
            }
        }
        catch (Throwable t)
        {
        }
    }

    @Override
    public void onMenuUpdate(ToolbarMenu menu)
    {
        // Menu state follows refreshEnabled, which applyWorkbook sets to false for chart sheets
        // and true for table sheets.
        updateMenuState(menu, refreshEnabled);
    }

    @Override
    public void onCellSelected(CellAddress address)
    {
        getTableView().selectAndNotify(address.getRow(), address.getColumn());
    }

    /**
     * Does nothing when startCol is 0 and no render is pending. When startCol is 1, the cell is
     * selected directly.
     */
    public void navigateTo(final CellData cell)
    {
        dismissFindProgress();
        TableView tableView = getTableView();

        if (cell.startCol != 0 || tableView.isRenderPending())
        {
            if (cell.startCol == 1)
            {
                tableView.selectAndNotify(cell._row, cell._col);
            }
            else
            {
                // The cell is moved to its merge anchor, or to (0, 0) when mergeStartRow is -1.
                // render records whether that moved it.
                boolean render = false;
                if (cell.mergeStartRow != -1)
                {
                    if (cell._row != cell.mergeStartRow || cell._col != cell.mergeEndRow)
                    {
                        cell._row = cell.mergeStartRow;
                        cell._col = cell.mergeEndRow;
                        render = true;
                    }
                }
                else if (cell._row != 0 || cell._col != 0)
                {
                    cell._row = 0;
                    cell._col = 0;
                    render = true;
                }
                // Once awaitingUpdate is set, no further findNext is started from here.
                if (awaitingUpdate || render == false)
                {
                    if (cell.startCol == 1)
                    {
                        tableView.selectAndNotify(cell._row, cell._col);
                    }
                    else
                    {
                        onTableZoom();
                    }
                }
                else
                {
                    awaitingUpdate = true;
                    findNext();
                }
            }
        }
    }

    /**
     * Renders every sheet of the workbook into the writer at a fixed 100% zoom. Chart sheets and
     * table sheets use separate views, and progress is reported after each sheet. Any Throwable is
     * passed to exportProgress.onError instead of being thrown to the caller.
     */
    public void exportPdf(PdfWriter writer)
    {
        try
        {
            PdfTableView pdfTableView = null;
            PdfChartView pdfChartView = null;

            PdfCanvas canvas = null;

            ColumnModel columnModel = new ColumnModel(this);
            columnModel.setZoom(100);
            int pageWidth = columnModel.scaleValue(getDefaultWidth());
            int pageHeight = columnModel.scaleValue(getPageHeight());
            int leftMargin = columnModel.scaleValue(getHeaderHeight());
            int topMargin = columnModel.scaleValue(getHeaderWidth());
            int sheetCount = _workBook.bmh();

            long doneCount = 0;
            long totalCount = getTotalRowHeight();
            int sheetIndex;

            canvas = new PdfCanvas(writer);
            pdfTableView = new PdfTableView(this);
            // These settings apply to one export only. The field is cleared here, so the next
            // export starts from the PdfTableView defaults.
            if (cellEditor2 != null)
            {
                pdfTableView.setGridlinesEnabled(cellEditor2.selectionChanged);
                pdfTableView.setTextEnabled(cellEditor2.autoRefresh);
                cellEditor2 = null;
            }
            pdfTableView.setCanvas(canvas);

            pdfTableView.layout(leftMargin, topMargin,
                                pageWidth - leftMargin, pageHeight - topMargin);
            // The canvas origin is moved to the margin corner for the whole export and moved back
            // after the loop. Only the success path moves it back.
            canvas.translate(leftMargin, topMargin);
            pdfTableView.setScalePercent(100);

            for (sheetIndex = 0; sheetIndex < sheetCount; sheetIndex++)
            {
                org.apache.poi.hssf.usermodel.aj sheet = _workBook.FP(sheetIndex);
                String sheetName = _workBook.fz(sheetIndex);
                // Each sheet draws between save() and restoreToCount(), so a transform or clip
                // left by one sheet cannot shift the next one.
                int state = canvas.save();

                if (sheet.Bq())
                {
                    if (pdfChartView == null)
                    {
                        pdfChartView = new PdfChartView(this);
                        // The chart view is created on the first chart sheet and reused for the
                        // rest. Unlike the table view, it is inset by twice the margins.
                        pdfChartView.layout(leftMargin, topMargin,
                                            pageWidth - 2 * leftMargin, pageHeight - 2 * topMargin);
                    }
                    if (sheet.blO() <= 0)
                    {
                        pdfChartView.setChart(_workBook, null, sheetIndex);
                    }
                    else
                    {
                        org.apache.poi.hssf.usermodel.h chart = sheet.Bu(0);
                        pdfChartView.setChart(_workBook, chart, sheetIndex);
                    }
                    pdfChartView.drawChart(canvas, pageWidth, pageHeight, this);
                    // Each chart sheet counts as a fixed 20 progress units, and a table sheet
                    // counts as blQ() + 1. Both are measured against getTotalRowHeight().
                    doneCount += 20;
                }
                else
                {
                    pdfTableView.showSheet(sheetIndex, _workBook);
                    pdfTableView.exportTiles(this, pageWidth, pageHeight, exportProgress,
                                             doneCount, totalCount, topMargin, sheetName);
                    doneCount += sheet.blQ() + 1;
                }
                canvas.restoreToCount(state);

                // The product 100 * doneCount is computed in long before the cast, so large row
                // counts cannot overflow int. For example, totalCount 200 after one chart sheet
                // (20) and one table sheet whose blQ() is 79 (80) gives doneCount 100 and reports
                // 50. A totalCount of 0 makes this long division throw ArithmeticException, which
                // the catch block reports through onError.
                int percent = (int)((100 * doneCount) / totalCount);
                exportProgress.reportProgress(percent);
            }
            if (_workBook != null)
            {
                _workBook.a(getTableView());
            }
            canvas.translate(-leftMargin, -topMargin);
            System.gc();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            // A failure in this cleanup call is swallowed, so onError still receives the original
            // throwable.
            try
            {
                if (_workBook != null)
                {
                    _workBook.a(getTableView());
                }
            }
            catch (Throwable t1)
            {
            }
            exportProgress.onError(t);
            System.gc();
        }
    }

    /**
     * The whole write and the decrypter update happen while holding lock. Threads waiting on lock
     * are woken only after decrypter matches the format just written.
     */
    public void importFile(File file, String fileExt, String charset)
    {
        synchronized (lock)
        {
            // Extensions are matched with exact, case-sensitive equals. Anything other than ".csv"
            // or ".xls" takes the archive branch.
            if (fileExt.equals(".csv"))
            {
                exportFile(file, charset);
                decrypter = null;
            }
            else if (fileExt.equals(".xls"))
            {
                OleExporter oleExporter = new OleExporter(
                    this, _workBook, document._dataFilePath, getPendingAction(), getTempFiles());
                oleExporter.exportFile(file);
                decrypter = null;
            }
            else
            {
                ArchiveExporter exporter = ArchiveExporter.create(
                                               this, _workBook, document._dataFilePath, getPendingAction());
                if (fileExt.equals(".xlsm"))
                {
                    exporter.setFlat(true);
                }
                exporter.exportFile(file);
                // decrypter is kept only when the archive exporter is an EncryptedWorkbookWriter.
                // It is null after every other format.
                if (exporter instanceof EncryptedWorkbookWriter)
                {
                    decrypter = ((EncryptedWorkbookWriter)exporter).getDecrypter();
                }
                else
                {
                    decrypter = null;
                }
            }
            // If an exporter throws, this line is not reached and decrypter keeps its previous
            // value. The monitor is still released on exit.
            lock.notifyAll();
        }
    }

    /**
     * The command runs and is then handed to the workbook. Any failure is shown as an error dialog
     * instead of being thrown.
     */
    public void insertImage(String location, String imageId,
                            String ext, int mime, IntRect frame)
    {
        try
        {
            InsertImageCommand command = new InsertImageCommand();
            command.insertImage(this, _workBook, location, imageId, ext, mime, frame);
            _workBook.c(command);
            refreshMenuAsync();
        }
        catch (Throwable t)
        {
            ErrorDialogs.showActivityError(this, t);
        }
    }

    @Override
    public void onChartDataChanged(String s, org.apache.poi.hssf.usermodel.f cellStyle, int row, int col)
    {
        if (getTableView() != null)
        {
            getTableView().updateCellText(s, cellStyle, row, col);
        }
    }

    @Override
    public void onValidationChanged(org.apache.poi.hssf.usermodel.a_2 validation)
    {
        try
        {
            getTableView().applyStyle(validation);
        }
        catch (Throwable t)
        {
            ErrorDialogs.showActivityError(this, t);
        }
    }

    /**
     * IOException from B() ends the load. Every error is reported only when the user has not
     * pressed back, so a load abandoned with back fails silently.
     */
    @Override
    public void onLoaded(an workBook)
    {
        try
        {
            try
            {
                workBook.B(this);
            }
            catch (IOException ie)
            {
                if (backPressed == false)
                {
                    onError(ie);
                }
                return;
            }

            TableView.TableViewState tableViewState = null;
            // Reuse a previously saved view state, if there is one
            Object recoveryData = ignoreSavedState() ? null : loadRecentState();
            if (recoveryData instanceof TableView.TableViewState)
            {
                tableViewState = (TableView.TableViewState)recoveryData;
            }
            workBook.bmy();
            // Applying the workbook touches views, so it is posted to the UI thread rather than
            // run on the loader's thread.
            runOnUiThread(new TableStateRestoreTask(workBook, tableViewState));
        }
        catch (Throwable t)
        {
            if (backPressed == false)
            {
                onError(t);
            }
        }
    }

    /**
     * Installs a loaded workbook as the current one and shows its active sheet. It is synchronized
     * on the activity.
     */
    public synchronized void applyWorkbook(an workBook, TableView.TableViewState tableViewState)
    {
        ChartView chartView;

        // The charset is read before loader is cleared on the next line; afterwards it is no
        // longer reachable.
        if (loader instanceof CsvImportTask)
        {
            CsvImportTask csv = (CsvImportTask)loader;
            charset = csv.getCharset();
        }

        loader = null;
        _workBook = workBook;
        if (_workBook.bOY)
        {
            document._importerFileType = ".xlsm";
        }
        _workBook.b(this);
        this.password = workBook.apz();

        if (_workBook.bmC())
        {
            _workBook.bmv();
        }

        _workBook.bmD();

        refreshSheetTabs();
        refreshPanel();

        hideLoadProgress();

        // The data file is closed once the workbook is applied. A close failure is ignored and the
        // reference is dropped either way.
        if (dataFile != null)
        {
            try
            {
                dataFile.close();
            }
            catch (IOException e)
            {
                // ignored
            }
            dataFile = null;
        }

        TableView tableView = getTableView();

        // An index from activeSheetIndex is used once and reset to -1. Otherwise DI() is used, and
        // if DI() throws the index stays 0.
        int sheetPosition = 0;
        if (activeSheetIndex != -1)
        {
            sheetPosition = activeSheetIndex;
            activeSheetIndex = -1;
        }
        else
        {
            try { sheetPosition = workBook.DI(); }
            catch (Throwable t)
            {
            }
        }
        // Out-of-range indexes fall back to the first sheet. For example, 5 with three sheets
        // becomes 0, and so does -2.
        if (sheetPosition < 0)
        {
            sheetPosition = 0;
        }
        if (sheetPosition >= workBook.bmh())
        {
            sheetPosition = 0;
        }

        org.apache.poi.hssf.usermodel.aj sheet = workBook.FP(sheetPosition);

        selectSheetTab(sheetPosition);

        // For a chart sheet the first chart is shown, or null when blO() is not positive. Refresh
        // is disabled for chart sheets.
        if (sheet.Bq())
        {
            chartView = (ChartView)findViewById(AppResources.AppViewIds.chartView);
            if (sheet.blO() <= 0)
            {
                chartView.showChartAt(_workBook, null, sheetPosition, sheetPosition);
            }
            else
            {
                org.apache.poi.hssf.usermodel.h chartModel = sheet.Bu(0);
                chartView.showChartAt(_workBook, chartModel, sheetPosition, sheetPosition);
            }
            chartView.setBackHandled(false);
            enterTableMode();
            setRefreshEnabled(false);
        }
        else
        {
            tableView.showSheet(sheetPosition, _workBook);

            // The state held in the field takes priority over the recovered state passed in. The
            // field is cleared after use, so it is applied only once.
            if (this.tableViewState != null)
            {
                // Zoom is set before the rest of the state is restored. A failed restore therefore
                // still leaves the saved zoom in place.
                tableView.setZoom(this.tableViewState._zoom);
                try
                {
                    tableView.restoreViewState(this.tableViewState);
                }
                catch (Throwable t)
                {
                }
                this.tableViewState = null;
                // The restored state may change the active sheet, so the tab bar is synced to the
                // table view.
                selectSheetTab(tableView.getActiveSheetIndex());
            }
            else if (tableViewState != null)
            {
                tableView.setZoom(tableViewState._zoom);
                try
                {
                    tableView.restoreViewState(tableViewState);
                }
                catch (Throwable t)
                {
                }
                selectSheetTab(tableView.getActiveSheetIndex());
            }
            enterEditMode();
            tableView.requestFocus();
            setRefreshEnabled(true);
        }

        try
        {
            if (isAccountUri())
            {
                getTableView().undoOrRedo(false);
            }
        }
        catch (Throwable t)
        {
        }

        // The status listener is attached only after the sheet and any saved state are in place.
        tableView.setStatusListener((TableView.StatusListener) this);

        DocumentRecoveryManager.markLoaded(this, tempFiles.getTempDir().getPath());

        onWorkbookShown();
        // A pending activity result is finished only after the workbook is shown and recovery is
        // marked loaded.
        if (hasActivityResult)
        {
            finishPendingResult();
        }
    }

    @Override
    public void onGraphicsChanged(org.apache.poi.hssf.usermodel.g fill)
    {
        try
        {
            getTableView().applyFormatting(fill, null);
        }
        catch (Throwable t)
        {
            ErrorDialogs.showActivityError(this, t);
        }
    }

    @Override
    public void applyShape(org.apache.poi.hssf.usermodel.g shadow, org.apache.poi.hssf.usermodel.c autoColor)
    {
        try
        {
            getTableView().applyFormatting(shadow, autoColor);
        }
        catch (Throwable t)
        {
            ErrorDialogs.showActivityError(this, t);
        }
    }

    @Override
    public void applyShapeFlag(org.apache.poi.hssf.usermodel.g fill, boolean autoColor)
    {
        try
        {
            getTableView().applyFormatFlag(fill, autoColor);
        }
        catch (Throwable t)
        {
            ErrorDialogs.showActivityError(this, t);
        }
    }

    /**
     * While the chart view is not showing, the change is applied to the table view and the menu is
     * refreshed. Otherwise the chart view is updated. The table branch does nothing when there is
     * no table view.
     */
    @Override
    public void onShapeChanged(org.apache.poi.hssf.usermodel.h chartModel)
    {
        ChartView chartView = (ChartView)findViewById(AppResources.AppViewIds.chartView);
        if (chartView == null || !chartView.isShown())
        {
            TableView tableView = getTableView();
            if (tableView != null)
            {
                _workBook.eJu = true;
                tableView.applyPendingShapeChanges();
                tableView.invalidate();
                refreshMenuAsync();
            }
        }
        else
        {
            chartView.updateChart(chartModel);
        }
    }

    @Override
    public void insertChart(org.apache.poi.hssf.usermodel.h chartModel, int shapeId)
    {
        try
        {
            TableView tableView = getTableView();
            if (tableView != null)
            {
                // The chart command is given the currently visible range.
                IntRect rect = tableView.getVisibleRange();
                InsertChartInSheetCommand command = new InsertChartInSheetCommand();
                command.insertChart(this, _workBook, chartModel,
                                    shapeId, rect);
                _workBook.c(command);
                refreshMenuAsync();
            }
        }
        catch (Throwable t)
        {
            ErrorDialogs.showActivityError(this, t);
        }
    }

    /**
     * When empty is true no toast is shown, but the cache is still cleared and the table redrawn.
     * anchorRow is used both to pick the plural form and as the displayed number.
     */
    public void showCountToast(boolean empty, CellData cellData)
    {
        dismissReplaceProgress();
        getTableView().clearCacheAndRedraw();
        if (!empty)
        {
            String msg = getResources().getQuantityString(
                             AppResources.AppPlurals.countMessage, cellData.anchorRow, cellData.anchorRow);
            // The prefix is added only when the layout is not dirty.
            if (getTableView().isLayoutDirty() == false)
            {
                msg = getString(AppResources.AppStrings.countPrefix) + msg;
            }
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true only when neither editor had focus and the key started editing. Committing an
     * edit returns false.
     */
    protected boolean handleEnterKey(int keyCode, KeyEvent event)
    {
        boolean handled = false;
        HandleEnterEditText cellText = getCellText();
        HandleEnterEditText inlineText = getInlineCellText();
        if (cellText.hasFocus())
        {
            cellText.onEnterPressed();
            setEditing(false);
            commitCellEdit();
        }
        else if (inlineText != null && inlineText.hasFocus())
        {
            if (inlineText != null && inlineText.hasFocus())
            {
                inlineText.onEnterPressed();
                setEditing(false);
                commitCellEdit();
            }
        }
        else
        {
            // Neither editor has focus: start editing in the cell text field
            cellText.requestFocus();
            cellText.onEnterPressed();
            showKeyboard();
            handled = true;
        }
        return handled;
    }

    /**
     * Sets the cell editor text on the thread that runs it. A null text becomes "", and the caret
     * goes to the end unless all text is selected.
     */
    protected class CellTextSetter implements Runnable
    {
        String _text = "";
        boolean selectAllText = false;

        public CellTextSetter(String text, boolean selectAll)
        {
            _text = text;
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
                InlineCellText inlineText = getInlineCellText();
                CellText cellText = getCellText();
                cellText.setCellText(_text);
                updateFormulaHint(cellText.getText());
                if (selectAllText)
                {
                    cellText.selectAll();
                }
                else
                {
                    int pos = 0;
                    if (_text != null)
                    {
                        pos = _text.length();
                    }
                    cellText.setSelection(pos, pos);
                }
                // The inline editor's changed flag is cleared after the text is set. Any exception
                // in this runnable is swallowed.
                inlineText.clearTextChanged();
            }
            catch (Throwable t)
            {

            }
        }
    }

    /**
     * Reopens the file with the entered password. Cancelling the dialog finishes the activity.
     */
    protected class PasswordCallback implements PasswordDialog.PasswordListener
    {
        private Uri fileUri;

        public PasswordCallback(Uri fileUri)
        {
            this.fileUri = fileUri;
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
                onError(t);
            }
        }

        @Override
        public void onPasswordCancelled()
        {
            finish();
        }
    }

    class ChartEditListener implements ChartListDialog.ChartListListener
    {
        @Override
        public void onChartChosen(int sheet)
        {
            refreshCellChart(sheet);
        }

        @Override
        public void cancel()
        {
        }
    }

    class SheetChangeListener implements SheetNameListDialog.SheetNameListListener
    {
        /**
         * Choosing the active sheet does nothing unless the chart view is showing; in that case
         * the sheet is selected again.
         */
        @Override
        public void onSheetNameChosen(int sheet)
        {
            if (getActiveSheetIndex() != sheet)
            {
                selectSheet(sheet);
                selectSheetTab(sheet);
            }
            else
            {
                ChartView chartView = (ChartView)findViewById(AppResources.AppViewIds.chartView);
                if (chartView != null && chartView.isShown())
                {
                    selectSheet(sheet);
                    selectSheetTab(sheet);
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

        public ColumnSelectTask(int columnIndex)
        {
            index = columnIndex;
        }

        @Override
        public void run()
        {
            setProgressValue(index);
        }
    }

    class IndexedAltCallRunnable implements Runnable
    {
        private int messageResId;

        public IndexedAltCallRunnable(int messageId)
        {
            this.messageResId = messageId;
        }

        @Override
        public void run()
        {
            showToast(messageResId);
        }
    }

    class ProgressRunnable implements Runnable
    {
        private boolean visible;

        public ProgressRunnable(boolean visibility)
        {
            this.visible = visibility;
        }

        @Override
        public void run()
        {
            // Showing the bar also resets progress to 0.
            if (this.visible)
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

        public TableStateRestoreTask(an workBook, TableView.TableViewState viewState)
        {
            this.workBook = workBook;
            this.viewState = viewState;
        }

        @Override
        public void run()
        {
            applyWorkbook(workBook, viewState);
        }
    }

    /**
     * applyTableSelection runs on this separate thread, not on the UI thread.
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
    }

    /**
     * Runs on the Timer's thread, not the UI thread.
     */
    private class DelayedTask extends TimerTask
    {
        private int sheetIndex = 0;

        public DelayedTask(int index)
        {
            this.sheetIndex = index;
        }

        @Override
        public void run()
        {
            selectSheetLater(sheetIndex);
        }
    }

    private class CancelListener implements DialogInterface.OnCancelListener
    {
        @Override
        public void onCancel(DialogInterface dialogInterface)
        {
            cancelSelection();
        }
    }
}
