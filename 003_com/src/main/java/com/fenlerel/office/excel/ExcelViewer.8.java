package com.fenlerel.office.excel;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.animation.Animation;
import com.actionbarsherlock.view.MenuItem;
import com.fenlerel.android.ui.MSToolbar;
import com.fenlerel.customUi.ColorPicker;
import com.fenlerel.office.AboutDialog;
import com.fenlerel.office.DeleteConfirmationDialog;
import com.fenlerel.office.PasswordConfirmDialog;
import com.fenlerel.office.PasswordDialog;
import com.fenlerel.office.R;
import com.fenlerel.office.RegistrationHelper;
import com.fenlerel.office.analytics.Analytics;
import com.fenlerel.office.excel.export.Exporter;
import com.fenlerel.office.excel.loader.WorkbookLoader;
import com.fenlerel.office.excel.tableView.ChartView;
import com.fenlerel.office.excel.tableView.TableView;
import com.fenlerel.office.excel.ui.CellText;
import com.fenlerel.office.excel.ui.ChartListDialog;
import com.fenlerel.office.excel.ui.ErrorDialog;
import com.fenlerel.office.excel.ui.InlineCellText;
import com.fenlerel.office.excel.ui.ItemChoiceDialog;
import com.fenlerel.office.excel.ui.NameDialog;
import com.fenlerel.office.excel.ui.RangeDialog;
import com.fenlerel.office.excel.ui.ReplaceDialog;
import com.fenlerel.office.excel.ui.SelectionPopup;
import com.fenlerel.office.excel.ui.SheetNameListDialog;
import com.fenlerel.office.excel.ui.ToolbarHandler;
import com.fenlerel.office.excel.ui.ZoomDialog;
import com.fenlerel.office.ui.ActivityWithToolbar;
import com.fenlerel.office.ui.DocumentHandler;
import com.fenlerel.office.ui.FindBar;

import org.apache.poi.hssf.usermodel.an;

public class ExcelViewer extends ActivityWithToolbar
    implements DialogInterface.OnDismissListener,
               View.OnClickListener,
               View.OnFocusChangeListener,
               Animation.AnimationListener,
               MSToolbar.MenuListener,
               ColorPicker.CheckedColorListener,
               ViewerEvents.Listener,
               GoToCellDialog.GoToCellListener,
               WorkbookLoader.LoaderListener,
               Exporter.ExportListener,
               TableView.StatusListener,
               TableView.TextCallback,
               TableView.ViewCallback,
               CellText.TextListener,
               CellText.EditorListener,
               InlineCellText.HeightListener,
               InlineCellText.SelectionListener,
               SelectionPopup.OnSelectionListener,
               NameDialog.Listener,
               ErrorDialog.Listener,
               RangeDialog.RangeListener,
               ReplaceDialog.Listener,
               ItemChoiceDialog.Listener,
               ToolbarHandler,
               ZoomDialog.Listener,
               DocumentHandler,
               FindBar.Listener,
               FindBar.CloseListener,
               org.apache.poi.hssf.usermodel.y.b
{
    /**
     * Runnable that sets the chrome to shown or hidden and then lays the table out again.
     */
    protected class LayoutRefreshTask implements Runnable
    {
        /**
         * True shows the chrome and false hides it. The constructor always overwrites this
         * default.
         */
        boolean fullRefresh = true;

        public LayoutRefreshTask(boolean showChrome)
        {
            fullRefresh = showChrome;
        }

        public void run()
        {
            // Any failure here is swallowed. If showing or hiding the chrome throws, the layout
            // and redraw below are skipped for this run, and nothing reaches the thread that ran
            // the task.
            try {
                cancelDismissTimer();

                if (fullRefresh)
                    showChrome();
                else
                    hideChrome();

                // Showing or hiding the chrome changes the space left for the table, so the table
                // is measured again and then redrawn.
                getTableView().requestLayout();
                getTableView().invalidate();
            }
            catch (Throwable t) {
            }
        }
    }

    /**
     * Runnable that commits the table view's pending edit.
     */
    protected class TableRedrawRunnable implements Runnable
    {
        public void run()
        {
            getTableView().commitEdit();
        }
    }

    /**
     * Runnable that puts the given text into the cell editor and selects all of it or moves the
     * caret to the end.
     */
    protected class CellTextSetter implements Runnable
    {
        String _text = "";
        boolean selectAllText = false;

        public CellTextSetter(String text, boolean bSelectAllText)
        {
            _text = text;
            // A null text becomes the empty string, so setContent and the caret position never see
            // null. With empty text the caret goes to 0.
            if (_text == null)
                _text = "";

            selectAllText = bSelectAllText;
        }

        public void run()
        {
            // Any failure while filling the editor is swallowed, leaving the editor as far as it
            // got.
            try {
                InlineCellText cellText0 = getInlineCellText();
                CellText cellText = getCellText();

                cellText.setContent(_text);
                // The hint is built from the text as the editor holds it after setContent, not
                // from the raw argument.
                updateFormulaHint(cellText.getText());

                // Either everything is selected, or the caret is placed after the last character.
                // For example, "=SUM(" puts the caret at 5.
                if (selectAllText)
                    cellText.selectAll();
                else {
                    int len = 0;
                    if (_text != null)
                        len = _text.length();

                    cellText.setSelection(len, len);
                }

                // Cleared last, after the content and caret are set, so this programmatic update
                // does not leave the inline editor flagged as changed.
                cellText0.clearTextChanged();
            }
            catch (Throwable t) {
            }
        }
    }

    protected class PasswordCallback implements PasswordDialog.Listener
    {
        /**
         * Kept so the same document can be opened again once a password is entered.
         */
        private Uri fileUri;

        public PasswordCallback(Uri uri)
        {
            fileUri = uri;
        }

        @Override
        public void onPasswordEntered(String password)
        {
            // Errors from opening with the entered password go to handleOpenError instead of
            // escaping the dialog callback.
            try {
                openWithEncoding(fileUri, password);
            }
            catch (Throwable t) {
                handleOpenError(t);
            }
        }

        @Override
        public void onPasswordCancelled()
        {
            // Without a password the document cannot be opened, so cancelling closes the activity.
            finish();
        }
    }

    boolean fullScreen = false;

    @Override
    protected void onPause()
    {
        // The workbook is flushed before the superclass pause handling. After onPause returns, the
        // process may be stopped without further callbacks.
        flushWorkbook();
        super.onPause();
    }

    /**
     * The first, second and third options map to deleting the row, deleting the column and
     * clearing the cell. Each failure is shown to the user. Cancelling does nothing.
     */
    class ChartOperationListener implements OptionsDialog.OptionsListener
    {

        @Override
        public void cancel()
        {
        }

        @Override
        public void onSecondOption()
        {
            try {
                getTableView().deleteColumn();
            }
            catch (Throwable e) {
                showException(e);
            }
        }

        @Override
        public void onFirstOption()
        {
            try {
                getTableView().deleteRow();
            }
            catch (Throwable e) {
                showException(e);
            }
        }

        @Override
        public void onThirdOption()
        {
            try {
                getTableView().clearCell();
            }
            catch (Throwable e) {
                showException(e);
            }
        }
    }

    class ChartDeleteListener implements DeleteConfirmationDialog.Listener, ChartListDialog.Listener
    {
        /**
         * Set in onChartSelected before the confirmation dialog is shown. delete() acts on the
         * most recently selected chart.
         */
        private int _chartIdx;

        @Override
        public void cancel()
        {
        }

        @Override
        public void delete()
        {
            deleteChart(_chartIdx);
        }

        @Override
        public void onChartSelected(int index)
        {
            int sheetIndex = getCurrentSheetIndex();
            // The index is the chart's position within the current sheet.
            String chartName = _workBook.FP(sheetIndex).fy(index);
            // charts without a name are shown by their 1-based position
            String title = chartName == null || chartName.length() == 0
                ? "Chart " + Integer.toString(index + 1) : chartName;
            _chartIdx = index;
            DeleteConfirmationDialog.create(ExcelViewer.this, this, title, R.string.delete_chart_title,
                R.string.delete_chart_message).show();
        }

        @Override
        public void onDialogClosed()
        {
        }
    }

    class ChartSelectListener implements ChartListDialog.Listener
    {
        @Override
        public void cancel()
        {
        }

        @Override
        public void onChartSelected(int index)
        {
            showChart(index);
        }
    }

    class SheetChangeListener implements SheetNameListDialog.Listener
    {
        @Override
        public void cancel()
        {
        }

        @Override
        public void onSheetSelected(int index)
        {
            // Picking a different sheet always switches to it. Picking the current sheet does
            // nothing unless the chart view is visible.
            if (getCurrentSheetIndex() != index) {
                setActiveSheet(index);
                refreshSheetTabs(index);
            }
            else {
                // the same sheet is reopened only while a chart is shown over it
                ChartView chartView = (ChartView) findViewById(R.id.chart_view);
                if (chartView != null && chartView.isShown()) {
                    setActiveSheet(index);
                    refreshSheetTabs(index);
                }
            }
        }
    }

    /**
     * Wraps handleAction so an action id can be run later as a Runnable.
     */
    class ActionRunnable implements Runnable
    {
        private int action;

        public ActionRunnable(int action)
        {
            this.action = action;
        }

        @Override
        public void run()
        {
            handleAction(action);
        }
    }

    /**
     * Wraps openDocument so opening a uri can be run later as a Runnable.
     */
    class OpenDocumentRunnable implements Runnable
    {
        private Uri uri;

        public OpenDocumentRunnable(Uri uri)
        {
            this.uri = uri;
        }

        @Override
        public void run()
        {
            openDocument(uri);
        }
    }

    /**
     * Shows the progress bar, starting from 0, or hides it, when run.
     */
    class ProgressVisibilityRunnable implements Runnable
    {
        private boolean show;

        public ProgressVisibilityRunnable(boolean show)
        {
            this.show = show;
        }

        @Override
        public void run()
        {
            // The percentage is reset to 0 each time the bar is shown, so a value from an earlier
            // run is not displayed.
            if (show) {
                setProgressBarVisibility(true);
                setProgressPercent(0);
            }
            else {
                setProgressBarVisibility(false);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        switch (id) {
        case 4:
            {
                // Dialog 4 is the one opened by the protect item. It is pre-filled from the
                // workbook only when one is loaded, and is otherwise shown as it is.
                if (_workBook != null)
                    ((PasswordConfirmDialog) dialog).setInitialPassword(_workBook.apz());
            }
            break;
        case 3:
            // Dialog 3 reports its dismissal back to this activity's onDismiss.
            dialog.setOnDismissListener(this);
            break;
        default:
            super.onPrepareDialog(id, dialog);
            break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // With no workbook loaded, every item is consumed and nothing runs, including close and
        // home.
        if (_workBook == null)
            return true;

        // Stays true for every item handled here. Only ids that match no branch are passed to the
        // superclass, which decides the result.
        boolean res = true;

        int itemID = item.getItemId();
        if (itemID == R.id.fit_column) {
            Analytics.logEvent("Excel", "menu", "excel_fit_column");

            getTableView().showProgressDialog(this);
        } else if (itemID == R.id.filter) {
            // set auto filter for the selected range
            Analytics.logEvent("Excel", "menu", "excel_filter_menu");

            applyFilter(false);
        } else if (itemID == R.id.remove_filter) {
            // remove auto filter for the selected range
            Analytics.logEvent("Excel", "menu", "excel_removefilter_menu");

            applyFilter(true);
        } else if (itemID == R.id.cell_content) {
            Analytics.logEvent("Excel", "menu", "excel_cell_content");
            showInfoDialog();
        } else if (itemID == R.id.edit_comment) {
            Analytics.logEvent("Excel", "menu", "excel_edit_comment");
            showRangeDialog();
        } else if (itemID == R.id.insert_comment) {
            Analytics.logEvent("Excel", "menu", "excel_insert_comment");
            showRangeDialog();
        } else if (itemID == R.id.edit) {
            ChartView rv = (ChartView) findViewById(R.id.chart_view);
            if (rv != null && rv.isShown()) {
                Analytics.logEvent("Excel", "menu", "excel_edit");
                editChart();
            }
        } else if (itemID == R.id.save_button ||
                   itemID == R.id.save) {
            Analytics.logEvent("Excel", "menu", "excel_save");
            save();
        } else if (itemID == R.id.save_as) {
            Analytics.logEvent("Excel", "menu", "excel_save_as");
            chooseSaveFolder();
        } else if (itemID == android.R.id.home ||
                   itemID == R.id.close) {
            Analytics.logEvent("Excel", "menu", "excel_close");
            onBackRequested(false);
        } else if (itemID == R.id.new_file) {
            Analytics.logEvent("Excel", "menu", "excel_newfile");
            prepareForSave();
        } else if (itemID == R.id.open_file) {
            Analytics.logEvent("Excel", "menu", "excel_openfile");

            onSaveRequested();
        } else if (itemID == R.id.recalculate) {
            Analytics.logEvent("Excel", "menu", "excel_recalculate");

            getTableView().undoOrRedo(true);
        } else if (itemID == R.id.change_sheet_toolbar ||
                   itemID == R.id.change_sheet_button ||
                   itemID == R.id.change_sheet) {
            Analytics.logEvent("Excel", "menu", "excel_change_sheet");
            // Drag selection is switched off before most actions that open a dialog or change the
            // sheet. Only start_select switches it on.
            getTableView().setDragMode(false);

            new SheetNameListDialog(this, _workBook, new SheetChangeListener()).show();

        } else if (itemID == R.id.rename_sheet) {
            Analytics.logEvent("Excel", "menu", "excel_rename_sheet");

            showRenameDialog();
        } else if (itemID == R.id.insert_sheet) {
            Analytics.logEvent("Excel", "menu", "excel_insert_sheet");
            getTableView().setDragMode(false);

            showRenameSheetDialog();
        } else if (itemID == R.id.go_to_cell) {
            Analytics.logEvent("Excel", "menu", "go_to_cell");

            showSheetDialog();
        } else if (itemID == R.id.help) {
            Analytics.logEvent("Excel", "menu", "excel_help");

            showHelp();
        } else if (itemID == R.id.search) {
            Analytics.logEvent("Excel", "menu", "excel_search");

            showSearchDialog();
        } else if (itemID == R.id.about) {
            Analytics.logEvent("Excel", "menu", "excel_about");

            AboutDialog.create(this).show();
        } else if (itemID == R.id.full_screen ||
                   itemID == R.id.full_screen_button) {
            Analytics.logEvent("Excel", "menu", "excel_full_screen");
            // Each press flips the current full screen state.
            setFullScreen(!fullScreen);
        } else if (itemID == R.id.freeze) {
            getTableView().setDragMode(false);
            TableView tv = getTableView();
            // When the table is frozen, this item finishes editing. Otherwise it opens the options
            // dialog.
            if (tv.isFrozen()) {
                Analytics.logEvent("Excel", "menu", "excel_unfreeze");

                try {
                    tv.finishEditing();
                }
                catch (Throwable t) {
                    showException(t);
                }
            }
            else {
                Analytics.logEvent("Excel", "menu", "excel_freeze");

                OptionsDialog dlg =
                    new OptionsDialog(this, new ExcelViewer.ChartOperationListener());

                dlg.show();
            }
        } else if (itemID == R.id.change_chart ||
                   itemID == R.id.change_chart_button ||
                   itemID == R.id.chart_type) {
            Analytics.logEvent("Excel", "menu", "excel_change_chart");
            getTableView().setDragMode(false);

            showChartDialog();
        } else if (itemID == R.id.insert_chart) {
            Analytics.logEvent("Excel", "menu", "excel_insert_chart");
            getTableView().setDragMode(false);

            showRangeDialog(false);
        } else if (itemID == R.id.insert_chartsheet) {
            Analytics.logEvent("Excel", "menu", "excel_insert_chartsheet");
            getTableView().setDragMode(false);

            showRangeDialog(true);
        } else if (itemID == R.id.register) {
            Analytics.logEvent("Excel", "menu", "excel_register");

            RegistrationHelper.showRegistrationIfNeeded(this, getIntent());
        } else if (itemID == R.id.undo ||
                   itemID == R.id.undo_button) {
            Analytics.logEvent("Excel", "menu", "excel_undo");
            getTableView().setDragMode(false);

            undoEdit();
        } else if (itemID == R.id.redo ||
                   itemID == R.id.redo_button) {
            Analytics.logEvent("Excel", "menu", "excel_redo");
            getTableView().setDragMode(false);

            redoEdit();
        } else if (itemID == R.id.insert_row) {
            Analytics.logEvent("Excel", "menu", "excel_insert_row");
            getTableView().setDragMode(false);

            insertRow();
        } else if (itemID == R.id.insert_column) {
            Analytics.logEvent("Excel", "menu", "excel_insert_column");
            getTableView().setDragMode(false);

            runTableEdit();
        } else if (itemID == R.id.insert_function) {
            Analytics.logEvent("Excel", "menu", "excel_insert_function");
            getTableView().setDragMode(false);

            showSortDialog();
        } else if (itemID == R.id.cut) {
            Analytics.logEvent("Excel", "menu", "excel_cut");
            getTableView().setDragMode(false);

            saveDocument();
        } else if (itemID == R.id.copy) {
            Analytics.logEvent("Excel", "menu", "excel_copy");
            getTableView().setDragMode(false);

            writeWorkbook();
        } else if (itemID == R.id.paste) {
            Analytics.logEvent("Excel", "menu", "excel_paste");
            getTableView().setDragMode(false);

            loadWorkbook();
        } else if (itemID == R.id.select_all) {
            Analytics.logEvent("Excel", "menu", "excel_select_all");
            getTableView().setDragMode(false);

            getTableView().selectAll();
            getTableView().requestFocus();
        } else if (itemID == R.id.delete) {
            Analytics.logEvent("Excel", "menu", "excel_delete");
            getTableView().setDragMode(false);

            ItemChoiceDialog.showFontDialog(this, this);
        } else if (itemID == R.id.zoom) {
            Analytics.logEvent("Excel", "menu", "excel_zoom");

            ItemChoiceDialog.showBorderDialog(this, this);
        } else if (itemID == R.id.format_cells) {
            Analytics.logEvent("Excel", "menu", "excel_formatcells");
            getTableView().setDragMode(false);

            ItemChoiceDialog.showAlignDialog(this, this);
        } else if (itemID == R.id.format_row) {
            Analytics.logEvent("Excel", "menu", "excel_formatrow");
            getTableView().setDragMode(false);

            ItemChoiceDialog.showPatternDialog(this, this);
        } else if (itemID == R.id.format_column) {
            Analytics.logEvent("Excel", "menu", "excel_formatcolumn");
            getTableView().setDragMode(false);

            ItemChoiceDialog.showColorDialog(this, this);
        } else if (itemID == R.id.sort) {
            Analytics.logEvent("Excel", "menu", "excel_sort");
            getTableView().setDragMode(false);

            sort();
        } else if (itemID == R.id.clear_formats) {
            Analytics.logEvent("Excel", "menu", "excel_clear_formats");
            getTableView().setDragMode(false);

            applyWrapText();
        } else if (itemID == R.id.clear_contents) {
            Analytics.logEvent("Excel", "menu", "excel_clearcontents");

            clearAll();
        } else if (itemID == R.id.start_select) {
            Analytics.logEvent("Excel", "menu", "excel_start_select");

            getTableView().setDragMode(true);
        } else if (itemID == R.id.end_select) {
            Analytics.logEvent("Excel", "menu", "excel_end_select");

            getTableView().setDragMode(false);
        } else if (itemID == R.id.commit_cell) {
            Analytics.logEvent("Excel", "menu", "excel_commitcell");
            getTableView().setDragMode(false);

            // The text is committed first. Focus then goes back to the table, so hiding the
            // keyboard does not leave the editor focused.
            commitCellText(false, true);

            getTableView().requestFocus();
            hideKeyboard();
        } else if (itemID == R.id.cancel_cell) {
            Analytics.logEvent("Excel", "menu", "excel_cancelcell");
            getTableView().setDragMode(false);

            // Same order as commit: the editor is closed before focus returns to the table and the
            // keyboard is hidden.
            closeInlineEditor();

            getTableView().requestFocus();
            hideKeyboard();
        } else if (itemID == R.id.function_in_cell) {
            Analytics.logEvent("Excel", "menu", "excel_functionincell");
            getTableView().setDragMode(false);

            showSortDialog();
        } else if (itemID == R.id.protect) {
            Analytics.logEvent("Excel", "menu", "excel_protect");
            // The dialog itself is prepared in onPrepareDialog on each show, so it picks up the
            // workbook's current value.
            showDialog(4);
        } else if (itemID == R.id.format_cells_number) {
            Analytics.logEvent("Excel", "menu", "excel_formatcellsnumber");

            // The short argument selects the dialog type. Number uses 0 and font uses 2.
            showDialogOfType((short) 0);
        } else if (itemID == R.id.format_cells_font) {
            Analytics.logEvent("Excel", "menu", "excel_formatcellsfont");

            showDialogOfType((short) 2);
        } else if (itemID == R.id.insert_image) {
            Analytics.logEvent("Excel", "menu", "excel_insert_image");
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            // Request code 2 marks the result of this image pick when it comes back to the
            // activity.
            startActivityForResult(intent, 2);
        } else if (itemID == R.id.insert_camera) {
            Analytics.logEvent("Excel", "menu", "excel_insert_camera");

            takePhoto();
        } else if (itemID == R.id.to_pdf) {
            Analytics.logEvent("Excel", "menu", "excel_topdf");

            initZoomHelper();
        } else if (itemID == R.id.print_as_pdf) {
            Analytics.logEvent("Excel", "menu", "excel_print_as_pdf");

            exportToPdf();
        } else {
            // Unmatched items are still logged, under one shared event, before the superclass
            // handles them.
            Analytics.logEvent("Excel", "menu", "excel_else");

            res = super.onOptionsItemSelected(item);
        }

        return res;
    }

    an _workBook;
}
