package com.fenlerel.office.excel;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Toast;
import com.fenlerel.android.ui.MSToolbar;
import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.customUi.CheckedColorPickerDialog;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.FileBrowser;
import com.fenlerel.office.PasswordDialog;
import com.fenlerel.office.PercentProgressDialog;
import com.fenlerel.office.OOXML.crypt.EncryptionInfo;
import com.fenlerel.office.excel.cellrange.RangeSorter;
import com.fenlerel.office.excel.commands.SetColumnFilterCommand;
import com.fenlerel.office.excel.commands.SortCommand;
import com.fenlerel.office.excel.importer.CsvImportTask;
import com.fenlerel.office.excel.export.ExportJob;
import com.fenlerel.office.excel.loader.WorkbookLoader;
import com.fenlerel.office.excel.pdfExport.PdfExportTask;
import com.fenlerel.office.excel.tableView.CellData;
import com.fenlerel.office.excel.tableView.ChartPreview;
import com.fenlerel.office.excel.tableView.ChartView;
import com.fenlerel.office.excel.tableView.ColumnModel;
import com.fenlerel.office.excel.tableView.IntRect;
import com.fenlerel.office.excel.tableView.TableView;
import com.fenlerel.office.excel.ui.CellText;
import com.fenlerel.office.excel.ui.CellTextDialog;
import com.fenlerel.office.excel.ui.ChartListDialog;
import com.fenlerel.office.excel.ui.ChartOptionsDialog2;
import com.fenlerel.office.excel.ui.ChartRangeDialog;
import com.fenlerel.office.excel.ui.ColumnPickerDialog;
import com.fenlerel.office.excel.ui.ExcelChartActionListener;
import com.fenlerel.office.excel.ui.FunctionCategoryDialog;
import com.fenlerel.office.excel.ui.InlineCellText;
import com.fenlerel.office.excel.ui.ItemChoiceDialog;
import com.fenlerel.office.excel.ui.SelectionCallbacks;
import com.fenlerel.office.excel.ui.SheetNameListDialog;
import com.fenlerel.office.excel.ui.SheetTab;
import com.fenlerel.office.excel.xlsx.DecryptedFileTask;
import com.fenlerel.office.excel.xlsx.XlsxLoadTask;
import com.fenlerel.office.exceptions.ErrorDialogs;
import com.fenlerel.office.exceptions.UnsupportedCryptographyException;
import com.fenlerel.office.filesList.LocalFileItem;
import com.fenlerel.office.recentFiles.RecentFilesClient;
import com.fenlerel.office.ui.ActionModeListener;
import com.fenlerel.office.ui.ActivityWithToolbar;
import com.fenlerel.office.ui.TextInputDialog;
import com.fenlerel.office.util.ImagePicker;
import com.fenlerel.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.poi.hssf.usermodel.an;

public class ExcelViewer extends ActivityWithToolbar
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
                                    CellText.CursorListener,
                                    InlineCellText.HeightListener,
                                    InlineCellText.SelectionListener,
                                    SelectionCallbacks.SelectionListener,
                                    ChartOptionsDialog2.ChartChangeListener,
                                    CellTextDialog.TextSavedListener,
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

    WorkbookLoader loader;
    boolean isLoading;
    boolean pendingLoad = false;

    protected class CellTextSetter implements Runnable {
        String  _text = "";
        boolean selectAllText = false;

        public CellTextSetter(String text, boolean selectAll) {
            _text = text;
            // A null text becomes "", so the cursor position below is always _text.length().
            if (_text == null)
                _text = "";
            selectAllText = selectAll;
        }

        @Override
        public void run() {
            try {
                InlineCellText inlineCellText = getInlineCellText();
                CellText cellText = getCellText();
                cellText.setCellText(_text);
                updateFormulaHint(cellText.getText());

                // Text from onMessage is fully selected. Otherwise the cursor is placed at the end
                // of the text.
                if (selectAllText)
                    cellText.selectAll();
                else {
                    int pos = 0;
                    if (_text != null)
                        pos = _text.length();

                    cellText.setSelection(pos, pos);
                }

                // Runs only after the text and selection are both set.
                inlineCellText.clearTextChanged();
            } catch (Throwable e) {}
        }
    }

    protected class PasswordCallback implements PasswordDialog.Listener {
        private Uri fileUri;

        public PasswordCallback(Uri fileUri) {
          this.fileUri = fileUri;
        }

        @Override
        public void onPasswordEntered(String password) {
          try
          {
            openWithEncoding(fileUri, password);
          }
          catch (Throwable e)
          {
            p(e);
          }
        }

        @Override
        public void onPasswordCancelled() {
          // Cancelling the password prompt closes the viewer.
          finish();
        }
    }


    private AnimationSet showAnimation = null;
    private AnimationSet hideAnimation = null;
    private boolean hasActivityResult = false;
    private int pendingRequestCode = 0;
    private int pendingResultCode = 0;
    private Intent activityResultIntent = null;
    private String lastText;

    private int            loadMode      = -1;
    an _workBook;
    private int            editRow       = -1;
    private int            editCol       = -1;
    private boolean        cameraAvailable = false;

    RandomAccessFile dataFile;

    private ImagePicker fileChooser = null;
    private String savedFilePath = null;

    private PercentProgressDialog progressDialog2     = null;
    private File                  exportFile          = null;

    Timer             hideTimer  = null;
    Timer             clearTimer = null;
    Timer             dismissTimer = null;
    Timer             busyTimer    = null;
    Handler           _handler   = new Handler();
    CellData          currentTableView;

    Object compatDialog = null;

    private String activeImageFileName = null;

    class ProgressRunnable implements Runnable {
        private boolean visible = false;

        public ProgressRunnable(boolean visible) {
            this.visible = visible;
        }

        @Override
        public void run() {
            if (visible) {
                setProgressBarVisibility(true);
                updateProgress(0);
            } else {
                setProgressBarVisibility(false);
            }
        }
    }

    class ColumnSelectTask implements Runnable {
        private int index = 0;

        public ColumnSelectTask(int _index) {
            index = _index;
        }

        @Override
        public void run() {
            setProgressValue(index);
        }
    }

    class ChartEditListener implements ChartListDialog.ChartListListener {
        @Override
        public void onChartChosen(int chartIndex) {
            refreshCellChart(chartIndex);
        }

        @Override
        public void cancel() {
        }
    }

    private void exportToPdf() {
        try {
            java.io.File path = FileUtils.getExportDir(this, false);
            // mkdirs runs only for a non-null path. With a null path, new File(null, name)
            // resolves name against the current directory.
            if (path != null)
                if (!path.exists())
                    path.mkdirs();

            // A document without a name is exported under the untitled string.
            String name = savedDocument._name;
            if (name == null) {
                name = getString(AppResources.AppStrings.untitled);
            }

            exportFile = new File(path, name + ".pdf");
            Uri uri = Uri.fromFile(exportFile);
            startPdfExport(uri);
        } catch (Throwable e) {
        }
    }

    private void openFileBrowser() {
        activeImageFileName = getTableView().getShapeFileName();
        if (activeImageFileName == null)
            return;

        // A dot is required that is not the last character. "img.png" gives name "img" and
        // extension "png". "img" and "img." return without opening the browser.
        int pos = activeImageFileName.lastIndexOf('.');
        if (pos < 0 || pos >= activeImageFileName.length()-1)
            return;

        String name = null;
        String extension = null;

        // A leading dot, as in ".png", leaves no base name, so the untitled string is used.
        if (pos == 0)
            name = getString(AppResources.AppStrings.untitled);
        else
            name = activeImageFileName.substring(0, pos);

        extension = activeImageFileName.substring(pos+1).toLowerCase();

        try {
            Intent intent = new Intent(this, FileBrowser.class);
            intent.putExtra("name", name);
            intent.putExtra("extension", extension);
            intent.putExtra("path", normalizeAccountUri(savedDocument._dirUri));
            intent.putExtra("com.fenlerel.office.fb.controler_type", 1);
            startActivityForResult(intent, 3);
        } catch (Throwable e) {
        }
    }

    private class DelayedTask extends TimerTask {
        private int sheetIndex = 0;

        public DelayedTask (int index) {
            super();
            sheetIndex = index;
        }

        @Override
        public void run() {
            selectSheetLater(sheetIndex);
        }
    }

    private class DelayedUpdateTask extends TimerTask {
        @Override
        public void run() {
            // TimerTask runs on the timer's own thread, so the view update is posted to the UI
            // thread.
            runOnUiThread(new ViewUpdateTask());
        }
    }

    private class CancelSelectionListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialog) {
            cancelSelection();
        }
    }

    class SheetChangeListener implements SheetNameListDialog.SheetNameListListener {
        @Override
        public void onSheetNameChosen(int sheetIndex) {
            // Picking the sheet that is already active reselects it only while the chart view is
            // shown.
            if (getActiveSheetIndex() != sheetIndex) {
                selectSheet(sheetIndex);
                selectSheetTab(sheetIndex);
            } else {
                ChartView v = (ChartView) findViewById(AppResources.AppViewIds.chartView);
                if (v != null && v.isShown()) {
                    selectSheet(sheetIndex);
                    selectSheetTab(sheetIndex);
                }
            }
        }

        @Override
        public void cancel(){
        }
    }

    private class CellRunnable implements Runnable {
        private CellData table    = null;
        private boolean   activate = true;

        public CellRunnable(CellData t, boolean a) {
            table = t;
            activate = a;
        }

        @Override
        public void run() {
          if (activate)
            navigateTo(table);
          else
            selectCell(table);
        }
    }

    private void hideInlineEditor() {
        try {
            // editRow and editCol of -1 mean no cell is being edited. Auto-scroll is turned back
            // on when the editor hides.
            getTableView().setAutoScroll(true);
            getInlineCellText().setVisibility(View.GONE);
            editRow = -1;
            editCol = -1;
        } catch (Throwable e) {
        }
    }


    private void createDefaultWorkbook() {
        Uri uri = getIntent().getData();
        if (uri != null)
          setDirectory(uri.toString());

        try {
            // A new workbook gets three sheets before it is loaded. Any failure is reported
            // through an error dialog.
            an newWorkbook = new an(getTempFiles(), true);
            newWorkbook.nd("Sheet 1");
            newWorkbook.nd("Sheet 2");
            newWorkbook.nd("Sheet 3");
            loadWorkbook(newWorkbook);
        } catch (Throwable e) {
            ErrorDialogs.reportError(this, e, null, null);
        }
    }

    private void finishPendingResult() {
        // replays an activity result that was stored for later handling
        if (hasActivityResult) {
            try {
                // The activity's own handling runs before the superclass handler.
                handleActivityResult(pendingRequestCode, pendingResultCode, activityResultIntent);
                super.handleResult(pendingRequestCode, pendingResultCode, activityResultIntent);
            } finally {
                // The stored result is cleared in finally, so it is never replayed twice, even if
                // handling throws.
                hasActivityResult = false;
                pendingRequestCode = 0;
                pendingResultCode = 0;
                activityResultIntent = null;
                System.gc();
            }
        }
    }

    private void findNext() {
      cancelSelection();
      scheduleHide();
      (new MoveThread(true)).start();
    }

    private void findPrevious() {
      cancelSelection();
      scheduleHide();
      (new MoveThread(false)).start();
    }

    private class ApplyThread extends Thread {
        private CellData cell = null;

        public ApplyThread(CellData table) {
            cell = table;
        }

        @Override
        public void run() {
            applyTableSelection(cell);
        }
    }

    private class MoveThread extends Thread {
        private boolean recalc = true;

        public MoveThread(boolean move) {
            recalc = move;
        }

        @Override
        public void run() {
            if (!recalc) {
                movePrevCell();
            } else {
                moveNextCell();
            }
        }
    }

    private void moveNextCell() {
        isLoading = true;
        // The column is advanced before findNext, so the search starts after the current cell
        // instead of matching it again.
        currentTableView._col++;
        getTableView().findNext(currentTableView);
        // This runs on a MoveThread, so the result is posted back to the UI thread. Next uses
        // navigateTo (activate=true), while previous uses selectCell.
        runOnUiThread(new CellRunnable(currentTableView, true));
    }

    private void movePrevCell() {
        isLoading = false;

        // step back one cell, wrapping to the last column of the previous row
        if (currentTableView._col > 0)
            currentTableView._col--;
        else {
            // 255 is used as the last column when the search wraps back to the previous row.
            currentTableView._col = 255;
            currentTableView._row--;
        }

        getTableView().findPrevious(currentTableView);
        runOnUiThread(new CellRunnable(currentTableView, false));
    }

    private void cancelClearTimer() {
        if (clearTimer != null) {
            // cancel, purge and null together let the next schedule call create a fresh Timer.
            clearTimer.cancel();
            clearTimer.purge();
            clearTimer = null;
        }
    }

    private void cancelHideTimer() {
        if (hideTimer != null) {
            hideTimer.cancel();
            hideTimer.purge();
            hideTimer = null;
        }
    }

    private void scheduleHide() {
        // Each call cancels the previous timer, so only the most recent request fires. A cancelled
        // Timer cannot be reused, so a new one is created every time.
        cancelHideTimer();
        hideTimer = new Timer();
        hideTimer.schedule(new DelayedUpdateTask(), 1500);
    }

    private void showToast() {
        Toast.makeText(this, AppResources.AppStrings.shortNotice, Toast.LENGTH_SHORT).show();
    }

    private void flushWorkbook() {
        try {
            if (_workBook != null)
                _workBook.wR();
        } catch (Throwable e) {}
    }

    private void cancelHintTimer() {
        if (busyTimer != null) {
            busyTimer.cancel();
            busyTimer.purge();
            busyTimer = null;
        }
    }

    private void initAnimations() {
        try {

            if (showAnimation == null) {
                // Show scales from 0 to 1 while fading from 0.1 to 0.9 over 380 ms. Hide is the
                // exact reverse. If construction throws, both animations are left null.
                showAnimation = new AnimationSet(true);
                Animation a = new ScaleAnimation(0f, 1f, 0f, 1f);
                a.setDuration(380);
                showAnimation.addAnimation(a);
                a = new AlphaAnimation(0.1f, 0.9f);
                a.setDuration(380);
                showAnimation.addAnimation(a);
                showAnimation.setAnimationListener(this);
            }

            if (hideAnimation == null) {
                hideAnimation = new AnimationSet(true);
                Animation a = new ScaleAnimation(1f, 0f, 1f, 0f);
                a.setDuration(380);
                hideAnimation.addAnimation(a);
                a = new AlphaAnimation(0.9f, 0.1f);
                a.setDuration(380);
                hideAnimation.addAnimation(a);
                hideAnimation.setAnimationListener(this);
            }

        } catch (Throwable e) {
            showAnimation = null;
            hideAnimation = null;
        }
    }

    private Bitmap renderThumbnail() {
        Bitmap thumb = null;

        try {

            // half of an A4 page (595 x 841 points)
            ColumnModel colModel = new ColumnModel(this);
            // Thumbnail size starts at half of an A4 page in pixels, then is capped by
            // getThumbnailMaxSize.
            int width = (colModel.pointsToPixels(595)/2);
            int height = (colModel.pointsToPixels(841)/2);
            float ratio = 1f;

            int max = getThumbnailMaxSize();
            // Worked example: width 420, height 600 and max 300 give ratio 0.5, so the result is
            // 210 x 300. Width is scaled by the same ratio so the aspect ratio is kept.
            if (height > max) {
                ratio = (float)max / (float)height;
                height = max;
                width = (int)((float)width * ratio);
            }

            Bitmap.Config config = RecentFilesClient.THUMB_CONFIG;

            thumb = Bitmap.createBitmap(width, height, config);
            // DENSITY_NONE keeps the bitmap from being rescaled for screen density when it is
            // drawn.
            thumb.setDensity(Bitmap.DENSITY_NONE);
            // Opaque white background, since nothing else fills areas the table or chart leaves
            // undrawn.
            thumb.eraseColor(0xFFFFFFFF);
            Canvas canvas = new Canvas(thumb);

            int sheetIndex = 0;
            try {
                sheetIndex = _workBook.DI();
            } catch (Throwable e) {
            }

            // If DI() throws, the index stays 0. Out-of-range values are clamped back to 0 before
            // FP is called.
            if (sheetIndex < 0)
                sheetIndex = 0;

            if (sheetIndex >= _workBook.bmh())
                sheetIndex = 0;

            org.apache.poi.hssf.usermodel.aj sheet = _workBook.FP(sheetIndex);

            if (sheet.Bq()) {
                ChartPreview preview = new ChartPreview(this);
                preview.layout(0, 0, width, height);

                // When blO() is zero or less, setChart gets a null model. Otherwise only the model
                // at index 0 is used.
                if (sheet.blO() <= 0)
                    preview.setChart(_workBook, null, sheetIndex);
                else {
                    org.apache.poi.hssf.usermodel.h model = sheet.Bu(0);
                    preview.setChart(_workBook, model, sheetIndex);
                }

                preview.drawChart(canvas);
            } else {
                TableView table = new TableView(this);
                table.layout(0, 0, width, height);
                // The start row scales with the thumbnail: ratio 1 scrolls to row 100 and ratio
                // 0.5 to row 50.
                table.scrollToRow((int)(100.f * ratio));
                table.loadSheet(sheetIndex, _workBook);
                table.drawTable(canvas);
            }

            // a(getTableView()) is called on the failure path too, after the partial bitmap is
            // recycled.
            if (_workBook != null)
                _workBook.a(getTableView());
            System.gc();

        } catch (Throwable t) {
            t.printStackTrace();
            // On any failure the partly drawn bitmap is recycled and null is returned.
            if (thumb != null)
                try { thumb.recycle(); } catch (Throwable e) {}

            try {
                if (_workBook != null)
                    _workBook.a(getTableView());
            } catch (Throwable e) {}

            System.gc();
            thumb = null;
        }

        return thumb;
    }

    private SheetTab getSheetTab() {
        return (SheetTab)findViewById(AppResources.AppViewIds.sheetTab);
    }

    private void refreshCompatState() {
        if (!VersionCompatibilityUtils.getInstance().hasActionBar(this))
            requestLayout();
        else if (compatDialog != null)
            VersionCompatibilityUtils.getInstance().invalidateActionBar(compatDialog);
    }

    private void cancelDismissTimer() {
        if (dismissTimer != null) {
            dismissTimer.cancel();
            dismissTimer.purge();
            dismissTimer = null;
        }
    }

    private boolean isAccountUri() {
        return 
            (savedDocument != null) && 
            (savedDocument._originalUri != null) && 
            (savedDocument._originalUri.startsWith("account"));
    }    

    private void dismissProgress() {
        try {
            if (progressDialog2 != null) {
                progressDialog2.dismiss();
                progressDialog2 = null;
            }
        } catch (Throwable e) {
        }
    }

    public static boolean isAmazonKindle() {
        try {
            // Both manufacturer and model must match. Any exception yields false.
            if (Build.MANUFACTURER.equals("Amazon"))
                return Build.MODEL.equals("Kindle Fire") ||
                       Build.MODEL.startsWith("KF");
        } catch (Throwable e) {
        }
        return false;
    }

    private void checkCameraAvailable() {
        try {
            cameraAvailable = false;
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            PackageManager pm = getPackageManager();
            // The camera counts as available when at least one activity handles
            // ACTION_IMAGE_CAPTURE with MATCH_DEFAULT_ONLY.
            List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (list.size() > 0)
                cameraAvailable = true;
        } catch (Throwable e) {
            cameraAvailable = false;
        }
    }

    private void chooseSaveFolder() {
        try {
            // The picker is created only to get a file path and is dropped right after. On failure
            // savedFilePath is null, so importFromPath does nothing.
            fileChooser = new ImagePicker(this, 4);
            fileChooser.setTempFiles(getTempFiles());
            savedFilePath = fileChooser.getFilePath();
            fileChooser = null;
        } catch (Throwable e) {
            e.printStackTrace();
            savedFilePath = null;
        }
    }



    private void importFromPath() {
        if (savedFilePath != null) {
            try {
                File src = new File(savedFilePath);
                if (src.exists()) {
                    Uri uri = Uri.fromFile(src);

                    // When the content resolver knows no type, it is derived from the file
                    // extension.
                    String type = getContentResolver().getType(uri);
                    if (type == null)
                        type = LocalFileItem.getMimeTypeForExtension(
                                LocalFileItem.extractExtension(uri.getLastPathSegment()));

                    String path = savedFilePath;

                    // Worked example: "/sdcard/a.jpg" becomes "a.jpg". A path with no slash, a
                    // slash only at index 0, or a trailing slash is kept whole.
                    int pos = path.lastIndexOf('/');
                    if (pos > 0 && pos < path.length()-1)
                        path = path.substring(pos+1);

                    IntRect range = getTableView().getVisibleRange();
                    int sheetIndex = getActiveSheetIndex();

                    insertImage(src.getAbsolutePath(), path, type, sheetIndex, range);
                }
            } catch (OutOfMemoryError e) {
              ErrorDialogs.showError(this, e);
            } catch (Throwable e) {
                e.printStackTrace();
                Toast.makeText(this,
                               AppResources.AppStrings.imageInsertFailed,
                               Toast.LENGTH_LONG).show();
            }
        }
    }

    public void applyColumnFilter(int column, int row, ArrayList<org.apache.poi.hssf.usermodel.w.d> items) {
        TableView view = getTableView();
        if (view == null)
            return;

        org.apache.poi.hssf.usermodel.aj sheet = view.getSheet2();
        if (sheet == null)
            return;

        SetColumnFilterCommand command = new SetColumnFilterCommand();

        // Same pattern as runSort. The filter dialog is shown before the thread starts, and the
        // task receives it.
        final ProgressDialog dialog = new ProgressDialog(this, 0);
       	dialog.setTitle(getText(AppResources.AppStrings.filter));
       	dialog.setCancelable(false);
       	dialog.setMessage(getText(AppResources.AppStrings.progressMessage));
        dialog.show();

        Thread thread = new Thread(new ColumnFilterTask(dialog, command, _workBook, sheet, items, column, row));
        thread.start();
    }

    public void sortWithWarning(int column, org.apache.poi.hssf.b.b range, boolean ascending) {
        try {
            final org.apache.poi.hssf.usermodel.aj sheet = getTableView().getCurrentSheet();
            if (sheet != null) {
                // The sort runs only when hasNonEmptyCell returns false. Otherwise just the
                // warning toast is shown and nothing is sorted.
                if (RangeSorter.hasNonEmptyCell(sheet, range)) {
                    Toast toast = Toast.makeText(this,
                          AppResources.AppStrings.sortRangeWarning, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 30);
                    toast.show();
                } else {
                    runSort(column, ascending, range);
                }
            }

        } catch (Throwable t) {
            reportError(t);
        }
    }


    @Override
    public void runSort(int column, boolean ascending, org.apache.poi.hssf.b.b range) {
        TableView view = getTableView();
        if (view == null)
            return;

        org.apache.poi.hssf.usermodel.aj sheet = view.getSheet2();
        if (sheet == null)
            return;

        SortCommand command = new SortCommand();

        command.setAscending(ascending);
        command.setSortType(column);

        // The dialog is shown and made non-cancelable before the worker thread starts, and it is
        // passed to SortTask.
        final ProgressDialog dialog = new ProgressDialog(this, 0);
       	dialog.setTitle(getText(AppResources.AppStrings.progressMessage));
       	dialog.setCancelable(false);
       	dialog.setMessage(getText(AppResources.AppStrings.sortingProgress));
        dialog.show();

        Thread thread = new Thread(new SortTask(dialog, command, _workBook, sheet, range));
        thread.start();
    }

    @Override
    public void onUriSelected(Uri location) {
        // The CSV import runs only once per openCsv call, because pendingLoad is cleared before
        // the loader starts. A null location leaves pendingLoad set, so a later non-null URI still
        // starts the import.
        if (pendingLoad && location != null) {
            pendingLoad = false;
            initProgress();
            loader = new CsvImportTask(location, this, this, getTempFiles());
            loader.start();
        }
    }

    protected void openXlsx(Uri uri) {
        dataFile = null;
        loadMode = 1;
        initProgress();
        setWrapEnabled(true);
        loader = new XlsxLoadTask(uri, this, getTempFiles());
        loader.start();
    }

    protected void openEncryptedXlsx(Uri uri) throws IOException {
      dataFile = null;
      setWrapEnabled(true);
      File file = new File(uri.getPath());
      // This method owns raf only until it is handed on. On any exception it is closed here and
      // the exception is rethrown. On success the decrypter or EncryptedFileOpener keeps it open.
      RandomAccessFile raf=new RandomAccessFile(file, "r");
      try
      {
        // When both password and decrypter are already set, decryption starts at once and no
        // dialog is shown.
        if(password!=null && decrypter!=null)
        {
          initProgress();
          decrypter.setInput(raf);
          loader=new DecryptedFileTask(decrypter, this, tempFiles, password);
          loader.start();
        }
        else
        {
          EncryptionInfo encryptionInfo=EncryptionInfo.readFile(raf);
          // Only standard encryption is accepted. Any other scheme ends up in the catch block, so
          // raf is closed before the exception reaches the caller.
          if(!encryptionInfo.isStandardEncryption())
            throw new UnsupportedCryptographyException();
          PasswordDialog.show(this, new EncryptedFileOpener(raf, encryptionInfo, getTempFiles()), uri.getLastPathSegment());
        }
      }
      catch (Exception e)
      {
        raf.close();
        throw e;
      }
    }

    protected void openPasswordXls(Uri uri) {
        setWrapEnabled(true);
        // A null password prompts the user. A password that is already known opens the file
        // directly.
        if (password==null)
          PasswordDialog.show(this, new PasswordCallback(uri), uri.getLastPathSegment());
        else
          try
          {
            openWithEncoding(uri, password);
          }
          catch (Throwable e)
          {
            p(e);
          }
    }

    protected void openCsv(Uri uri) {
        dataFile = null;
        loadMode = 2;
        setWrapEnabled(true);
        // loading continues in onUriSelected
        pendingLoad = true;
        this.runOnUiThread(new OpenUriTask(uri));
    }

    @Override
    public void openUri(Uri uri) {
        // mimeType is null here, so FormatRecognizer.detect relies on the path alone.
        openDocument(uri, (String)null, (String)null, (Uri)null);
    }

    @Override
    public void openDocument(Uri uri, String mimeType, String displayName, Uri linkedUri) {
        try {
            FormatRecognizer.Format format = FormatRecognizer.detect(mimeType, uri.getPath());

            switch (format)
            {
              // _importerFileType is set before each open call, so it is already in place when
              // loading starts.
              case XLSX:
                savedDocument._importerFileType = ".xlsx";
                openXlsx(uri);
                break;
              case PASSWORD_PROTECTED_XLSX:
                savedDocument._importerFileType = ".xlsx";
                openEncryptedXlsx(uri);
                break;
              case XLS:
                savedDocument._importerFileType = ".xls";
                openWithEncoding(uri, null);
                break;
              case PASSWORD_PROTECTED_XLS:
                savedDocument._importerFileType = ".xls";
                openPasswordXls(uri);
                break;
              // Every format not matched above, including unrecognized ones, is opened as CSV.
              // Only this branch assigns documentUri.
              default:
                documentUri=uri;
                savedDocument._importerFileType = ".csv";
                openCsv(uri);
                break;
            }
        } catch (Throwable t) {
            p(t);
        }
    }

    @Override
    public void onInlineSelectionChanged(int low, int high) {
        try {
            CellText cellText = getCellText();
            InlineCellText inlineCellText = getInlineCellText();

            // The selection is mirrored only while the inline editor has focus. The lock is held
            // just around setSelection.
            if (cellText != null && inlineCellText != null && inlineCellText.hasFocus()) {
                cellText.setSelectionLocked(true);
                cellText.setSelection(low, high);
                cellText.setSelectionLocked(false);
            }
        } catch (Throwable t) {
        }
    }

    protected void showTextImportDialog(Uri uri) {
        TextImportDialog.show(this, this, uri);
    }

    @Override
    public void onMessage(String message, String status) {
        this.lastText = message;
        // lastText keeps the raw message, while the setter posted to the handler puts it in the
        // cell editor with all text selected.
        CellTextSetter _setter = new CellTextSetter(message, true);
        _handler.post(_setter);

        getCellStyleButton().setVisibility(View.GONE);
        getInsertButton().setVisibility(View.GONE);
    }

    @Override
    public void onSelectionRangeChanged(int first, int last) {
        int sheetIndex = getActiveSheetIndex();
        //use min max to check if active sheet is changed
        int min, max, inc;
        // The sign of inc depends on the order of first and last, so the same range given in
        // reverse moves the active sheet the other way.
        if (first > last) {
            min = last;
            max = first;
            inc = 1;
        } else {
            min = first;
            max = last;
            inc = -1;
        }
        //change active sheet
        if (sheetIndex >= min && sheetIndex <= max) {
            // Worked example: first=2, last=5 gives min=2, max=5, inc=-1. An active sheet of 3
            // becomes 2, and an active sheet of 2 (equal to first) becomes 5. With first=5,
            // last=2, inc=+1, so 3 becomes 4 and 5 becomes 2.
            sheetIndex = (sheetIndex == first) ? last : (sheetIndex + inc);
            selectSheet(sheetIndex);
        }
    }

    protected void startPdfExport(Uri uri) {
        try {
            exportProgress = new PdfExportTask(this, uri, new PdfExportCallback());
            // The export starts before the progress dialog is shown. On failure the dialog is
            // dismissed and exportProgress is cleared, so no stale task remains.
            exportProgress.start2();
            showProgressDialog(FileUtils.getFileName(uri.getPath()));
        } catch (Throwable e) {
            dismissProgress();
            exportProgress = null;
        }
    }
}
