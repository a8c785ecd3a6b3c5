package com.fenlerel.office.excel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.fenlerel.ActivityClasses;
import com.fenlerel.android.ui.MSToolbar;
import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.android.ui.dialog.ThemedAlertDialog;
import com.fenlerel.customUi.CheckedColorPickerDialog;
import com.fenlerel.office.ActivityInitializer;
import com.fenlerel.office.AppResources.AppLayouts;
import com.fenlerel.office.AppResources.AppMenus;
import com.fenlerel.office.AppResources.AppStrings;
import com.fenlerel.office.AppResources.AppViewIds;
import com.fenlerel.office.AppResources.AppXml;
import com.fenlerel.office.OriginalUriKeys;
import com.fenlerel.office.PasswordConfirmDialog;
import com.fenlerel.office.PasswordDialog;
import com.fenlerel.office.RegistrationHelper;
import com.fenlerel.office.analytics.Analytics;
import com.fenlerel.office.exceptions.ErrorDialogs;
import com.fenlerel.office.excel.export.ExportJob;
import com.fenlerel.office.excel.loader.WorkbookLoader;
import com.fenlerel.office.excel.tableView.CellData;
import com.fenlerel.office.excel.tableView.ChartView;
import com.fenlerel.office.excel.tableView.TableView;
import com.fenlerel.office.excel.ui.AutoFilterMenu;
import com.fenlerel.office.excel.ui.CellPopupController;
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
import com.fenlerel.office.ui.ActionModeListener;
import com.fenlerel.office.ui.ActivityWithToolbar;
import com.fenlerel.office.ui.TextInputDialog;
import java.io.IOException;
import java.util.TimerTask;

import org.apache.poi.hssf.usermodel.an;

/**
 * Main activity of the spreadsheet viewer
 */
public class ExcelViewer extends ActivityWithToolbar implements DialogInterface.OnDismissListener, View.OnClickListener,
        View.OnFocusChangeListener, Animation.AnimationListener, MSToolbar.MenuListener,
        CheckedColorPickerDialog.CheckedColorListener, TextImportDialog.Listener, GoToCellDialog.GoToCellListener,
        WorkbookLoader.LoaderListener, ExportJob.ExportListener, TableView.StatusListener, TableView.TextCallback,
        TableView.ViewCallback, CellText.Listener, CellText.HeightListener, InlineCellText.HeightListener,
        InlineCellText.SelectionListener, SelectionCallbacks.SelectionListener,
        ChartOptionsDialog2.ChartChangeListener, CellTextDialog.TextSaveListener, ChartRangeDialog.RangeListener,
        FunctionCategoryDialog.FunctionPickListener, ItemChoiceDialog.ItemSelectionListener,
        ExcelChartActionListener, ColumnPickerDialog.ColumnPickListener, ActionModeListener,
        TextInputDialog.InputListener, TextInputDialog.InputValidator, org.apache.poi.hssf.usermodel.y.b {
    /**
     * Set from the intent data path only when a new document is created from non-asset data.
     */
    String documentPath = null;
    protected SheetTab sheetTab = null;

    WorkbookLoader loader;
    /**
     * Last seen hardKeyboardHidden value. It starts at 0, so the first report of an open keyboard
     * counts as a change.
     */
    private int hardKeyboardState = 0;

    private Menu optionsMenu = null;
    private FormulaHintController cellEditor = null;

    protected boolean cellEditing2 = false;
    protected boolean formulaEditing = false;

    private DisplayMetrics displayMetrics = null;
    /**
     * Held in density-independent units and converted to pixels once in onCreate.
     */
    private final static Rect iconBounds = new Rect(15, 30, 33, 33);
    private Rect iconClipRect;

    private AutoFilterMenu findBar = null;
    private InputMethodManager inputMethodManager;

    private String activeImageFileName = null;
    private String currentFileName;

    an _workBook;

    private CellPopupController pageNavigator = null;


    /**
     * Cancels any pending dismiss timer before showing or hiding the chrome, then forces a
     * relayout and redraw of the table. Any failure is swallowed, so the posted runnable never
     * throws.
     */
    protected class LayoutRefreshTask implements Runnable
    {
        boolean fullRefresh = true;

        public LayoutRefreshTask(boolean fullRefresh)
        {
            this.fullRefresh = fullRefresh;
        }

        @Override
        public void run()
        {
            try
            {
                cancelDismissTimer();

                if (fullRefresh)
                {
                    showChrome();
                }
                else
                {
                    hideChrome();
                }

                getTableView().requestLayout();
                getTableView().invalidate();
            }
            catch (Throwable e)
            {
                // ignore;
            }
        }

    }

    protected class TableRedrawRunnable implements Runnable
    {
        @Override
        public void run()
        {
            getTableView().commitEdit();
        }
    }

    /**
     * Sets the cell text from a posted runnable. Unless everything is selected, the caret goes to
     * the end, so "=SUM(" gives selection 5,5.
     */
    protected class CellTextSetter implements Runnable
    {
        /**
         * Never null after construction; the constructor replaces null with an empty string.
         */
        String _text = "";
        boolean selectAllText = false;

        public CellTextSetter(String text, boolean selectAllText)
        {
            _text = text;
            if (_text == null)
                _text = "";

            this.selectAllText = selectAllText;
        }

        @Override
        public void run()
        {
            try
            {
                InlineCellText inlineCellText = getInlineCellText();
                CellText cellText = getCellText();

                cellText.setCellText(_text);
                // The hint is built from the text the view actually holds after setting.
                updateFormulaHint(cellText.getText());

                if (selectAllText)
                    cellText.selectAll();
                else
                {
                    int pos = 0;
                    if (_text != null)
                        pos = _text.length();

                    cellText.setSelection(pos, pos);
                }

                // Cleared last, after the text and selection are set, so this programmatic change
                // is not left flagged.
                inlineCellText.clearTextChanged();
            }
            catch (Throwable e)
            {
            }
        }
    }

    /**
     * Cancelling the password prompt finishes the activity. A failed open is passed to handleError
     * rather than thrown.
     */
    protected class DocumentPasswordListener implements PasswordDialog.PasswordListener
    {
        private Uri uri;

        public DocumentPasswordListener(Uri uri)
        {
            this.uri = uri;
        }

        @Override
        public void onPasswordEntered(String password)
        {
            try
            {
                openWithPassword(uri, password);
            }
            catch (Throwable e)
            {
                handleError(e);
            }
        }

        @Override
        public void onPasswordCancelled()
        {
            finish();
        }
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        // The style button commits the cell text, then moves focus back to the table and hides the
        // keyboard.
        if (id == getCellStyleButton().getId())
        {
            commitCellText(false, true);
            getTableView().requestFocus();
            hideKeyboard();
        }
        else if (id == getInsertButton().getId())
        {
            closeInlineEditor();
            getTableView().requestFocus();
            hideKeyboard();
        }
        else if (id == getDeleteButton().getId())
        {
            // Drag mode is switched off before the sort dialog opens.
            getTableView().setDragMode(false);
            showSortDialog();
        }
        else if (id == getFontButton().getId())
            showSheetPickerDialog();
        else if (id == getBorderButton().getId())
            showToastLater(AppStrings.borderButtonMessage);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Tracking runs only for this manufacturer. The cell text takes focus only when the
        // hardware keyboard switches to open, not on every configuration change while it stays
        // open.
        if ("Sony Ericsson".equals(ActivityClasses.MANUFACTURER))
        {
            if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO)
            {
                if (hardKeyboardState != newConfig.hardKeyboardHidden)
                {
                    getCellText().requestFocus();
                }
            }

            // Updated on every change for this manufacturer, so the next comparison sees the
            // previous state.
            hardKeyboardState = newConfig.hardKeyboardHidden;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean processed = true;
        // With no workbook loaded nothing is done, and the item is still reported as handled.
        if (_workBook != null)
        {
            // Any exception is swallowed, and the item counts as handled.
            try
            {
                int id = item.getItemId();
                if (id == AppViewIds.undoItem)
                {
                    getTableView().setDragMode(false);
                    undoEdit();
                }
                else if (id == AppViewIds.redoItem)
                {
                    getTableView().setDragMode(false);
                    redoEdit();
                }
                else if (id == AppViewIds.saveDocumentItem)
                {
                    getTableView().setDragMode(false);
                    saveDocument();
                }
                else if (id == AppViewIds.writeWorkbookItem)
                {
                    getTableView().setDragMode(false);
                    writeWorkbook();
                }
                else if (id == AppViewIds.loadWorkbookItem)
                {
                    getTableView().setDragMode(false);
                    loadWorkbook();
                }
                else if (id == AppViewIds.dragModeOnItem)
                {
                    getTableView().setDragMode(true);
                }
                else if (id == AppViewIds.dragModeOffItem)
                {
                    getTableView().setDragMode(false);
                }
                else if (id == AppViewIds.resetZoomItem)
                {
                    getTableView().resetZoom();
                }
                else if (id == AppViewIds.keyboard)
                {
                    VersionCompatibilityUtils.getInstance().toggleSoftKeyboard(this);
                }
                else if (id == AppViewIds.clearAllItem)
                {
                    clearAll();
                }
                else if (id == AppViewIds.redrawShapesItem)
                {
                    getTableView().redrawShapes();
                }
                else if (id == AppViewIds.shapePropertiesItem)
                {
                    getTableView().showShapeProperties();
                }
                else if (id == AppViewIds.openFileBrowserItem)
                {
                    openFileBrowser();
                }
                else if (id == AppViewIds.resetImageItem)
                {
                    getTableView().resetImage();
                }
                else if (id == AppViewIds.chartDialogItem)
                {
                    showChartDialog2();
                }
                else
                    processed = super.onContextItemSelected(item);
            }
            catch (Throwable e)
            {
            }
        }

        return processed;
    }

    /**
     * Initializes the activity
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        VersionCompatibilityUtils.getInstance().setupWindow(getWindow());

        requestWindowFeature(Window.FEATURE_PROGRESS);

        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        setContentView(AppLayouts.excelViewer);

        try
        {
            if (!Analytics.isInitialized())
                Analytics.init(this);
        }
        catch (Throwable e2)
        {
        }

        getTitleView().setVisibility(View.GONE);
        getDeleteButton().setVisibility(View.VISIBLE);

        initToolbar(AppViewIds.toolbarContainer, AppLayouts.toolbarLayout, AppViewIds.toolbarView);

        getFontButton().setOnClickListener(this);
        getBorderButton().setOnClickListener(this);

        int sdkVer = VersionCompatibilityUtils.getSdkInt();
        // The hint controller is created on every API level except 12 and 13. There cellEditor
        // stays null, which is why onDestroy checks it before release.
        if (sdkVer < 12 || 13 < sdkVer)
        {
            cellEditor = new FormulaHintController(this);
            cellEditor.init();
        }

        checkCameraAvailable();

        sheetTab = getSheetTab();
        sheetTab.setListener(this);
        getSheetTab().setExcelViewer(this);

        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Scales the fixed bounds by screen density with round-half-up; at density 1.5 the rect
        // 15,30,33,33 becomes 23,45,50,50.
        iconClipRect = new Rect((int) (iconBounds.left * displayMetrics.density + 0.5),
                (int) (iconBounds.top * displayMetrics.density + 0.5),
                (int) (iconBounds.right * displayMetrics.density + 0.5),
                (int) (iconBounds.bottom * displayMetrics.density + 0.5));

        getToolbar().setMenuListener(this);

        refreshPanel();

        TableView tableView = getTableView();
        tableView.setOnFocusChangeListener(this);
        tableView.setTableListener((TableView.ViewCallback) this);
        tableView.setActivity2(this);
        tableView.setTextInputListener((TableView.TextCallback) this);
        // The table starts hidden; nothing in this method shows it again.
        tableView.setVisibility(View.INVISIBLE);

        getCellStyleButton().setOnClickListener(this);
        getInsertButton().setOnClickListener(this);
        getDeleteButton().setOnClickListener(this);

        cellEditing2 = false;
        formulaEditing = false;

        final CellText menuCellText = (CellText) findViewById(AppViewIds.menuCellText);
        final CellText cellText = (CellText) findViewById(AppViewIds.cellText);
        // Only the menu cell text is shown; the other one is removed from layout.
        menuCellText.setVisibility(View.VISIBLE);
        cellText.setVisibility(View.GONE);

        CellText celltext = getCellText();

        celltext.addTextChangedListener(new CellTextWatcher());
        celltext.initEditor();
        celltext.setOnFocusChangeListener(this);
        celltext.setHeightListener((CellText.HeightListener) this);
        celltext.setListener((CellText.Listener) this);
        celltext.setCursorVisible(true);

        // Explicitly set the text color of the cell text view from the color state list resource
        try
        {
            int[] stateSet = celltext.getDrawableState();
            int[][] colorStateList = new int[1][];
            colorStateList[0] = stateSet;

            final XmlResourceParser xml = getResources().getXml(
                    AppXml.cellTextColors);
            celltext.setTextColor(ColorStateList.createFromXml(getResources(), xml));
        }
        catch (Throwable e)
        {
            // ignore
        }

        InlineCellText celltext2 = getInlineCellText();
        celltext2.addTextChangedListener(new InlineTextWatcher());
        celltext2.initEditor();
        celltext2.setOnFocusChangeListener(this);
        celltext2.setClickable(true);

        celltext2.setCursorVisible(true);
        celltext2.setGravity(Gravity.FILL_VERTICAL);
        celltext2.setHeightListener((InlineCellText.HeightListener) this);
        celltext2.setSelectionListener((InlineCellText.SelectionListener) this);
        // The inline editor starts with a single space and the caret before it.
        celltext2.setCellText(" ");
        celltext2.setSelection(0, 0);

        // When the device check passes, both editors get the filter input type with suggestions
        // turned off.
        if (isAmazonKindle())
        {
            celltext.setInputType(InputType.TYPE_TEXT_VARIATION_FILTER
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

            celltext2.setInputType(InputType.TYPE_TEXT_VARIATION_FILTER
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }

        findBar = new AutoFilterMenu(this);
        findBar.init();

        getNumberKeys().attachViewer(this);

        final Intent intent = getIntent();
        getTempFiles();
        // A saved state that restores successfully skips all intent handling. A failed restore
        // falls back to handling the intent as on a fresh start.
        if (bundle == null || !restoreState(bundle))
        {
            if (intent != null && intent.getAction().equals("com.fenlerel.office.Intent.NEW_DOCUMENT"))
            {
                final Uri data = intent.getData();
                // Data with the assets scheme is opened as a document. Any other data only
                // supplies the path, and a default workbook is created instead.
                if (data != null && data.getScheme().equals("assets"))
                    openDocument(data, null, getTempFiles());
                else
                {
                    if (data != null)
                        documentPath = data.getPath();

                    createDefaultWorkbook();
                    onDocumentCreated();
                }
            }
            else if (intent.getAction().equals("com.fenlerel.office.Intent.RECOVER_DOCUMENT")
                    || intent.getAction().equals("com.fenlerel.office.Intent.RECOVER_NEW_DOCUMENT"))
            {
                // The third argument tells recovery whether the document was new, judged from the
                // action name.
                if (!recoverDocument(intent.getData(), getTempFiles(),
                        intent.getAction().equals("com.fenlerel.office.Intent.RECOVER_NEW_DOCUMENT")))
                {
                    // A failed recovery leaves onCreate here, so the page navigator, activity
                    // initializer, registration prompt and saved image file name are not set up.
                    return;
                }
            }
            else
            {
                // Any other action opens the intent data, passing the original URI extra along.
                // With no data nothing is opened.
                if (intent != null && intent.getData() != null)
                {
                    openDocument(intent.getData(),
                            intent.getStringExtra(OriginalUriKeys.getOriginalUriKey(this)),
                            getTempFiles());
                }
            }
        }

        pageNavigator = new CellPopupController(this);
        ActivityInitializer.initialize(this);
        RegistrationHelper.showRegistration(this, intent);

        if (bundle != null)
        {
            // Read last, whether or not restoreState succeeded.
            activeImageFileName = bundle.getString("_activeImageFileName");
        }
    }

    /**
     * Handler for creating dialogs
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            // Overwrite prompt: OK opens the browser for currentFileName and Cancel calls
            // initAfterLayout. Touching outside dismisses it without running either.
            case 2:
                AlertDialog.Builder builder2 = ThemedAlertDialog.createBuilder(this);
                builder2.setTitle(AppStrings.overwriteTitle);
                builder2.setMessage(AppStrings.overwriteMessage);
                builder2.setPositiveButton(AppStrings.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton)
                            {
                                launchBrowserFor(currentFileName);
                            }
                        });
                builder2.setNegativeButton(AppStrings.cancel,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton)
                            {
                                initAfterLayout();
                            }
                        });
                AlertDialog alert = builder2.create();
                alert.setCanceledOnTouchOutside(true);
                dialog = alert;
                break;

            case 0:
                dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(AppLayouts.cancelOptionsDialog);
                dialog.setTitle(AppStrings.cancelOptionsTitle);
                // FLAG_ALT_FOCUSABLE_IM inverts how this dialog's window interacts with the input
                // method.
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                        WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

                Button button3 = (Button) dialog.findViewById(AppViewIds.saveButton);
                // Save is disabled while saving is restricted. Each button below dismisses dialog
                // 0 before acting.
                button3.setEnabled(!isSaveRestricted());
                button3.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dismissDialog(0);
                        saveIfIdle();
                    }
                });

                Button button5 = (Button) dialog.findViewById(AppViewIds.finishButton);
                button5.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dismissDialog(0);
                        finishWithResult();
                    }
                });

                Button button6 = (Button) dialog.findViewById(AppViewIds.clearPendingButton);
                button6.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dismissDialog(0);
                        clearPendingIntent();
                    }
                });

                break;

            case 3:
                dialog = new FindReplaceDialog(this);
                break;

            case 4:
                dialog = new PasswordConfirmDialog(this);
                // Dismissal is routed to onDismiss, which reads the entered password.
                dialog.setOnDismissListener(this);
                break;
        }

        // Ids other than 0, 2, 3 and 4 fall through to the superclass.
        if (dialog == null)
            dialog = super.onCreateDialog(id);

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        // Both menu resources are inflated into the same menu, main menu items first.
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(AppMenus.mainMenu, menu);

        inflater = getSupportMenuInflater();
        inflater.inflate(AppMenus.extraMenu, menu);

        optionsMenu = menu;
        return true;
    }

    /**
     * @see com.fenlerel.office.ui.ActivityWithToolbar#onDestroy()
     */
    @Override
    protected void onDestroy()
    {

        // The hint controller is released only if it was created for this API level.
        if (cellEditor != null)
            cellEditor.release();

        flushWorkbook();
        setWrapEnabled(false);

        if (loader != null)
        {
            // The loader is cancelled and its reference cleared before the table is touched.
            loader.cancel();
            loader = null;
        }
        // The table listener is detached before pending edits are committed, so the commit cannot
        // call back into this activity.
        TableView tableView = getTableView();
        tableView.setTableListener(null);
        tableView.commitPending(true);
        if (_workBook != null)
            _workBook.sc(0);
        // Superclass teardown runs last, after the workbook, loader and table are dealt with.
        super.onDestroy();
    }

    /**
     * @see android.content.DialogInterface.OnDismissListener#onDismiss(android.content.DialogInterface)
     */
    @Override
    public void onDismiss(DialogInterface dlg)
    {
        if (dlg instanceof FindReplaceDialog)
            applySelectionAction((FindReplaceDialog) dlg);
        else if (dlg instanceof PasswordConfirmDialog)
        {
            String password = ((PasswordConfirmDialog) dlg).getPassword();
            // A null password means the dialog gave none, and nothing changes. An empty one is
            // passed on as null.
            if (password != null)
            {
                if (password.length() == 0)
                    password = null;

                try
                {
                    _workBook.kv(password);
                }
                catch (IOException e)
                {
                    ErrorDialogs.showError(this, e);
                }
                // Views are refreshed even if applying the password failed.
                refreshViews();
            }
        }
    }

    @Override
    public void onFocusChange(View view, boolean gotFocus)
    {
        // Only focus gains are handled; losing focus does nothing.
        if (gotFocus)
        {
            TableView tableView = getTableView();
            CellText cellText = getCellText();
            InlineCellText inlineText = getInlineCellText();

            // Focus on the table or either editor refreshes the menu and ends drag mode.
            if (view == tableView || view == cellText || view == inlineText)
            {
                refreshMenu();
                getTableView().setDragMode(false);
                if (view == tableView)
                {
                    // When the table gains focus and is not editing, a visible inline editor is
                    // closed. A pending formula is dropped in the same case.
                    if (!tableView.isEditing() && inlineText.getVisibility() == View.VISIBLE)
                        closeInlineCellText(false);

                    if (pendingFormula != null && !tableView.isEditing())
                    {
                        pendingFormula = null;
                        refreshViews();
                    }
                }
            }
            if (view == cellText)
            {
                // Focus on the cell text updates the inline editor unless cellEditing is set. It
                // then commits pending table changes with false, unlike the true passed on
                // destroy.
                if (!cellEditing)
                    updateInlineEditor();

                showNavButtons();
                tableView.commitPending(false);
            }
            else if (view != inlineText)
            {
                hideInlineEditor();
            }

            // The find bar hides when focus moves to a view that is not its own.
            if (findBar != null && findBar.isShown() && !findBar.isOwnView(view))
                findBar.hide();
            // Reset on every focus gain, after the checks above have read it.
            cellEditing = false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean processed = false;

        // Enter and D-pad center go to handleKeyEvent first. If it consumes them, the key counts
        // as handled; otherwise they fall through like every other key.
        if ((keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_DPAD_CENTER)
                || !handleKeyEvent(keyCode, event))
        {
            if (keyCode == KeyEvent.KEYCODE_SEARCH)
            {
                processed = true;

                showSearchDialog();
            }
            else
            {
                if (event != null)
                {
                    // Function keys act only without Ctrl, Shift or isModified. Shortcuts need
                    // Ctrl or isModified, so Shift alone matches neither branch.
                    if (!VersionCompatibilityUtils.getInstance().isCtrlPressed(event)
                            && !event.isShiftPressed()
                            && !isModified())
                    {
                        switch (keyCode)
                        {
                            case KeyEvent.KEYCODE_F1:
                                processed = true;
                                showHelp();
                                break;

                            case KeyEvent.KEYCODE_F11:
                                processed = true;
                                getTableView().setDragMode(false);
                                showRangeDialog(false);
                                break;

                            case KeyEvent.KEYCODE_F12:
                                processed = true;
                                handleF12Key();
                                break;
                        }

                    }
                    else if (VersionCompatibilityUtils.getInstance().isCtrlPressed(event)
                            || isModified())
                    {
                        switch (keyCode)
                        {
                            case KeyEvent.KEYCODE_1:
                                processed = true;
                                showDialogOfType((short) 2);
                                break;

                            case KeyEvent.KEYCODE_F:
                            case KeyEvent.KEYCODE_H:
                                processed = true;
                                showSearchDialog();
                                break;

                            case KeyEvent.KEYCODE_G:
                                processed = true;
                                showGoToDialog();
                                break;

                            case KeyEvent.KEYCODE_S:
                                processed = true;
                                getTableView().setDragMode(false);
                                // Parses as (_workBook != null && workbook check) ||
                                // hasPendingChanges(), so pending changes are saved even with no
                                // workbook.
                                if (_workBook != null && _workBook.asf() || hasPendingChanges())
                                    save();
                                break;

                            case KeyEvent.KEYCODE_Y:
                                processed = true;
                                getTableView().setDragMode(false);
                                redoEdit();
                                break;

                            case KeyEvent.KEYCODE_Z:
                                processed = true;
                                getTableView().setDragMode(false);
                                undoEdit();
                                break;

                            case 69:
                            case 156:
                                processed = true;
                                getTableView().zoomOut();
                                break;

                            case 70:
                            case 81:
                            case 157:
                                processed = true;
                                getTableView().zoomIn();
                                break;

                            case 155:
                                processed = true;
                                getTableView().resetZoom();
                                break;
                        }
                    }
                }

                // Keys no branch handled go to the superclass.
                if (!processed)
                    processed = super.onKeyDown(keyCode, event);
            }
        }
        else
            processed = true;

        return processed;
    }

    /**
     * Carries a workbook and view state so applyWorkbook can run later from a posted runnable.
     */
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

    class ProgressTask implements Runnable
    {
        private int _value;

        public ProgressTask(int value)
        {
            _value = value;
        }

        @Override
        public void run()
        {
            setProgress(_value);
        }
    }

    /**
     * Showing the progress bar also resets progress to 0. Hiding it leaves the value as is.
     */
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

    class ColumnSelectTask implements Runnable
    {
        private int index;

        public ColumnSelectTask(int index)
        {
            this.index = index;
        }

        @Override
        public void run()
        {
            setProgressValue(index);
        }
    }

    class SheetChangeListener implements SheetNameListDialog.SheetNameListListener
    {

        @Override
        public void cancel()
        {
        }

        @Override
        public void onSheetNameChosen(int index)
        {
            // Picking another sheet switches to it. Picking the current sheet switches only while
            // the chart view is shown; otherwise nothing happens.
            if (getActiveSheetIndex() != index)
            {
                selectSheet(index);
                selectSheetTab(index);
            }
            else
            {
                ChartView chartView = (ChartView) findViewById(AppViewIds.chartView);
                if (chartView != null && chartView.isShown())
                {
                    selectSheet(index);
                    selectSheetTab(index);
                }
            }
        }
    }

    class ChartEditListener implements ChartListDialog.ChartListListener
    {

        @Override
        public void cancel()
        {
        }

        @Override
        public void onChartChosen(int index)
        {
            refreshCellChart(index);
        }
    }

    /**
     * When started, applyTableSelection runs on this thread, not on the thread that created it.
     */
    private class ApplyThread extends Thread
    {
        private CellData cell = null;

        public ApplyThread(CellData data)
        {
            this.cell = data;
        }

        @Override
        public void run()
        {
            applyTableSelection(cell);
        }
    }

    /**
     * Runs on the Timer's thread, passing the index fixed at creation to selectSheetLater.
     */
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

    /**
     * Cancelling the dialog cancels the current selection.
     */
    private class CancelListener implements DialogInterface.OnCancelListener
    {
        @Override
        public void onCancel(DialogInterface dialog)
        {
            cancelSelection();
        }
    }

}
