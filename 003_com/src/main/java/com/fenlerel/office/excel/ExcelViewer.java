/*
 * Drives the spreadsheet editing screen. A format-specific open path starts a loader task, and its
 * onLoaded callback posts applyWorkbook to the UI thread. applyWorkbook installs _workBook,
 * rebuilds the sheet tabs and shows the TableView, or the ChartView when Bq() is true. Cell text
 * moves between the formula bar and the inline editor through two TextWatchers guarded by
 * cellEditing2 and formulaEditing, and reaches the cell in commitCellText. Changes run as command
 * objects passed to _workBook.c(...), followed by refreshMenuAsync. Worker threads and Timers
 * touch views only through runOnUiThread or the Handler, and results arriving before _workBook
 * exists are replayed by finishPendingResult.
 */
package com.fenlerel.office.excel;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.text.style.TextAppearanceSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.fenlerel.android.ui.MSToolbar;
import com.fenlerel.customUi.CheckedColorPickerDialog;
import com.fenlerel.office.AccountFileHelper;
import com.fenlerel.office.PasswordDialog;
import com.fenlerel.office.PercentProgressDialog;
import com.fenlerel.office.R;
import com.fenlerel.office.OOXML.crypt.OOXMLDecrypter;
import com.fenlerel.office.excel.drawing.ImageCache;
import com.fenlerel.office.excel.pdfExport.PdfExportTask;
import com.fenlerel.office.excel.tableView.CellData;
import com.fenlerel.office.excel.tableView.ChartView;
import com.fenlerel.office.excel.tableView.IntRect;
import com.fenlerel.office.excel.tableView.PageBreakCache;
import com.fenlerel.office.excel.tableView.TableView;
import com.fenlerel.office.excel.ui.CellText;
import com.fenlerel.office.excel.ui.InlineCellText;
import com.fenlerel.office.excel.ui.SheetTab;
import com.fenlerel.office.filesList.LocalFileItem;
import com.fenlerel.office.exceptions.ErrorDialogs;
import com.fenlerel.office.ui.ActivityWithToolbar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.poi.hssf.usermodel.an;
import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;
import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.android.ui.dialog.ThemedAlertDialog;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.excel.commands.DeleteChartCommand;
import com.fenlerel.office.excel.commands.DeleteSheetCommand;
import com.fenlerel.office.excel.export.ExportTask;
import com.fenlerel.office.excel.export.csv.CsvExporter;
import com.fenlerel.office.excel.tableView.Selection;
import com.fenlerel.office.excel.ui.BorderFormatDialog;
import com.fenlerel.office.excel.ui.BorderLineDialog;
import com.fenlerel.office.excel.ui.CellTextDialog;
import com.fenlerel.office.excel.ui.ChartListDialog;
import com.fenlerel.office.excel.ui.ChartOptionsDialog2;
import com.fenlerel.office.excel.ui.ColumnPickerDialog;
import com.fenlerel.office.excel.ui.ExcelChartActionListener;
import com.fenlerel.office.excel.ui.FontFormatDialog;
import com.fenlerel.office.excel.ui.FormulaHintController;
import com.fenlerel.office.excel.ui.FunctionCategoryDialog;
import com.fenlerel.office.excel.ui.NumberFormatDialog;
import com.fenlerel.office.excel.ui.SheetNameListDialog;
import com.fenlerel.office.ui.ActionModeListener;
import com.fenlerel.office.ui.DocumentInfo;
import com.fenlerel.office.ui.TextInputDialog;
import com.fenlerel.tempFiles.TempFileFactory;
import com.fenlerel.tempFiles.TempFileManager;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.MediaStore;
import android.view.animation.AlphaAnimation;
import android.view.animation.ScaleAnimation;
import com.fenlerel.office.FileBrowser;
import com.fenlerel.office.OOXML.crypt.EncryptionInfo;
import com.fenlerel.office.excel.cellrange.RangeSorter;
import com.fenlerel.office.excel.commands.SetColumnFilterCommand;
import com.fenlerel.office.excel.commands.SortCommand;
import com.fenlerel.office.excel.importer.CsvImportTask;
import com.fenlerel.office.excel.export.ExportJob;
import com.fenlerel.office.excel.loader.WorkbookLoader;
import com.fenlerel.office.excel.tableView.ChartPreview;
import com.fenlerel.office.excel.tableView.ColumnModel;
import com.fenlerel.office.excel.ui.ChartRangeDialog;
import com.fenlerel.office.excel.ui.ItemChoiceDialog;
import com.fenlerel.office.excel.ui.SelectionCallbacks;
import com.fenlerel.office.excel.xlsx.DecryptedFileTask;
import com.fenlerel.office.excel.xlsx.XlsxLoadTask;
import com.fenlerel.office.exceptions.UnsupportedCryptographyException;
import com.fenlerel.office.recentFiles.RecentFilesClient;
import com.fenlerel.office.util.ImagePicker;
import com.fenlerel.util.FileUtils;
import java.util.ArrayList;
import java.util.List;
import android.view.KeyEvent;
import com.fenlerel.customUi.HandleEnterEditText;
import com.fenlerel.office.DocumentRecoveryManager;
import com.fenlerel.office.analytics.Analytics;
import com.fenlerel.office.excel.address.CellAddress;
import com.fenlerel.office.excel.commands.InsertChartInSheetCommand;
import com.fenlerel.office.excel.commands.InsertImageCommand;
import com.fenlerel.office.excel.chart2.OleExporter;
import com.fenlerel.office.excel.chart3.ArchiveExporter;
import com.fenlerel.office.excel.chart3.EncryptedWorkbookWriter;
import com.fenlerel.office.excel.pdfExport.PdfCanvas;
import com.fenlerel.office.excel.pdfExport.PdfChartView;
import com.fenlerel.office.excel.pdfExport.PdfTableView;
import com.fenlerel.office.excel.ui.ChartOptionsDialog;
import com.fenlerel.office.pdfExport.PdfWriter;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import com.fenlerel.android.ui.menu.MenuBuilder;
import com.fenlerel.office.excel.commands.EditChartCommand;
import com.fenlerel.office.excel.commands.InsertChartCommand;
import com.fenlerel.office.excel.commands.SetFilterCommand;
import com.fenlerel.office.excel.export.ViewerOpenThread;
import com.fenlerel.office.excel.tableView.SheetAccess;
import com.fenlerel.office.excel.ui.InlineLayoutParams;
import com.fenlerel.office.excel.commands.InsertSheetCommand;
import com.fenlerel.office.excel.commands.RenameSheetCommand;
import com.fenlerel.office.excel.commands.ReorderSheetsComand;
import com.fenlerel.office.excel.ui.AutoFilterMenu;
import org.apache.poi.hssf.usermodel.aj;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.text.InputType;
import android.view.Window;
import android.widget.Button;
import com.actionbarsherlock.view.MenuInflater;
import com.fenlerel.ActivityClasses;
import com.fenlerel.office.AppResources.AppLayouts;
import com.fenlerel.office.AppResources.AppMenus;
import com.fenlerel.office.AppResources.AppStrings;
import com.fenlerel.office.AppResources.AppViewIds;
import com.fenlerel.office.AppResources.AppXml;
import com.fenlerel.office.OriginalUriKeys;
import com.fenlerel.office.PasswordConfirmDialog;
import com.fenlerel.office.RegistrationHelper;
import com.fenlerel.office.excel.ui.CellPopupController;
import com.fenlerel.office.AboutDialog;
import com.fenlerel.office.DeleteConfirmationDialog;
import android.content.Context;
import com.fenlerel.android.ui.menu.MenuUtils;
import com.fenlerel.office.HelpLinks;
import com.fenlerel.office.excel.clipboard.ClipWorkbook;
import com.fenlerel.office.excel.sorting.SortUtils;
import com.fenlerel.office.excel.ui.NumberKeys;
import com.fenlerel.office.util.DebugFlags;
import java.text.DateFormat;
import android.app.Activity;
import android.view.HapticFeedbackConstants;
import com.fenlerel.office.PrintHelper;
import com.fenlerel.office.excel.drawing.CellShape;
import com.fenlerel.office.excel.tableView.SelectionManager;
import com.fenlerel.android.ui.VersionCompatibilityProvider;
import com.fenlerel.office.excel.drawing.SheetObjectView;
import com.fenlerel.office.excel.ui.ExcelActionModeCallback;
import android.os.SystemClock;
import android.text.TextWatcher;
import android.view.MotionEvent;
import com.fenlerel.office.OOXML.crypt.ProgressListener2;
import com.fenlerel.office.ui.FileOpenActivity;

public class ExcelViewer extends ActivityWithToolbar
		implements DialogInterface.OnDismissListener, View.OnClickListener, View.OnFocusChangeListener,
		Animation.AnimationListener, MSToolbar.MenuListener,
		CheckedColorPickerDialog.CheckedColorListener, GoToCellDialog.GoToCellListener,
		com.fenlerel.office.excel.loader.WorkbookLoader.LoaderListener, TableView.StatusListener,
		TableView.TextCallback, TableView.ViewCallback, CellText.HeightListener, CellText.Listener,
		InlineCellText.SelectionListener, InlineCellText.HeightListener,
		com.fenlerel.office.excel.ui.ChartRangeDialog.RangeListener,
		com.fenlerel.office.excel.ui.FunctionCategoryDialog.FunctionPickListener,
		com.fenlerel.office.excel.ui.ItemChoiceDialog.ItemSelectionListener, ExcelChartActionListener,
		ColumnPickerDialog.ColumnPickListener,
		com.fenlerel.office.ui.TextInputDialog.InputListener,
		com.fenlerel.office.ui.TextInputDialog.InputValidator, ChartOptionsDialog2.Listener,
		TextImportDialog.Listener, ExportJob.ExportListener, SelectionCallbacks.SelectionListener,
		CellTextDialog.TextSavedListener
{
	/**
	 * Returned unchanged by getSaveOptionLabels, so the order of these three extensions is the
	 * order of the save option labels, and callers receive this same array rather than a new one.
	 */
	static final String[] FILE_EXTENSIONS = { ".xlsx", ".xls", ".csv" };
	static final String[] legacyExtensions = { ".xls", ".csv" };
	static final int[] sortOrderIndexes = { 1, 0, 2 };
	static final int[] csvFormatIndexes = { 0, 2 };

	/**
	 * Baseline text of the selected cell: onMessage sets it when a selection is loaded and
	 * commitCellText after a write. isModified and commitCellText compare the formula bar against
	 * it, and while it is null both treat the bar as unchanged, so nothing is committed before the
	 * first selection.
	 */
	private String lastText;
	/**
	 * Edges in density-independent units. onCreate multiplies each by the display density and adds
	 * 0.5 before truncating, giving iconClipRect; at density 2 the result is (30, 60, 66, 66), and
	 * at density 1.5 it is (23, 45, 50, 50).
	 */
	private static final Rect iconBounds = new Rect(15, 30, 33, 33);

	/** The items shown while no chart is shown. */
	private static final int[] toolbarItemIds = new int[] { R.id.excel_edit_menu, R.id.excel_insert_menu, R.id.excel_format_menu,
			R.id.excel_data_menu, R.id.excel_sheet_menu };

	private static final int[] emptyItemIds = new int[0];

	/** The items shown while a cell is edited. */
	private static final int[] editMenuIds = new int[] { R.id.commit_cell, R.id.cancel_cell, R.id.function_in_cell };

	/** The items shown while no cell is edited. */
	private static final int[] editMenuIds2 = new int[] { R.id.save, R.id.undo, R.id.redo, R.id.excel_file_menu,
			R.id.excel_view_menu };

	/**
	 * Every top-level group including the chart group; onPrepareOptionsMenu hides all of them
	 * first and then makes visible only the groups that fit the editor state and the visible view.
	 */
	private static final int[] formatMenuIds = new int[] { R.id.excel_edit_menu, R.id.excel_insert_menu, R.id.excel_format_menu,
			R.id.excel_data_menu, R.id.excel_sheet_menu, R.id.excel_chart_menu };

	/** The items of a chart sheet. */
	private static final int[] borderMenuIds = new int[] { R.id.excel_chart_menu };
	/** The items of a table sheet. */
	private static final int[] alignMenuIds = toolbarItemIds;
	
	/**
	 * Null until applyWorkbook assigns it and again after closeDocument. handleSherlockMenuItem,
	 * onOptionsItemSelected and onContextItemSelected do nothing while it is null, and
	 * onActivityResult stores results instead of handling them.
	 */
	an _workBook;

	/**
	 * Shared find state: applySelectionAction fills it, then MoveThread steps its _row and _col
	 * and passes it to TableView.findNext or findPrevious off the UI thread, and CellRunnable
	 * hands it back to navigateTo or navigateToCell.
	 */
	CellData currentTableView;
	/**
	 * Direction of the running find: true after applySelectionAction and in moveNextCell, false in
	 * movePrevCell. onTableLoaded continues with findNext when it is true and findPrevious
	 * otherwise; onSaveInstanceState keeps it under lastSearchFor.
	 */
	boolean isLoading;

	/**
	 * Task that builds the loaded object; each open path assigns it before calling start().
	 * applyWorkbook and onError set it back to null, and onDestroy cancels it when it is still
	 * set. applyWorkbook reads the detected charset from it when it is a CsvImportTask.
	 */
	com.fenlerel.office.excel.loader.WorkbookLoader loader;
	/**
	 * File handed to WorkbookLoader by openWithEncoding; the other open paths set it to null.
	 * applyWorkbook and onError close it and reset it, so it stays open only while that load runs.
	 */
	RandomAccessFile dataFile;
	/**
	 * Extension kept by onFileTypeChosen while dialog 2 asks about the type change; the dialog's
	 * OK button passes it to launchBrowserFor.
	 */
	private String currentFileName;
	/**
	 * Table state restored by restoreState from the instance bundle. applyWorkbook applies it in
	 * preference to the recent-files state and then clears it, so it is used once; it stays null
	 * when a chart was showing at save time.
	 */
	private TableView.TableViewState tableViewState;

	private InputMethodManager inputMethodManager;
	private Rect iconClipRect;

	/**
	 * Current full-screen mode; setFullScreen writes it, requestLayout reapplies the window flags
	 * from it, and onPrepareOptionsMenu picks the full_screen or full_screen_button item by it.
	 */
	boolean fullScreen = false;
	String documentPath = null;
	String fileTitle = null;
	/**
	 * Set when back starts closing the document; onLoaded then stops reporting load failures
	 * through onError.
	 */
	boolean backPressed = false;

	/**
	 * Source URI of a text import, set by onDocumentOpened on the CSV branch; onSettingsSaved
	 * builds a new CsvImportTask from it, and handleActivityResult restarts the import only while
	 * it is set.
	 */
	Uri documentUri = null;

	/**
	 * Set by openCsv; onUriSelected starts the CSV import only while it is true and clears it
	 * first, so a second selection does not start a second import.
	 */
	boolean pendingLoad = false;

	protected SheetTab sheetTab = null;

	/**
	 * Written by setCellEditing. While true, focus reaching the formula bar does not lay out the
	 * inline editor; onFocusChange clears it at the end of every focus gain, so it affects only
	 * the next one.
	 */
	private boolean cellEditing = false;
	private int hardKeyboardState = 0;
	Object syncLock = new Object();
	private boolean reportErrors = true;
	private boolean exitAfterSave = false;
	private boolean refreshEnabled = false;
	private Menu optionsMenu = null;
	private boolean menuKeyDown = false;

	private String pendingFormula = null;

	private AnimationSet showAnimation = null;
	private AnimationSet hideAnimation = null;
	private com.fenlerel.office.excel.ui.FormulaHintController cellEditor = null;
	private int pendingSheetIndex = 0;
	private boolean hasActivityResult = false;
	private int pendingRequestCode = 0;
	private int pendingResultCode = 0;
	private Intent activityResultIntent = null;

	String currentSheetName = null;

	private ProgressDialog progressDialog = null;
	private int defaultCellColor = 0xFFFFF600;

	private UnderlineSpan underlineSpan = null;
	private StrikethroughSpan strikeSpan = null;
	private TextAppearanceSpan appearanceSpan = null;
	private boolean awaitingUpdate = false;

	private boolean readOnly = false;
	Timer hideTimer = null;
	Timer clearTimer = null;
	Timer dismissTimer = null;
	Timer delayedTimer = null;
	Timer busyTimer = null;
	Handler _handler = new Handler();

	Object compatDialog = null;

	private String charset = null;
	private int activeSheetIndex = -1;

	private String password = null;
	private OOXMLDecrypter decrypter = null;
	private Paint highlightPaint = new Paint();

	protected boolean cellEditing2 = false, formulaEditing = false;
	private DisplayMetrics displayMetrics = null;
	private int loadMode = -1;
	private com.fenlerel.office.excel.ui.AutoFilterMenu findBar = null;
	private int editRow = -1, editCol = -1;
	private View actionModeView = null;
	private ActionMode actionMode = null;
	private boolean cameraAvailable = false;
	private ImagePicker fileChooser = null;
	private String savedFilePath = null;
	private PercentProgressDialog progressDialog2 = null;
	private PdfExportTask exportProgress = null;
	private File exportFile = null;
	public PageBreakCache cellEditor2 = null;
	private ProgressDialog loadProgressDialog = null;
	private ProgressDialog saveDialog = null;
	private String activeImageFileName = null;

	protected class CellTextSetter implements Runnable {
		String _text = "";
		boolean selectAllText = false;

		public CellTextSetter(String s, boolean selectAll) {
			_text = s;
			if (_text == null)
				_text = "";

			selectAllText = selectAll;
		}

		@Override
		public void run() {
			try {
				InlineCellText editText = getInlineCellText();
				CellText cellText = getCellText();
				cellText.setTextNoNotify(_text);
				updateFormulaHint(cellText.getText());

				if (selectAllText)
					cellText.selectAll();
				else {
					int selPos = (_text != null) ? _text.length() : 0;
					cellText.setSelection(selPos, selPos);
				}

				editText.clearTextChanged();
			} catch (Throwable ex) {
			}
		}
	}

	protected class PasswordCallback implements PasswordDialog.PasswordListener {
		private Uri fileUri;

		public PasswordCallback(Uri uri) {
			fileUri = uri;
		}

		@Override
		public void onPasswordEntered(String password) {
			try {
				openWithEncoding(fileUri, password);
			} catch (Throwable e) {
				onError(e);
			}
		}

		@Override
		public void onPasswordCancelled() {
			finish();
		}
	}

	class ColumnSelectTask implements Runnable {
		private int index;

		public ColumnSelectTask(int index) {
			this.index = index;
		}

		@Override
		public void run() {
			setProgressValue(index);
		}
	}

	class ProgressRunnable implements Runnable {
		private boolean visible;

		public ProgressRunnable(boolean visible) {
			this.visible = visible;
		}

		@Override
		public void run() {
			if (visible) {
				ExcelViewer.this.setProgressBarVisibility(true);
				ExcelViewer.this.onProgress(0);
			} else {
				ExcelViewer.this.setProgressBarVisibility(false);
			}
		}
	}

	class ChartEditListener implements com.fenlerel.office.excel.ui.ChartListDialog.ChartListListener {
		@Override
		public void onChartChosen(int pos) {
			refreshCellChart(pos);
		}

		@Override
		public void cancel() {
		}
	}

	class SheetChooseListener implements com.fenlerel.office.excel.ui.SheetNameListDialog.SheetNameListListener {
		@Override
		public void cancel() {
		}

		@Override
		public void onSheetNameChosen(int index) {
			if (getActiveSheetIndex() != index) {
				selectSheet(index);
				selectSheetTab(index);
			} else {
				// Same sheet: switch back only when the chart view is covering it
				ChartView chartView = (ChartView) findViewById(AppViewIds.chart_view);
				if (chartView != null && chartView.isShown()) {
					selectSheet(index);
					selectSheetTab(index);
				}
			}
		}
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

	private class DelayedTask extends TimerTask {
		private int sheetIndex = 0;

		public DelayedTask(int index) {
			sheetIndex = index;
		}

		@Override
		public void run() {
			selectSheetLater(sheetIndex);
		}

	}

	private class CancelListener implements DialogInterface.OnCancelListener {
		@Override
		public void onCancel(DialogInterface dialog) {
			cancelSelection();
		}
	}

	// Copies the picked content into a temporary file and inserts it into the visible range
	private void importFromUri(Uri fileUri) {
		byte[] data;
		try {
			data = new byte[10240];
		} catch (Throwable e1) {
			try {
				data = new byte[1024];
			} catch (Throwable e2) {
				ErrorDialogs.showError(this, e2);
				return;
			}
		}

		InputStream in = null;
		RandomAccessFile out = null;
		try {
			String path = fileUri.getPath();
			int index = path.lastIndexOf('/');
			if ((index > 0) && (index < (path.length() - 1)))
				path = path.substring(index + 1);

			File file = tempFiles.createTempFile();
			String mime = null;
			try {
				ContentResolver resolver = getContentResolver();
				mime = resolver.getType(fileUri);

				if (mime == null)
					mime = LocalFileItem.getMimeTypeForExtension(LocalFileItem
							.extractExtension(fileUri.getLastPathSegment()));

				in = resolver.openInputStream(fileUri);
				out = new RandomAccessFile(file, "rw");

				int count = 0;
				while (true) {
					if (count < 0)
						break;

					count = in.read(data);
					if (count > 0)
						out.write(data, 0, count);
				}
			} finally {
				if (out != null)
					out.close();
				if (in != null)
					in.close();
			}

			IntRect rect = getTableView().getVisibleRange();
			int activeIndex = getActiveSheetIndex();
			insertImage(file.getAbsolutePath(), path, mime, activeIndex, rect);
		} catch (OutOfMemoryError e) {
			ErrorDialogs.showError(this, e);
		} catch (IOException e) {
			ErrorDialogs.showError(this, e);
		} catch (Throwable th) {
			th.printStackTrace();
			Toast.makeText(this, R.string.insert_failed, Toast.LENGTH_LONG).show();
		}
	}
	private void exportToUri(Uri docUri) {
		if (docUri == null)
			return;

		if (activeImageFileName == null)
			return;

		ImageCache manager = _workBook.bmE();
		if (manager == null)
			return;

		File file = manager.getFileByName(activeImageFileName);
		if (file == null)
			return;

		String str = docUri.toString();
		if (str.startsWith("file://")) {
			String path = docUri.getPath();
			if (path != null)
				copyFile(file, path);
		} else if (str.startsWith("account://")) {
			try {
				AccountFileHelper.uploadFile(this, docUri, null, file, false);
			} catch (Throwable ex) {
				ErrorDialogs.showError(this, ex);
			}
		} else {
			showToastLater(R.string.unsupported_location);
		}
	}
	private void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			// Only strictly positive result codes trigger onSettingsSaved; the import task it makes
			// starts here (after the text import dialog, onUriSelected starts its own).
			if (resultCode > 0 && documentUri != null) {
				onSettingsSaved();
				initProgress();
				loader.start();
			}
		} else if (requestCode == 2) {
			if (data != null) {
				Uri uri = data.getData();
				importFromUri(uri);
			}
		} else if (requestCode == 3) {
			if (data != null) {
				Uri uri = data.getData();
				exportToUri(uri);
			}
		} else if (requestCode == 4) {
			importFromPath();
		} else if (requestCode == 1001) {
			if (resultCode != 0) {
				Uri uri = data.getData();
				startPdfExport(uri);
			} else {
				cellEditor2 = null;
			}
		}
	}
	private void openUri(Uri uri, boolean isLocalFile) {
		openWithImporter(uri, "UTF-8", isLocalFile);
	}

	private void clearSpans(Editable editable) {
		if (editable != null) {
			if (strikeSpan != null) {
				editable.removeSpan(strikeSpan);
				strikeSpan = null;
			}

			if (underlineSpan != null) {
				editable.removeSpan(underlineSpan);
				underlineSpan = null;
			}

			if (appearanceSpan != null) {
				editable.removeSpan(appearanceSpan);
				appearanceSpan = null;
			}
		}
	}

	private final void setMenuIcon(android.view.Menu menu, int id) {
		Resources res = getResources();
		Drawable overlay = res.getDrawable(R.drawable.menu_icon_background);
		MenuItem item = menu.getItem(id);
		if (item == null)
			return;

		Drawable icon = item.getIcon();
		if (icon instanceof BitmapDrawable) {
			BitmapDrawable drawable = (BitmapDrawable) icon;
			drawable.setGravity(Gravity.CENTER);
		}

		int itemId = item.getItemId();
		if (itemId == AppViewIds.toolbarCellColor) {
			// Third layer is a blank bitmap that is later filled with the current color
			int width = overlay.getIntrinsicWidth();
			int height = overlay.getIntrinsicHeight();
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Drawable drawable = new BitmapDrawable(bitmap);
			item.setIcon(new LayerDrawable(new Drawable[] { overlay, icon, drawable }));
		} else if (itemId == AppViewIds.toolbarZoomNormal) {
			item.setVisible(true);
		} else if (itemId == R.id.menu_keep_icon) {
		} else {
			Drawable bottomDrawable = overlay;

			if (itemId == AppViewIds.toolbarCellColorArrow) {
				bottomDrawable = res.getDrawable(R.drawable.menu_icon_background_alt);
			}

			item.setIcon(new LayerDrawable(new Drawable[] { bottomDrawable, icon }));
		}
	}

	private void updateMenuState(android.view.Menu menu, boolean isEnabled) {
		try {
			TableView tableView = getTableView();
			org.apache.poi.hssf.usermodel.g defaultStyle = _workBook.bmn();
			defaultStyle.d(tableView.getSelectedStyle());
			short borderStyle = defaultStyle.aXT();

			MenuItem item = menu.findItem(AppViewIds.toolbarAlignLeft);
			item.setEnabled(isEnabled);
			if (isEnabled)
				item.setChecked(borderStyle == 1);
			else
				item.setChecked(false);

			item = menu.findItem(AppViewIds.toolbarAlignCenter);
			item.setEnabled(isEnabled);
			if (isEnabled)
				item.setChecked(borderStyle == 2);
			else
				item.setChecked(false);

			item = menu.findItem(AppViewIds.toolbarAlignRight);
			item.setEnabled(isEnabled);
			if (isEnabled)
				item.setChecked(borderStyle == 3);
			else
				item.setChecked(false);

			short aligment = defaultStyle.biB();
			if (isEnabled && (aligment >= 5) && (aligment <= 8)) {
				item = menu.findItem(AppViewIds.toolbarCurrency);
				item.setEnabled(isEnabled);
				item.setChecked(true);

				item = menu.findItem(AppViewIds.toolbarPercent);
				item.setEnabled(isEnabled);
				item.setChecked(false);
			} else if (isEnabled && ((aligment == 9) || (aligment == 10))) {
				item = menu.findItem(AppViewIds.toolbarCurrency);
				item.setEnabled(isEnabled);
				item.setChecked(false);

				item = menu.findItem(AppViewIds.toolbarPercent);
				item.setEnabled(isEnabled);
				item.setChecked(true);
			} else {
				item = menu.findItem(AppViewIds.toolbarCurrency);
				item.setEnabled(isEnabled);
				item.setChecked(false);

				item = menu.findItem(AppViewIds.toolbarPercent);
				item.setEnabled(isEnabled);
				item.setChecked(false);
			}

			item = menu.findItem(AppViewIds.toolbarSum);
			item.setEnabled(isEnabled);

			item = menu.findItem(AppViewIds.toolbarFont);
			item.setEnabled(isEnabled);

			item = menu.findItem(AppViewIds.toolbarInsertChart);
			item.setEnabled(isEnabled);

			item = menu.findItem(AppViewIds.toolbarCellColor);
			item.setEnabled(isEnabled);
			tintMenuIcon(item, defaultCellColor);

			item = menu.findItem(AppViewIds.toolbarCellColorArrow);
			item.setEnabled(isEnabled);

			item = menu.findItem(AppViewIds.toolbarFilter);
			item.setEnabled(isEnabled);
			item.setChecked((tableView != null) && (tableView.getSheet() != null));

			item = menu.findItem(AppViewIds.toolbarNumbers);
			item.setEnabled(isEnabled);

			item = menu.findItem(AppViewIds.toolbarZoomNormal);
			item.setEnabled(isEnabled);

			item = menu.findItem(AppViewIds.toolbarMergeCells);
			item.setEnabled(isEnabled);
			item.setChecked(isEnabled && tableView.hasAnchor());

			item = menu.findItem(AppViewIds.toolbarWrapText);
			item.setEnabled(isEnabled);
			item.setChecked(isEnabled && tableView.isReadOnly());

			item = menu.findItem(AppViewIds.toolbarPrint);
			item.setEnabled(isEnabled);
		} catch (Throwable ex) {
			try {
				menu.findItem(AppViewIds.toolbarAlignLeft).setEnabled(isEnabled);
				menu.findItem(AppViewIds.toolbarAlignCenter).setEnabled(isEnabled);
				menu.findItem(AppViewIds.toolbarAlignRight).setEnabled(isEnabled);
				menu.findItem(AppViewIds.toolbarCurrency).setEnabled(isEnabled);
				menu.findItem(AppViewIds.toolbarPercent).setEnabled(isEnabled);
				menu.findItem(AppViewIds.toolbarSum).setEnabled(isEnabled);
				menu.findItem(AppViewIds.toolbarFont).setEnabled(isEnabled);
				menu.findItem(AppViewIds.toolbarInsertChart).setEnabled(isEnabled);

				MenuItem item = menu.findItem(AppViewIds.toolbarCellColor);
				item.setEnabled(isEnabled);
				tintMenuIcon(item, defaultCellColor);

				menu.findItem(AppViewIds.toolbarCellColorArrow).setEnabled(isEnabled);
				menu.findItem(AppViewIds.toolbarFilter).setEnabled(isEnabled);
				menu.findItem(AppViewIds.toolbarNumbers).setEnabled(isEnabled);
				menu.findItem(AppViewIds.toolbarZoomNormal).setEnabled(isEnabled);
				menu.findItem(AppViewIds.toolbarMergeCells).setEnabled(isEnabled);
				menu.findItem(AppViewIds.toolbarWrapText).setEnabled(isEnabled);
				menu.findItem(AppViewIds.toolbarPrint).setEnabled(isEnabled);
			} catch (Throwable th) {
			}
		}
	}

	private void tintMenuIcon(MenuItem item, int color) {
		LayerDrawable layers = (LayerDrawable) item.getIcon();
		BitmapDrawable drawable = (BitmapDrawable) layers.getDrawable(2);
		Bitmap bitmap = drawable.getBitmap();

		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.TRANSPARENT);
		highlightPaint.setStyle(Paint.Style.FILL);
		highlightPaint.setColor(color);
		canvas.drawRect(iconClipRect, highlightPaint);
		drawable.invalidateSelf();
		layers.invalidateSelf();
	}

    protected class DecryptPasswordListener implements PasswordDialog.PasswordListener
    {
        private Uri uri;

        public DecryptPasswordListener(Uri uri)
        {
            this.uri = uri;
        }

        @Override
        public void onPasswordEntered(String enteredPassword)
        {
            try
            {
                openWithEncoding(uri, enteredPassword);
            } catch (Throwable e)
            {
                onError(e);
            }
        }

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
                runOnUiThread(new RefreshTask());
            } catch (Throwable e)
            {
            }
        }
    }

    private void applySelectionAction(FindReplaceDialog p_selectionRequest)
    {
        switch (p_selectionRequest.getResult()) {
        case 0:
            // find
            int flags = p_selectionRequest.getFlags();
            CellData searchData = new CellData(p_selectionRequest.getFindText(),
                                            p_selectionRequest.getReplaceText(),
                                            ((flags & 1) == 1),
                                            ((flags & 2) == 2),
                                            ((flags & 4) == 0));

            Selection selection = getTableView().getSelection();
            TableView.Flags cellTypes = getTableView().getSelectionCellTypes();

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

    private void setActivityResult(int requestCode, int resultCode, Intent data)
    {
        hasActivityResult = true;
        pendingRequestCode = requestCode;
        pendingResultCode = resultCode;
        activityResultIntent = data;
    }

    
    private void showDialogOfType(short dlgType)
    {
    	AlertDialog dialog = null;
        an workBook = _workBook;
        TableView tableView = getTableView();

        Selection selection = tableView.getSelection();
        boolean multipleRow = false;
        boolean multipleCol = false;
        if (selection.top != selection.bottom) {
          multipleRow = true;
        }
        if (selection.left != selection.right) {
          multipleCol = true;
        }
    	    	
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

    private boolean exportFile(File tempFile, String encoding)
    {
        CsvExporter exportProvider = 
            new CsvExporter(this, getTableView().getCurrentSheet(), savedDocument._dataFilePath, 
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
            int read = fis.read(buffer);
            while (read > 0)
            {
                fos.write(buffer, 0, read);
                read = fis.read(buffer);
            }
            
            showToastLater(AppResources.AppStrings.file_saved);
            
        } catch (Throwable t)
        {
            ErrorDialogs.showError(this, t);
        } finally
        {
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
        if (chart != null)
        {
            // When the sheet passes Bq() and getChartCount() returns 1, the whole sheet is removed through
            // DeleteSheetCommand instead of just the chart.
            if (sheet.Bq() && 
                            sheet.getChartCount() == 1)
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
                try
                {
                    DeleteChartCommand command = new DeleteChartCommand();
                    command.execute(this, _workBook, sheetIdx, chart);
                    _workBook.c(command);
                    refreshMenuAsync();
                    ChartView chartView = (ChartView) findViewById(AppResources.AppViewIds.chart_view);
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
            progressDialog2 = null;
        }
    }

    
    private boolean restoreState(Bundle savedInstanceState)
    {
        DocumentInfo docInfo = (DocumentInfo) savedInstanceState.getSerializable("doc_info");
        if (docInfo == null)
            return false;
        
        savedDocument = docInfo;
        isLoading = savedInstanceState.getBoolean("lastSearchFor");
        boolean chartActive = savedInstanceState.getBoolean("chartActive");
        activeSheetIndex = savedInstanceState.getInt("activeSheetIdx");
        password = savedInstanceState.getString("87yn4vgt");
        decrypter = (OOXMLDecrypter) savedInstanceState.getSerializable("trev8g7n");
        
        if (!chartActive)
        {
            Serializable state = savedInstanceState.getSerializable("view state");
            tableViewState = null;
            if (state instanceof TableView.TableViewState)
                tableViewState = (TableView.TableViewState) state;
        }
        onDocumentPathSet(savedDocument._dataFilePath);
        return true;
    }

    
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
            // the formula bar shows the selected cell's new text
            updateSelectionState();
        } catch (Throwable e)
        {
            ErrorDialogs.showError(this, e);
        }
    }

    
    private TempFileManager getTempFiles()
    {
        if (tempFiles == null)
        {
            tempFiles = TempFileFactory.getTempFiles(getIntent().getStringExtra("com.fenlerel.office.TEMP_PATH"));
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
        VersionCompatibilityProvider utils = VersionCompatibilityUtils.getInstance();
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
            updateSelectionState();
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
            updateSelectionState();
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
            updateSelectionState();
        } catch (Throwable e)
        {
            ErrorDialogs.showError(this, e);
        }
    }

    
    private void showRenameSheetDialog()
    {
        String initialName = "Sheet " + (_workBook.bmh() + 1);
        
        TextInputDialog inputDlg = new TextInputDialog(
                        this, 1, this, this, AppResources.AppStrings.insert_sheet_title, 
                        AppResources.AppStrings.sheet_name_label, initialName);
        inputDlg.show();
    }

    
    private void showRenameDialog()
    {
        TextInputDialog inputDlg = new TextInputDialog(
                        this, 0, this, this, AppResources.AppStrings.rename_sheet_title, 
                        AppResources.AppStrings.sheet_name_label, _workBook.fz(getActiveSheetIndex()));
        inputDlg.show();
    }

    
    private void showSheetListDialog()
    {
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
            org.apache.poi.hssf.usermodel.h chart = new org.apache.poi.hssf.usermodel.h();
            chart.u(chartView.getChart());
            new ChartOptionsDialog2(this, this, chart, _workBook).show();
        }
    }

    private void deleteSelectedChart()
    {
        ChartView chartView = 
            (ChartView) findViewById(AppResources.AppViewIds.chart_view);
        if (chartView != null && chartView.isShown())
        {
            int sheetIdx = getActiveSheetIndex();
            org.apache.poi.hssf.usermodel.aj sheet = _workBook.FP(sheetIdx);
            // As in deleteChartOrSheet, a sheet passing Bq() with getChartCount() returning 1 is removed as
            // a whole sheet.
            if (sheet.Bq() && 
                            sheet.getChartCount() == 1)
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
        org.apache.poi.hssf.usermodel.g current = _workBook.dM(org.apache.poi.hssf.a.p.getDefaultXfIndex());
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
        if (_workBook != null)
        {
            int sheetCount = _workBook.bmh();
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
        readOnly = false;
        try {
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
            if (w < 0 || h < 0 || offX < 0 || offY < 0) return;
            
            formulaEditing = true;
            showInlineEditor(w, false);
            formulaEditing = false;
            
            setInlineEditorBounds(x, y, h, w);
            readOnly = true;
            
            view.setAutoScroll(false);
            textEditor.setVisibility(View.VISIBLE);
            textEditor.setClickable(true);
            textEditor.setCursorVisible(true);
            editRow = view.getSelectedColumn();
            editCol = view.getSelectionTop();
            
            if (h < textEditor.getHeight())
                textEditor.setNotifyOnGrow(false);
            else
                textEditor.setNotifyOnGrow(true);
        } catch (Throwable e)
        {
        }
    }

    private void exportToPdf() {
        try {
            java.io.File path = FileUtils.getExportDir(this, false);
            if (path != null)
                if (!path.exists())
                    path.mkdirs();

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

        int pos = activeImageFileName.lastIndexOf('.');
        if (pos < 0 || pos >= activeImageFileName.length()-1)
            return;

        String name = null;
        String extension = null;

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

    private class DelayedUpdateTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new ViewUpdateTask());
        }
    }

    private class CancelSelectionListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialog) {
            cancelSelection();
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
            navigateToCell(table);
        }
    }

    private void hideInlineEditor() {
        try {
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
            an newWorkbook = new an(getTempFiles(), true);
            newWorkbook.nd("Sheet 1");
            newWorkbook.nd("Sheet 2");
            newWorkbook.nd("Sheet 3");
            onLoaded(newWorkbook);
        } catch (Throwable e) {
            ErrorDialogs.reportError(this, e, null, null);
        }
    }

    private void finishPendingResult() {
        // replays an activity result that was stored for later handling
        if (hasActivityResult) {
            try {
                handleActivityResult(pendingRequestCode, pendingResultCode, activityResultIntent);
                super.handleResult(pendingRequestCode, pendingResultCode, activityResultIntent);
            } finally {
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
        currentTableView._col++;
        getTableView().findNext(currentTableView);
        runOnUiThread(new CellRunnable(currentTableView, true));
    }

    private void movePrevCell() {
        isLoading = false;

        // step back one cell, wrapping to the last column of the previous row
        if (currentTableView._col > 0)
            currentTableView._col--;
        else {
            currentTableView._col = 255;
            currentTableView._row--;
        }

        getTableView().findPrevious(currentTableView);
        runOnUiThread(new CellRunnable(currentTableView, false));
    }

    private void cancelClearTimer() {
        if (clearTimer != null) {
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
            int width = (colModel.scaleSize(595)/2);
            int height = (colModel.scaleSize(841)/2);
            float ratio = 1f;

            int max = getMaxSize();
            if (height > max) {
                ratio = (float)max / (float)height;
                height = max;
                width = (int)((float)width * ratio);
            }

            Bitmap.Config config = RecentFilesClient.THUMB_CONFIG;

            thumb = Bitmap.createBitmap(width, height, config);
            thumb.setDensity(Bitmap.DENSITY_NONE);
            thumb.eraseColor(0xFFFFFFFF);
            Canvas canvas = new Canvas(thumb);

            int sheetIndex = 0;
            try {
                sheetIndex = _workBook.DI();
            } catch (Throwable e) {
            }

            if (sheetIndex < 0)
                sheetIndex = 0;

            if (sheetIndex >= _workBook.bmh())
                sheetIndex = 0;

            org.apache.poi.hssf.usermodel.aj sheet = _workBook.FP(sheetIndex);

            if (sheet.Bq()) {
                ChartPreview preview = new ChartPreview(this);
                preview.layout(0, 0, width, height);

                // When getChartCount() is zero or less, setChart gets a null model. Otherwise only the model
                // at index 0 is used.
                if (sheet.getChartCount() <= 0)
                    preview.setChart(_workBook, null, sheetIndex);
                else {
                    org.apache.poi.hssf.usermodel.h model = sheet.Bu(0);
                    preview.setChart(_workBook, model, sheetIndex);
                }

                preview.drawChart(canvas);
            } else {
                TableView table = new TableView(this);
                table.layout(0, 0, width, height);
                table.scrollToRow((int)(100.f * ratio));
                table.loadSheet(sheetIndex, _workBook);
                table.drawTable(canvas);
            }

            if (_workBook != null)
                _workBook.a(getTableView());
            System.gc();

        } catch (Throwable t) {
            t.printStackTrace();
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
            List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (list.size() > 0)
                cameraAvailable = true;
        } catch (Throwable e) {
            cameraAvailable = false;
        }
    }

    private void takePhoto() {
        try {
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

                    String type = getContentResolver().getType(uri);
                    if (type == null)
                        type = LocalFileItem.getMimeTypeForExtension(
                                LocalFileItem.extractExtension(uri.getLastPathSegment()));

                    String path = savedFilePath;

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
                if (RangeSorter.hasNonEmptyCell(sheet, range)) {
                    Toast toast = Toast.makeText(this,
                          AppResources.AppStrings.sortRangeWarning, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 30);
                    toast.show();
                } else {
                    onColumnPicked(column, ascending, range);
                }
            }

        } catch (Throwable t) {
            reportError(t);
        }
    }


    @Override
    public void onColumnPicked(int column, boolean ascending, org.apache.poi.hssf.b.b range) {
        TableView view = getTableView();
        if (view == null)
            return;

        org.apache.poi.hssf.usermodel.aj sheet = view.getSheet2();
        if (sheet == null)
            return;

        SortCommand command = new SortCommand();

        command.setAscending(ascending);
        command.setSortType(column);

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
      RandomAccessFile raf=new RandomAccessFile(file, "r");
      try
      {
        if(password!=null && decrypter!=null)
        {
          initProgress();
          decrypter.load(raf);
          loader=new DecryptedFileTask(decrypter, this, tempFiles, password);
          loader.start();
        }
        else
        {
          EncryptionInfo encryptionInfo=EncryptionInfo.readFile(raf);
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
        if (password==null)
          PasswordDialog.show(this, new PasswordCallback(uri), uri.getLastPathSegment());
        else
          try
          {
            openWithEncoding(uri, password);
          }
          catch (Throwable e)
          {
            onError(e);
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
    public void onUriLoaded(Uri uri) {
        onDocumentOpened(uri, (String)null, (String)null, (Uri)null);
    }

    @Override
    public void onDocumentOpened(Uri uri, String mimeType, String displayName, Uri linkedUri) {
        try {
            FormatRecognizer.Format format = FormatRecognizer.detect(mimeType, uri.getPath());

            switch (format)
            {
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
              default:
                documentUri=uri;
                savedDocument._importerFileType = ".csv";
                openCsv(uri);
                break;
            }
        } catch (Throwable t) {
            onError(t);
        }
    }

    @Override
    public void selectionChanged(int low, int high) {
        try {
            CellText cellText = getCellText();
            InlineCellText inlineCellText = getInlineCellText();

            if (cellText != null && inlineCellText != null && inlineCellText.hasFocus()) {
                cellText.setSelectionLocked(true);
                cellText.setSelection(low, high);
                cellText.setSelectionLocked(false);
            }
        } catch (Throwable t) {
        }
    }

    protected void showTextImportDialog(Uri uri) {
        TextImportDialog.showForFile(this, this, uri);
    }

    @Override
    public void onMessage(String message, String status) {
        this.lastText = message;
        CellTextSetter _setter = new CellTextSetter(message, true);
        _handler.post(_setter);

        getCellStyleButton().setVisibility(View.GONE);
        getInsertButton().setVisibility(View.GONE);
    }

        public void onSelectionRangeChanged(int first, int last) {
        int sheetIndex = getActiveSheetIndex();
        //use min max to check if active sheet is changed
        int min, max, inc;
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
            sheetIndex = (sheetIndex == first) ? last : (sheetIndex + inc);
            selectSheet(sheetIndex);
        }
    }

    protected void startPdfExport(Uri uri) {
        try {
            exportProgress = new PdfExportTask(this, uri, new PdfExportCallback());
            exportProgress.start2();
            showProgressDialog(FileUtils.getFileName(uri.getPath()));
        } catch (Throwable e) {
            dismissProgress();
            exportProgress = null;
        }
    }

    Object lock = new Object();

    @Override
    public void onMenuItemSelected(MenuItem item)
    {
        if (item != null)
        {
            setCellEditing(false);
            getTableView().requestFocus();

            int itemId = item.getItemId();
            if (itemId == AppResources.AppViewIds.toolbarSum)
            {
                Analytics.trackEvent("Excel", "toolbar", "t_sum");
                getTableView().insertSum();
            }
            else if (itemId == AppResources.AppViewIds.toolbarFont)
            {
                Analytics.trackEvent("Excel", "toolbar", "t_font");
                this.showDialogOfType((short) 2);
            }
            else if (itemId == AppResources.AppViewIds.toolbarAlignLeft)
            {
                if (item.isChecked() == false)
                {
                    Analytics.trackEvent("Excel", "toolbar", "t_align_left");
                    this.setZoom2((short) 1);
                }
            }
            else if (itemId == AppResources.AppViewIds.toolbarAlignCenter)
            {
                if (item.isChecked() == false)
                {
                    Analytics.trackEvent("Excel", "toolbar", "t_align_center");
                    this.setZoom2((short) 2);
                }
            }
            else if (itemId == AppResources.AppViewIds.toolbarAlignRight)
            {
                if (item.isChecked() == false)
                {
                    Analytics.trackEvent("Excel", "toolbar", "t_align_right");
                    this.setZoom2((short) 3);
                }
            }
            else if (itemId == AppResources.AppViewIds.toolbarInsertChart)
            {
                Analytics.trackEvent("Excel", "toolbar", "t_insertchart");
                getTableView().setDragMode(false);
                showRangeDialog(false);
            }
            else if (itemId == AppResources.AppViewIds.toolbarCurrency)
            {
                if (item.isChecked() == false)
                {
                    Analytics.trackEvent("Excel", "toolbar", "t_dollar");
                    getTableView().setCellStyle5();
                    refreshPanel();
                }
                else
                {
                    Analytics.trackEvent("Excel", "toolbar", "t_general");
                    getTableView().setCellStyle0();
                    refreshPanel();
                }
            }
            else if (itemId == AppResources.AppViewIds.toolbarPercent)
            {
                if (item.isChecked() == false)
                {
                    Analytics.trackEvent("Excel", "toolbar", "t_percent");
                    getTableView().setCellStyle9();
                    refreshPanel();
                }
                else
                {
                    Analytics.trackEvent("Excel", "toolbar", "t_general");
                    getTableView().setCellStyle0();
                    refreshPanel();
                }
            }
            else if (itemId == AppResources.AppViewIds.toolbarCellColor)
            {
                Analytics.trackEvent("Excel", "toolbar", "t_cellcolor");
                onColorChanged(defaultCellColor);
            }
            else if (itemId == AppResources.AppViewIds.toolbarFilter)
            {
                if (item.isChecked() == false)
                {
                    Analytics.trackEvent("Excel", "toolbar", "t_filter_false");
                    applyFilter(false);
                    refreshPanel();
                }
                else
                {
                    Analytics.trackEvent("Excel", "toolbar", "t_filter_true");
                    applyFilter(true);
                    refreshPanel();
                }
            }
            else if (itemId == AppResources.AppViewIds.toolbarCellColorArrow)
            {
                Analytics.trackEvent("Excel", "toolbar", "t_cellcolorselectarrow");
                CheckedColorPickerDialog.create(this, this).show();
            }
            else if (itemId == AppResources.AppViewIds.toolbarZoomNormal)
            {
                Analytics.trackEvent("Excel", "toolbar", "t_zoomtonormal");
                getTableView().resetZoom();
            }
            else if (itemId == AppResources.AppViewIds.toolbarPrint)
            {
                Analytics.trackEvent("Excel", "toolbar", "t_print");
                exportToPdf();
            }
            else if (itemId == AppResources.AppViewIds.toolbarMergeCells)
            {
                Analytics.trackEvent("Excel", "toolbar", "t_merge_cells");
                boolean newState = item.isChecked() == false;
                getTableView().mergeCells(newState);
                refreshPanel();
            }
            else if (itemId == AppResources.AppViewIds.toolbarWrapText)
            {
                Analytics.trackEvent("Excel", "toolbar", "t_wrap_text");
                boolean newState = item.isChecked() == false;
                getTableView().formatCells(newState);
                refreshPanel();
            }
            else if (itemId == AppResources.AppViewIds.toolbarNumbers)
            {
                Analytics.trackEvent("Excel", "toolbar", "t_numbers");
                toggleNumberKeys();
            }
        }
    }

    /**
     * Ignored until a workbook is loaded. Any Throwable from a command is reported, so a failing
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
            if (itemId == AppResources.AppViewIds.undo)
            {
                getTableView().setDragMode(false);
                undoEdit();
            }
            else if (itemId == AppResources.AppViewIds.redo)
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
            reportError(t);
        }
    }

    @Override
    public void onMenuUpdate(MenuBuilder menu)
    {
        updateMenuState(menu, refreshEnabled);
    }

    @Override
    public void onAccepted(CellAddress address)
    {
        getTableView().selectAndNotify(address.getRow(), address.getColumn());
    }

    public void navigateTo(final CellData cell)
    {
        dismissProgress();
        TableView tableView = getTableView();

        if (cell.startCol != 0 || tableView.isRenderPending())
        {
            if (cell.startCol == 1)
            {
                tableView.selectAndNotify(cell._row, cell._col);
            }
            else
            {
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

    public void exportPdf(PdfWriter writer)
    {
        try
        {
            PdfTableView pdfTableView = null;
            PdfChartView pdfChartView = null;

            PdfCanvas canvas = null;

            ColumnModel columnModel = new ColumnModel(this);
            columnModel.setZoom(100);
            int pageWidth = columnModel.scaleSize(getDefaultWidth());
            int pageHeight = columnModel.scaleSize(getPageHeight());
            int leftMargin = columnModel.scaleSize(getHeaderHeight());
            int topMargin = columnModel.scaleSize(getHeaderWidth());
            int sheetCount = _workBook.bmh();

            long doneCount = 0;
            long totalCount = getTotalRowHeight();
            int sheetIndex;

            canvas = new PdfCanvas(writer);
            pdfTableView = new PdfTableView(this);
            if (cellEditor2 != null)
            {
                pdfTableView.setGridlinesEnabled(cellEditor2.selectionChanged);
                pdfTableView.setTextEnabled(cellEditor2.autoRefresh);
                cellEditor2 = null;
            }
            pdfTableView.setCanvas(canvas);

            pdfTableView.layout(leftMargin, topMargin,
                                pageWidth - leftMargin, pageHeight - topMargin);
            canvas.translate(leftMargin, topMargin);
            pdfTableView.setZoom(100);

            for (sheetIndex = 0; sheetIndex < sheetCount; sheetIndex++)
            {
                org.apache.poi.hssf.usermodel.aj sheet = _workBook.FP(sheetIndex);
                String sheetName = _workBook.fz(sheetIndex);
                int state = canvas.save();

                if (sheet.Bq())
                {
                    if (pdfChartView == null)
                    {
                        pdfChartView = new PdfChartView(this);
                        pdfChartView.layout(leftMargin, topMargin,
                                            pageWidth - 2 * leftMargin, pageHeight - 2 * topMargin);
                    }
                    if (sheet.getChartCount() <= 0)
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
                    // counts as getLastRowNum() + 1. Both are measured against getTotalRowHeight().
                    doneCount += 20;
                }
                else
                {
                    pdfTableView.showSheet(sheetIndex, _workBook);
                    pdfTableView.exportTiles(this, pageWidth, pageHeight, exportProgress,
                                             doneCount, totalCount, topMargin, sheetName);
                    doneCount += sheet.getLastRowNum() + 1;
                }
                canvas.restoreToCount(state);

                // The product 100 * doneCount is computed in long before the cast, so large row
                // counts cannot overflow int. For example, totalCount 200 after one chart sheet
                // (20) and one table sheet whose getLastRowNum() is 79 (80) gives doneCount 100 and reports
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

    public void importFile(File file, String fileExt, String charset)
    {
        synchronized (lock)
        {
            if (fileExt.equals(".csv"))
            {
                exportFile(file, charset);
                decrypter = null;
            }
            else if (fileExt.equals(".xls"))
            {
                OleExporter oleExporter = new OleExporter(
                    this, _workBook, savedDocument._dataFilePath, getPendingAction(), getTempFiles());
                oleExporter.exportFile(file);
                decrypter = null;
            }
            else
            {
                ArchiveExporter exporter = ArchiveExporter.create(
                                               this, _workBook, savedDocument._dataFilePath, getPendingAction());
                if (fileExt.equals(".xlsm"))
                {
                    exporter.setFlat(true);
                }
                exporter.exportFile(file);
                if (exporter instanceof EncryptedWorkbookWriter)
                {
                    decrypter = ((EncryptedWorkbookWriter)exporter).getDecrypter();
                }
                else
                {
                    decrypter = null;
                }
            }
            lock.notifyAll();
        }
        // the written file is put in place of the document's file
        openCurrentDocument();
    }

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
    public void onTextSaved(String s, org.apache.poi.hssf.usermodel.f cellStyle, int row, int col)
    {
        if (getTableView() != null)
        {
            getTableView().updateCellText(s, cellStyle, row, col);
        }
    }

    @Override
    public void onChartSelected(org.apache.poi.hssf.usermodel.a_2 validation)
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
            Object recoveryData = isNewDocument() ? null : loadRecentState();
            if (recoveryData instanceof TableView.TableViewState)
            {
                tableViewState = (TableView.TableViewState)recoveryData;
            }
            workBook.bmy();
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

    public synchronized void applyWorkbook(an workBook, TableView.TableViewState tableViewState)
    {
        ChartView chartView;

        if (loader instanceof CsvImportTask)
        {
            CsvImportTask csv = (CsvImportTask)loader;
            charset = csv.getCharset();
        }

        loader = null;
        _workBook = workBook;
        if (_workBook.bOY)
        {
            savedDocument._importerFileType = ".xlsm";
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

        // For a chart sheet the first chart is shown, or null when getChartCount() is not positive. Refresh
        // is disabled for chart sheets.
        if (sheet.Bq())
        {
            chartView = (ChartView)findViewById(AppResources.AppViewIds.chart_view);
            if (sheet.getChartCount() <= 0)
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

            if (this.tableViewState != null)
            {
                tableView.setZoom(this.tableViewState._zoom);
                try
                {
                    tableView.onObjectChanged(this.tableViewState);
                }
                catch (Throwable t)
                {
                }
                this.tableViewState = null;
                selectSheetTab(tableView.getActiveSheetIndex());
            }
            else if (tableViewState != null)
            {
                tableView.setZoom(tableViewState._zoom);
                try
                {
                    tableView.onObjectChanged(tableViewState);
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

        tableView.setStatusListener((TableView.StatusListener) this);

        DocumentRecoveryManager.markLoaded(this, tempFiles.getTempDir().getPath());

        refreshSheetTabs();
        if (hasActivityResult)
        {
            finishPendingResult();
        }
    }

    @Override
    public void onSheetSelected(org.apache.poi.hssf.usermodel.g fill)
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
    public void onSheetCellSelected(org.apache.poi.hssf.usermodel.g shadow, org.apache.poi.hssf.usermodel.c autoColor)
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
    public void onSheetToggled(org.apache.poi.hssf.usermodel.g fill, boolean autoColor)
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

    @Override
    public void onShapeChanged(org.apache.poi.hssf.usermodel.h chartModel)
    {
        ChartView chartView = (ChartView)findViewById(AppResources.AppViewIds.chart_view);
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
            chartView.setChart(chartModel);
        }
    }

    @Override
    public void onRangeSelected(org.apache.poi.hssf.usermodel.h chartModel, int shapeId)
    {
        try
        {
            TableView tableView = getTableView();
            if (tableView != null)
            {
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

    public void showCountToast(boolean empty, CellData cellData)
    {
        // closes the progress that startCellThread showed
        hideSaveProgress();
        getTableView().clearCacheAndRedraw();
        updateSelectionState();
        if (!empty)
        {
            String msg = getResources().getQuantityString(
                             AppResources.AppPlurals.countMessage, cellData.anchorRow, cellData.anchorRow);
            if (getTableView().isLayoutDirty() == false)
            {
                msg = getString(AppResources.AppStrings.countPrefix) + msg;
            }
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    protected boolean handleEnterKey(int keyCode, KeyEvent event)
    {
        boolean handled = false;
        HandleEnterEditText cellText = getCellText();
        HandleEnterEditText inlineText = getInlineCellText();
        if (cellText.hasFocus())
        {
            cellText.markEnterPressed();
            setCellEditing(false);
            commitCellText(false, true);
        }
        else if (inlineText != null && inlineText.hasFocus())
        {
            if (inlineText != null && inlineText.hasFocus())
            {
                inlineText.markEnterPressed();
                setCellEditing(false);
                commitCellText(false, true);
            }
        }
        else
        {
            // Neither editor has focus: start editing in the cell text field
            cellText.requestFocus();
            cellText.markEnterPressed();
            showKeyboard();
            handled = true;
        }
        return handled;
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

	private boolean targetAdjusted = false;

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
					if (sel == null) {
						showToastLater(R.string.filter_range_error);
						return;

					}
					startRow = sel.top;
					startCol = sel.left;

					endRow = sel.bottom;
					endCol = sel.right;

					if (startRow < 0) startRow = 0;
					if (endRow < 0 || sel.isAllRows()) endRow = tv.getSheetRowCount();
					if (startRow == endRow) endRow = tv.getSheetRowCount();
					if (endRow - startRow > 100000) endRow = startRow + 100000;

					if (startCol < 0) startCol = 0;
					if (endCol < 0) endCol = startCol + 255;
					if (endCol - startCol > 255) endCol = startCol + 255;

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

	
	public void setRefreshEnabled(boolean enabled){
		refreshEnabled = enabled;
		refreshPanel();
	}

	public void scheduleUpdate(boolean refreshOnly){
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
			runUpdateOnUiThread(refreshOnly);
		}
	}

	public void setCellEditing(boolean editing){
		cellEditing = editing;
	}

	
	public void cancelPendingEdit(boolean arr){
		TableView tv = getTableView();
		if (tv != null) tv.resetPendingRefresh();
		if (cellEditor2 != null){
			if (arr) {
				cellEditor2 = null;
				if (tv != null) tv.invalidate();
			}
			else
				refreshSheetView();
		}
	}

	protected class LayoutRefreshTask implements Runnable{
		boolean fullRefresh = true;
		public LayoutRefreshTask(boolean _fullRefresh){
			fullRefresh = _fullRefresh;
		}
		@Override
		public void run(){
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

	
	public void runUpdateOnUiThread(boolean fullRefresh) {
		runOnUiThread(new LayoutRefreshTask(fullRefresh));
	}


		protected void setFullScreen(boolean fullScreen){
		
		this.fullScreen = fullScreen;
		if (this.fullScreen){
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                     WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			try{
				MSToolbar toolbar = getToolbar();
				if (toolbar.getVisibility()!= View.GONE) toolbar.setVisibility(View.GONE);
			}catch(Throwable er){}
			VersionCompatibilityUtils.getInstance().enterFullscreen(this);
			VersionCompatibilityUtils.getInstance().enableLowProfileMode(getTableView());
		}
		else{
			VersionCompatibilityUtils.getInstance().disableLowProfileMode(getTableView());
			VersionCompatibilityUtils.getInstance().exitFullscreen(this);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			try{
				MSToolbar toolbar = getToolbar();
				if (toolbar.getVisibility() != View.VISIBLE) toolbar.setVisibility(View.VISIBLE);
			}catch(Throwable er){}
		}
		getTableView().requestLayout();
		getTableView().postInvalidate();


		getMainLayout().requestLayout();
		getMainLayout().postInvalidate();
	}

	@Override
	protected void setNavigationVisible(boolean back){
		if (_workBook == null){
			finish();
		}
		else{
			boolean changed = _workBook.asf();
			if (!changed && back && isModified()) changed = true;
			if (changed){
				showDialog(0);
			}
			else{
				finishWithResult();
			}
		}
	}

	
		public void onFocusChanged(boolean hasFocus){
		commitCellText(true, hasFocus);
	}

	public void showRangeDialog(boolean sheet){
		if (_workBook != null){
			Selection sel = getTableView().getSelection();
			int row = sel.bottom;
			int col = sel.right;
			SheetAccess dataModel = getTableView().getDataModel();
			if (dataModel != null){

				if (sel.isAllColumns())
					col = dataModel.getOutlineLevelCount();
				if (sel.isAllRows())
					row = dataModel.getRowCount();
				int sheetIndex = getActiveSheetIndex();
				org.apache.poi.hssf.b.b range = new org.apache.poi.hssf.b.b(sel.top, row, sel.left, col);
				range.FV(sheetIndex);

				ChartRangeDialog chartDialog = null;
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
    protected void openUriInEditor(Uri uri, boolean forEdit) {
        // The workbook is written to the chosen file: a .csv through openUri, every other
        // format directly, both with UTF-8 as the charset of text output.
        String name = uri.getLastPathSegment().toLowerCase();
        if (name.endsWith(".csv")) {
            openUri(uri, forEdit);
        } else {
            openWithImporter(uri, "UTF-8", forEdit);
        }
    }

	protected void openWithEncoding(Uri uri, String password) {
		loadMode = 0;
		setWrapEnabled(true);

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
	protected void openFileInEditor(File fileToOpen, String fileURI, String encoding)
	{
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
		findViewById(AppViewIds.formula_bar).setVisibility(visibility);
		findViewById(R.id.inline_cell_text).setVisibility(visibility);
		findViewById(AppViewIds.tableView).setVisibility(visibility);
		findViewById(R.id.main_layout).setVisibility(visibility);
		
		tv.invalidate();
	}

	
	protected void setLayoutVisibility(int visibility){
		TableView tv = getTableView();
		tv.setDragMode(false);
		RelativeLayout view = (RelativeLayout)findViewById(R.id.chart_layout);
		view.setVisibility(visibility);
		findViewById(AppViewIds.chart_view).setVisibility(visibility);
		view.invalidate();
	}

	
	@Override
	public void onMenuCreated(MenuBuilder menu) {
		for (int v = 0; v < menu.size(); v++)
		{
			setMenuIcon(menu, v);
		}
	}

	protected class PasswordListener implements PasswordDialog.PasswordListener {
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
		public void onPasswordCancelled() {
			finish();
		}
	}

	protected void updateFormulaHint(Editable cellText) {
		if (cellEditor == null) return;
		try{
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

	protected void commitCellText(boolean skipRefresh, boolean requestFocus){
		TableView tv = (TableView)findViewById(AppViewIds.tableView);
		if (tv != null && lastText != null){
			String text = getCellText().getText().toString();
			if (text.compareTo(lastText) != 0){
				try{
					tv.pasteText(this, text);
				}
				catch(Throwable t){
					ErrorDialogs.showError(this, t);
				}
				lastText = text;
				if (!skipRefresh){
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
			tv.setSelectionMode((SelectionManager) null);
			tv.finishEdit();
		}
	}

	protected void setZoom2(short value)
	{
		TableView view = getTableView();
        view.setBorderStyle(value);
		refreshPanel();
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

	
		public void showSheetName(int nameIndex) {
		String sheetName = _workBook.fz(nameIndex);
		runOnUiThread(new SheetNameTask(sheetName));
		
	}

	private class DelayedIndexTask extends TimerTask {
		private int index = 0;

		public DelayedIndexTask(int index) {
			this.index = index;
		}

		@Override
		public void run() {
			selectSheetLater(index);
		}
	}

	public void navigateToCell(CellData cell) {
		boolean moved = false;
		dismissProgress();
		TableView tv = getTableView();
		if (cell.startCol != 0 || tv.isRenderPending()) {
			if (cell.startCol == 1) {
				tv.selectAndNotify(cell._row, cell._col);
			} else {
				if (cell.mergeStartRow != -1) {
					if (cell._row != cell.mergeStartCol || cell._col != cell.mergeEndCol) {
						cell._row = cell.mergeStartCol;
						cell._col = cell.mergeEndCol;
						moved = true;
					}
				} else {
					int row = getTableView().getSheet2().getLastRowNum();
					int col = getTableView().getSheet2().blX();
					if (cell._row != row || cell._col != col) {
						cell._row = row;
						cell._col = col;
						moved = true;
					}
				}
				if (!targetAdjusted && moved) {
					targetAdjusted = true;
					findPrevious();
				} else if (cell.startCol == 1) {
					tv.selectAndNotify(cell._row, cell._col);
				} else {
					onTableZoom();
				}
			}
		}
	}

	@Override
	public void onRangeAdded(org.apache.poi.hssf.usermodel.h chart) {
		try {
			InsertChartCommand command = new InsertChartCommand();
			command.attachChart(this, _workBook, chart);
			_workBook.c(command);
			refreshMenuAsync();
		} catch (Throwable t) {
			ErrorDialogs.showError(this, t);
		}
	}

	@Override
	public boolean canAccept(CellAddress address) {
		TableView tv = (TableView)findViewById(AppViewIds.tableView);
		return tv != null && tv.isValidCell(address.getRow(), address.getColumn());
	}

	@Override
	public void onChartChanged(org.apache.poi.hssf.usermodel.h chart) {
		try {
			ChartView cv = (ChartView)findViewById(AppViewIds.chart_view);
			if (cv != null && cv.isShown()) {
				EditChartCommand command = new EditChartCommand();
				command.editChart(this, _workBook, getActiveSheetIndex(), cv.getChart(), chart);
				_workBook.c(command);
				refreshMenuAsync();
			} else {
				TableView tv = getTableView();
				if (_workBook != null) {
					CellShape selected = tv.getSelectedShape();
					if (selected != null && selected instanceof SheetObjectView) {
						org.apache.poi.hssf.usermodel.h oldChart = ((SheetObjectView) selected).getSheet();
						if (oldChart != null) {
							EditChartCommand command = new EditChartCommand();
							command.editChart(this, _workBook, tv.getActiveSheetIndex(), oldChart, chart);
							_workBook.c(command);
							_workBook.eJu = true;
							tv.initShapesManager();
							tv.invalidate();
							refreshMenuAsync();
						}
					}
				}
			}
		} catch (Throwable t) {
			ErrorDialogs.showError(this, t);
		}
	}

	@Override
	public void onItemSelected(int index) {
		runMenuAction(index);
	}

	public void clearAll() {
		try {
			getTableView().clearSelectionContents();
			updateSelectionState();
		} catch (Throwable t) {
			ErrorDialogs.showError(this, t);
		}
	}

	protected void setInlineEditorBounds(int x, int y, int height, int width) {
		InlineCellText inlineText = getInlineCellText();
		ViewGroup.LayoutParams params = inlineText.getLayoutParams();
		if (x < 0) x = 0;
		if (y < 0) y = 0;
		inlineText.clearTextChanged();
		inlineText.setMinHeight(height);
		inlineText.setMinWidth(width);
		inlineText.clearTextChanged();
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
			if (appendPercent) {
				str = str + "%";
			}
			inlineText.setSingleLine(true);
			inlineText.setMaxWidth(getTableView().getWidth());
			inlineText.setNotifyOnGrow(false);
			Editable text = inlineText.getText();
			clearSpans(text);
			text.replace(0, text.length(), str, 0, str.length());
			if (_workBook != null && cell != null) {
				org.apache.poi.hssf.usermodel.g cellStyle = cell.bis();
				if (cellStyle != null) {
					if (maxWidth > 0) {
						short alignment = org.apache.poi.hssf.usermodel.al.m(cellStyle);
						if (alignment == 5 || alignment == 7 || org.apache.poi.hssf.usermodel.al.n(cellStyle)) {
							inlineText.setMaxWidth(maxWidth);
							inlineText.setSingleLine(false);
							inlineText.setNotifyOnGrow(true);
						}
					}
					org.apache.poi.hssf.usermodel.x font = cellStyle.g(_workBook);
					if (font != null) {
						org.apache.poi.hssf.usermodel.aa palette = _workBook.bmt();
						int size = tv.getZoom().scaleSize(font.bkO());
						inlineText.setTextColor(org.apache.poi.hssf.b.i.a(palette.dE(font.bkR())));
						int background = tv.getTextHeight();
						inlineText.setBackgroundColor(background == 0 ? -1 : background);
						if (font.aYY() != 0) {
							underlineSpan = new UnderlineSpan();
							text.setSpan(underlineSpan, 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
						}
						if (font.bkQ()) {
							strikeSpan = new StrikethroughSpan();
							text.setSpan(strikeSpan, 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
						}
						// Typeface style from the italic flag and the weight (700 is bold)
						int textStyle = !font.bkP() && font.bkS() != 700 ? 0 : font.bkP() ? font.bkS() == 700 ? 3 : 2 : 1;
						appearanceSpan = new TextAppearanceSpan(font.oQ(), textStyle, size, null, null);
						text.setSpan(appearanceSpan, 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					}
				}
			} else {
				inlineText.setBackgroundColor(Color.WHITE);
				inlineText.setTextColor(Color.BLACK);
				if (cell == null && _workBook != null) {
					short styleIndex = tv.getCurrentSheet().blU().ar((short) tv.getSelectionLeft());
					org.apache.poi.hssf.usermodel.x font = _workBook.dM(styleIndex).g(_workBook);
					short height = font != null ? font.bkO() : (short) 11;
					int size = tv.getZoom().scaleSize(height);
					appearanceSpan = new TextAppearanceSpan("Ariel", 0, size, null, null);
					text.setSpan(appearanceSpan, 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				} else {
					int size = tv.getZoom().scaleSize(11);
					appearanceSpan = new TextAppearanceSpan("Ariel", 0, size, null, null);
					text.setSpan(appearanceSpan, 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				}
			}
			inlineText.setTextNoNotify(text);
			int length;
			if (text != null) {
				length = text.length();
			} else {
				length = 0;
			}
			inlineText.setSelection(length, length);
		} catch (Throwable t) {
		}
	}

	
	public void startCellThread(CellData cell) {
		clearAllSelections();
		showSaveProgress();
		new ApplyThread(cell).start();
	}

	@Override
	public synchronized void onProgress(int step) {
		runOnUiThread(new ProgressTask(step));
	}

    private int splitSize = -2560;

    protected class RefreshTask implements Runnable {
        public RefreshTask() {
        }

        @Override
        public void run() {
            try {
                ExcelViewer.this.cancelDelayedTask();
                ExcelViewer.this.adjustForKeyboard();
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

    class OpenUriTask implements Runnable {
        private Uri uri;

        public OpenUriTask(Uri uri) {
            this.uri = uri;
        }

        @Override
        public void run() {
            ExcelViewer.this.showTextImportDialog(this.uri);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event == null) {
            this.menuKeyDown = false;
            return super.dispatchKeyEvent(event);
        } else {
            int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    this.menuKeyDown = true;
                } else {
                    this.menuKeyDown = false;
                }
            }
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                ChartView chartView = (ChartView) findViewById(AppResources.AppViewIds.chart_view);
                if (chartView != null && chartView.isShown()) {
                    if (chartView.handleBack()) {
                        int col = chartView.getCol();
                        int row = chartView.getRow();
                        aj selectedSheet = this._workBook.FP(row);
                        TableView table = getTableView();
                        // If Bq() is true, the chart is shown again: none when getChartCount() <= 0,
                        // otherwise Bu(0). Table mode is kept; any other sheet goes back to the
                        // table in edit mode.
                        if (selectedSheet.Bq()) {
                            if (selectedSheet.getChartCount() <= 0) {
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
                    this.backPressed = true;
                    setNavigationVisible(false);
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
                setNavigationVisible(false);
                return true;
            }
            View inlineContainer = findViewById(AppResources.AppViewIds.formula_bar);
            if (inlineContainer != null && inlineContainer.isShown()) {
                if (getInlineCellText().isFocused()) {
                    if (event != null && !event.isShiftPressed() && (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_SOFT_LEFT || keyCode == KeyEvent.KEYCODE_SOFT_RIGHT)) {
                        getTableView().requestFocus();
                    }
                } else if (!getCellText().isFocused() && !getInlineCellText().isFocused()) {
                    // Typing a plain character while no editor has focus starts editing the cell
                    if (keyCode != KeyEvent.KEYCODE_DPAD_DOWN && keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT && keyCode != KeyEvent.KEYCODE_SOFT_LEFT && keyCode != KeyEvent.KEYCODE_SOFT_RIGHT && keyCode != KeyEvent.KEYCODE_HOME && keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_CALL && keyCode != KeyEvent.KEYCODE_ENDCALL && keyCode != KeyEvent.KEYCODE_MENU && keyCode != KeyEvent.KEYCODE_SHIFT_LEFT && keyCode != KeyEvent.KEYCODE_SHIFT_RIGHT && keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_CTRL_LEFT && keyCode != KeyEvent.KEYCODE_CTRL_RIGHT && keyCode != KeyEvent.KEYCODE_SHIFT_LEFT && keyCode != KeyEvent.KEYCODE_SHIFT_RIGHT && keyCode != KeyEvent.KEYCODE_F1 && keyCode != KeyEvent.KEYCODE_F11 && keyCode != KeyEvent.KEYCODE_F12 && keyCode != KeyEvent.KEYCODE_FORWARD_DEL && keyCode != KeyEvent.KEYCODE_PAGE_DOWN && keyCode != KeyEvent.KEYCODE_PAGE_UP && !isModified() && !VersionCompatibilityUtils.getInstance().isKeyHandled(event)) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            CellText textCell = getCellText();
                            InlineCellText textInline = getInlineCellText();
                            TableView tableView2 = getTableView();
                            if (tableView2 != null && tableView2.isEditing()) {
                                int pos = -1;
                                try {
                                    if (textCell != null && textInline != null) {
                                        pos = textCell.getCursorIndex();
                                    }
                                    textCell.requestFocus();
                                    if (pos >= 0) {
                                        textCell.setProgrammaticChange(true);
                                        textCell.setSelection(pos, pos);
                                        textCell.setProgrammaticChange(false);
                                    }
                                } catch (Throwable th) {
                                }
                            } else {
                                updateInlineEditor();
                                textInline.requestFocus();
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
        if (sheetIndex == getActiveSheetIndex() || getActiveSheetIndex() < 0) {
            int tabSelected = this._workBook.DI();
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
            // getChartCount() <= 0) and the table editor is not touched.
            if (sheet.Bq()) {
                ChartView chartView = (ChartView) findViewById(AppResources.AppViewIds.chart_view);
                if (sheet.getChartCount() <= 0) {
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
            // With no charts (getChartCount() <= 0) a null chart is shown; otherwise pos goes to Bu().
            if (sheet.getChartCount() <= 0) {
                chartView.showChartAt(this._workBook, null, activeIndex, activeIndex);
            } else {
                org.apache.poi.hssf.usermodel.h chart = sheet.Bu(pos);
                chartView.showChartAt(this._workBook, chart, activeIndex, activeIndex);
            }
            chartView.setBackHandled(true);
            enterTableMode();
        }
    }

    public synchronized void showToastLater(int resId) {
        runOnUiThread(new IndexedAltCallRunnable(resId));
    }

    @Override
    public void onInputCancelled(int mode) {
    }

    @Override
    public void onNeutralClicked(int mode) {
    }

    @Override
    public void onPageProgress(int line) {
        runOnUiThread(new ColumnSelectTask(line));
    }

    protected void setProgressValue(int line) {
        if (this.progressDialog != null) {
            this.progressDialog.setProgress(line);
        }
    }

        public void runMenuAction(int id) {
        switch (id) {
            case 0:
                runTableCopy();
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
        Toast toast = Toast.makeText(this, resId, Toast.LENGTH_SHORT);
        toast.setGravity(81, 0, 30);
        toast.show();
    }

    public void selectSheetTab(int tabIndex) {
        this.sheetTab.selectTabById(tabIndex);
    }

        public void onSheetTabTouched(int tabIndex) {
        if (tabIndex >= 0) {
            showProgress();
            changeSheet(tabIndex);
        }
    }

    protected void changeSheet(final int tabIndex) {
        if (getActiveSheetIndex() != tabIndex) {
            scheduleSheetSwitch(tabIndex);
            return;
        }
        ChartView chartView = (ChartView) findViewById(AppResources.AppViewIds.chart_view);
        if (chartView != null && chartView.isShown()) {
            scheduleSheetSwitch(tabIndex);
        }
    }

    public void onColorChanged(int size) {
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
    public void onColumnSelected(int index) {
        if (this._workBook.bmj()) {
            new SheetChangeListener().onSheetNameChosen(index);
        } else {
            Toast toast = Toast.makeText(this, AppResources.AppStrings.operation_not_allowed, Toast.LENGTH_LONG);
            toast.setGravity(49, 0, 30);
            toast.show();
        }
        System.gc();
    }

    @Override
    public void onRowSelected(int sheetIndex) {
        String oldName;
        try {
            oldName = this._workBook.fz(sheetIndex);
            if (oldName == null) {
                return;
            }
        } catch (Throwable th) {
            return;
        }
        this.pendingSheetIndex = sheetIndex;
        TextInputDialog dialog = new TextInputDialog(this, 2, this, this, AppResources.AppStrings.rename_sheet_title, AppResources.AppStrings.sheet_name_hint, oldName);
        dialog.show();
    }

    @Override
    public void finish() {
        if (this.exitAfterSave) {
            openNewDocument();
            this.exitAfterSave = false;
        }
        super.finish();
    }

    public void setSheetName(String name) {
        this.currentSheetName = null;
        if (name == null) {
            refreshNavigation();
            return;
        }
        this.currentSheetName = name;
        refreshNavigation();
    }

    public void setSearchText(String text) {
        if (this.fileTitle != text || text != null) {
            this.fileTitle = text;
            refreshNavigation();
        }
    }

    @Override
    public void setSheetNameLater(String sheetName) {
        runOnUiThread(new SheetNameTask(sheetName));
    }

    @Override
    public void onFunctionPicked(String functionName) {
        try {
            String current = null;
            CellText textCell = getCellText();
            String tailstr = trimFormulaRange(org.apache.poi.hssf.record.formula.b.d.mG(functionName).bhv());
            Editable strBuilder = textCell.getText();
            if (strBuilder != null) {
                String txt = strBuilder.toString();
                if (txt != null && txt.length() > 0 && txt.charAt(0) == '=' && textCell.getSelectionStart() >= 0) {
                    current = txt;
                }
            }
            if (current == null) {
                textCell.setTextNoNotify("=" + functionName + tailstr);
                int pos = functionName.length() + 1 + 1;
                int end = tailstr.length() + pos - 2;
                int idx = tailstr.indexOf(44);
                // Select the first argument, or all arguments when there is no comma
                textCell.setSelection(pos, idx != -1 ? pos + idx - 1 : end);
            } else {
                textCell.insertText(functionName + tailstr);
            }
            textCell.requestFocus();
        } catch (Throwable th) {
        }
    }

    @Override
    protected void onDocumentPathSet(String file) {
        if (file == null) {
            createDefaultWorkbook();
        } else {
            try {
                String uri = "file://" + Uri.encode(file, "/");
                onDocumentOpened(Uri.parse(uri), getMimeType2(), null, Uri.parse(this.savedDocument._originalUri));
            } catch (Throwable e) {
                ErrorDialogs.showError(this, e);
            }
        }
    }

        public void showFileDialog(String ext) {
        new LoadingDialog(this, ext).show();
    }

        protected void onFileTypeChosen(String ext) {
        if (this.savedDocument._extension != null && !ext.equalsIgnoreCase(this.savedDocument._extension)) {
            this.currentFileName = ext;
            showDialog(2);
            return;
        }
        launchBrowserFor(ext);
    }

        public void setFormulaText(String formulaText) {
        if (formulaText != null) {
            CellText ct = getCellText();
            this.cellEditing2 = true;
            ct.setTextNoNotify(formulaText);
            this.cellEditing2 = false;
            if (this.cellEditor != null) {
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
    public void onFunctionHint(String formula) {
        this.pendingFormula = buildFormulaText(formula);
        if (this.pendingFormula == null) {
            refreshNavigation();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ExcelViewer.this.setTitle(ExcelViewer.this.pendingFormula);
                }
            });
        }
    }

    protected String buildFormulaText(String functionName) {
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
    public boolean isValid(int dlgId, String name) {
        assert dlgId == 1 || dlgId == 0 || dlgId == 2;
        int idx = -1;
        if (dlgId == 0) {
            idx = getActiveSheetIndex();
        } else if (dlgId == 2) {
            idx = this.pendingSheetIndex;
        }
        boolean res = this._workBook.I(name, idx);
        if (!res) {
            Toast toast = Toast.makeText(this, AppResources.AppStrings.invalid_sheet_name, Toast.LENGTH_LONG);
            toast.setGravity(49, 0, 30);
            toast.show();
        }
        return res;
    }

    @Override
    public void onInputConfirmed(int dlgId, String name) {
        assert dlgId == 1 || dlgId == 0 || dlgId == 2;
        assert isValid(dlgId, name);
        if (dlgId == 1) {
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
    public void onRangeSelected(int fromPosition, int toPosition, int fromId) {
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
    public void onAutoChecked() {
        getTableView().setWrapStyle();
    }

    @Override
    public boolean isAutoChecked() {
        return getTableView().getSelectedStyle().getCount() == 0;
    }

    protected void hideProgress() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    protected void showProgress() {
        if (this.progressDialog == null) {
            this.progressDialog = new ProgressDialog(this);
            this.progressDialog.setMessage(getString(AppResources.AppStrings.progress_message));
            this.progressDialog.setCancelable(false);
            this.progressDialog.setProgressStyle(1);
            this.progressDialog.show();
            setProgressValue(0);
        }
    }

    @Override
    protected void onFileReady(File file) {
        try {
            this._workBook.aRb();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ExcelViewer.this.password = ExcelViewer.this._workBook != null ? ExcelViewer.this._workBook.apz() : null;
                ExcelViewer.this.hideProgress();
                // the bar's SAVE and Undo follow the saved workbook
                ExcelViewer.this.refreshMenu();
            }
        });
    }

        public void showException(Throwable e) {
        ErrorDialogs.showError(this, e);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (this._workBook != null) {
            handleActivityResult(requestCode, resultCode, data);
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        setActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        try {
            if (animation != null && animation == this.hideAnimation) {
                getBorderButton().setVisibility(View.GONE);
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

    private CellPopupController pageNavigator = null;

    protected class TableRedrawRunnable implements Runnable
    {
        @Override
        public void run()
        {
            getTableView().commitEdit();
        }
    }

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
                openWithEncoding(uri, password);
            }
            catch (Throwable e)
            {
                onOpenError(e);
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

        if ("Sony Ericsson".equals(ActivityClasses.MANUFACTURER))
        {
            if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO)
            {
                if (hardKeyboardState != newConfig.hardKeyboardHidden)
                {
                    getCellText().requestFocus();
                }
            }

            hardKeyboardState = newConfig.hardKeyboardHidden;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean processed = true;
        if (_workBook != null)
        {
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

        VersionCompatibilityUtils.getInstance().configureWindow(getWindow());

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
        tableView.setVisibility(View.INVISIBLE);

        getCellStyleButton().setOnClickListener(this);
        getInsertButton().setOnClickListener(this);
        getDeleteButton().setOnClickListener(this);

        cellEditing2 = false;
        formulaEditing = false;

        final CellText menuCellText = (CellText) findViewById(AppViewIds.menuCellText);
        final CellText cellText = (CellText) findViewById(AppViewIds.cellText);
        menuCellText.setVisibility(View.VISIBLE);
        cellText.setVisibility(View.GONE);

        CellText celltext = getCellText();

        celltext.addTextChangedListener(new CellTextWatcher());
        celltext.setEnterListener();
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
        celltext2.setEnterListener();
        celltext2.setOnFocusChangeListener(this);
        celltext2.setClickable(true);

        celltext2.setCursorVisible(true);
        celltext2.setGravity(Gravity.FILL_VERTICAL);
        celltext2.setHeightListener((InlineCellText.HeightListener) this);
        celltext2.setSelectionListener((InlineCellText.SelectionListener) this);
        celltext2.setTextNoNotify(" ");
        celltext2.setSelection(0, 0);

        if (isAmazonKindle())
        {
            celltext.setInputType(InputType.TYPE_TEXT_VARIATION_FILTER
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

            celltext2.setInputType(InputType.TYPE_TEXT_VARIATION_FILTER
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }

        findBar = new AutoFilterMenu(this);
        findBar.init();

        getNumberKeys().setExcelViewer(this);

        final Intent intent = getIntent();
        getTempFiles();
        if (bundle == null || !restoreState(bundle))
        {
            if (intent != null && intent.getAction().equals("com.fenlerel.office.Intent.NEW_DOCUMENT"))
            {
                final Uri data = intent.getData();
                if (data != null && data.getScheme().equals("assets"))
                    openDocument(data, null, getTempFiles());
                else
                {
                    if (data != null)
                        documentPath = data.getPath();

                    createDefaultWorkbook();
                    refreshNavigation();
                }
            }
            else if (intent.getAction().equals("com.fenlerel.office.Intent.RECOVER_DOCUMENT")
                    || intent.getAction().equals("com.fenlerel.office.Intent.RECOVER_NEW_DOCUMENT"))
            {
                if (!setDocumentSource(intent.getData(), getTempFiles(),
                        intent.getAction().equals("com.fenlerel.office.Intent.RECOVER_NEW_DOCUMENT")))
                {
                    return;
                }
            }
            else
            {
                if (intent != null && intent.getData() != null)
                {
                    openDocument(intent.getData(),
                            intent.getStringExtra(OriginalUriKeys.getOriginalUriKey(this)),
                            getTempFiles());
                }
            }
        }

        pageNavigator = new CellPopupController(this);
        RegistrationHelper.showRegistration(this, intent);

        if (bundle != null)
        {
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
            case 2:
                AlertDialog.Builder builder = ThemedAlertDialog.createBuilder(this);
                builder.setTitle(AppStrings.overwriteTitle);
                builder.setMessage(AppStrings.overwriteMessage);
                builder.setPositiveButton(AppStrings.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton)
                            {
                                launchBrowserFor(currentFileName);
                            }
                        });
                builder.setNegativeButton(AppStrings.cancel,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton)
                            {
                                initAfterLayout();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.setCanceledOnTouchOutside(true);
                dialog = alert;
                break;

            case 0:
                dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(AppLayouts.cancelOptionsDialog);
                dialog.setTitle(AppStrings.cancelOptionsTitle);
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                        WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

                Button saveButton = (Button) dialog.findViewById(AppViewIds.saveButton);
                saveButton.setEnabled(!isSaveRestricted());
                saveButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dismissDialog(0);
                        saveIfIdle();
                    }
                });

                Button finishButton = (Button) dialog.findViewById(AppViewIds.finishButton);
                finishButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dismissDialog(0);
                        finishWithResult();
                    }
                });

                Button clearPendingButton = (Button) dialog.findViewById(AppViewIds.clearPendingButton);
                clearPendingButton.setOnClickListener(new View.OnClickListener()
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
                dialog.setOnDismissListener(this);
                break;
        }

        if (dialog == null)
            dialog = super.onCreateDialog(id);

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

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

        if (cellEditor != null)
            cellEditor.release();

        flushWorkbook();
        setWrapEnabled(false);

        if (loader != null)
        {
            loader.cancel();
            loader = null;
        }
        TableView tableView = getTableView();
        tableView.setTableListener(null);
        tableView.commitPending(true);
        if (_workBook != null)
            _workBook.sc(0);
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
                refreshTable();
            }
        }
    }

    @Override
    public void onFocusChange(View view, boolean gotFocus)
    {
        if (gotFocus)
        {
            TableView tableView = getTableView();
            CellText cellText = getCellText();
            InlineCellText inlineText = getInlineCellText();

            if (view == tableView || view == cellText || view == inlineText)
            {
                refreshMenu();
                getTableView().setDragMode(false);
                if (view == tableView)
                {
                    if (!tableView.isEditing() && inlineText.getVisibility() == View.VISIBLE)
                        closeInlineEditor();

                    if (pendingFormula != null && !tableView.isEditing())
                    {
                        pendingFormula = null;
                        refreshTable();
                    }
                }
            }
            if (view == cellText)
            {
                if (!cellEditing)
                    updateInlineEditor();

                showNavButtons();
                tableView.commitPending(false);
            }
            else if (view != inlineText)
            {
                hideInlineEditor();
            }

            if (findBar != null && findBar.isShown() && !findBar.isOwnView(view))
                findBar.hide();
            cellEditing = false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean processed = false;

        if ((keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_DPAD_CENTER)
                || !handleEnterKey(keyCode, event))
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
                    if (!VersionCompatibilityUtils.getInstance().isKeyHandled(event)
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
                                save();
                                break;
                        }

                    }
                    else if (VersionCompatibilityUtils.getInstance().isKeyHandled(event)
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
                                showSheetDialog();
                                break;

                            case KeyEvent.KEYCODE_S:
                                processed = true;
                                getTableView().setDragMode(false);
                                // Parses as (_workBook != null && workbook check) ||
                                // isModified(), so pending changes are saved even with no
                                // workbook.
                                if (_workBook != null && _workBook.asf() || isModified())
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

                if (!processed)
                    processed = super.onKeyDown(keyCode, event);
            }
        }
        else
            processed = true;

        return processed;
    }

    @Override
    protected void onPause()
    {
        flushWorkbook();
        super.onPause();
    }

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

    class ChartDeleteListener implements DeleteConfirmationDialog.DeleteListener, ChartListDialog.ChartListListener
    {
        private int _chartIdx;

        @Override
        public void cancel()
        {
        }

        @Override
        public void delete()
        {
            deleteChartOrSheet(_chartIdx);
        }

        @Override
        public void onChartChosen(int index)
        {
            int sheetIndex = getActiveSheetIndex();
            String chartName = _workBook.FP(sheetIndex).fy(index);
            // charts without a name are shown by their 1-based position
            String title = chartName == null || chartName.length() == 0
                ? "Chart " + Integer.toString(index + 1) : chartName;
            _chartIdx = index;
            DeleteConfirmationDialog.create(ExcelViewer.this, this, title, R.string.delete_chart_message,
                R.string.delete_chart_title).show();
        }

                public void onDialogClosed()
        {
        }
    }

    class ChartSelectListener implements ChartListDialog.ChartListListener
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
            runMenuAction(action);
        }
    }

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
            onUriLoaded(uri);
        }
    }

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
            if (show) {
                setProgressBarVisibility(true);
                setProgressValue(0);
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
                if (_workBook != null)
                    ((PasswordConfirmDialog) dialog).setInitialPassword(_workBook.apz());
            }
            break;
        case 3:
            dialog.setOnDismissListener(this);
            break;
        default:
            super.onPrepareDialog(id, dialog);
            break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item)
    {
        if (_workBook == null)
            return true;

        boolean res = true;

        int itemID = item.getItemId();
        if (itemID == R.id.fit_column) {
            Analytics.trackEvent("Excel", "menu", "excel_fit_column");

            getTableView().showProgressDialog(this);
        } else if (itemID == R.id.filter) {
            // set auto filter for the selected range
            Analytics.trackEvent("Excel", "menu", "excel_filter_menu");

            applyFilter(false);
        } else if (itemID == R.id.remove_filter) {
            // remove auto filter for the selected range
            Analytics.trackEvent("Excel", "menu", "excel_removefilter_menu");

            applyFilter(true);
        } else if (itemID == R.id.cell_content) {
            Analytics.trackEvent("Excel", "menu", "excel_cell_content");
            showInfoDialog();
        } else if (itemID == R.id.menuSettings) {
            startActivityForResult(new Intent(this, ExcelSettings.class), 1);
        } else if (itemID == R.id.edit_comment) {
            Analytics.trackEvent("Excel", "menu", "excel_edit_comment");
            showRangeDialog();
        } else if (itemID == R.id.insert_comment) {
            Analytics.trackEvent("Excel", "menu", "excel_insert_comment");
            showRangeDialog();
        } else if (itemID == R.id.edit) {
            ChartView rv = (ChartView) findViewById(AppViewIds.chart_view);
            if (rv != null && rv.isShown()) {
                Analytics.trackEvent("Excel", "menu", "excel_edit");
                showChartDialog();
            }
        } else if (itemID == R.id.save_button ||
                   itemID == R.id.save) {
            Analytics.trackEvent("Excel", "menu", "excel_save");
            save();
        } else if (itemID == R.id.save_as) {
            Analytics.trackEvent("Excel", "menu", "excel_save_as");
            showOpenDialog();
        } else if (itemID == android.R.id.home ||
                   itemID == R.id.close) {
            Analytics.trackEvent("Excel", "menu", "excel_close");
            setNavigationVisible(false);
        } else if (itemID == R.id.new_file) {
            Analytics.trackEvent("Excel", "menu", "excel_newfile");
            prepareForSave();
        } else if (itemID == R.id.open_file) {
            Analytics.trackEvent("Excel", "menu", "excel_openfile");

            onSaveRequested();
        } else if (itemID == R.id.recalculate) {
            Analytics.trackEvent("Excel", "menu", "excel_recalculate");

            getTableView().undoOrRedo(true);
        } else if (itemID == R.id.change_sheet_toolbar ||
                   itemID == R.id.change_sheet_button ||
                   itemID == R.id.change_sheet) {
            Analytics.trackEvent("Excel", "menu", "excel_change_sheet");
            getTableView().setDragMode(false);

            new SheetNameListDialog(this, _workBook, new SheetChangeListener()).show();

        } else if (itemID == R.id.rename_sheet) {
            Analytics.trackEvent("Excel", "menu", "excel_rename_sheet");

            showRenameDialog();
        } else if (itemID == R.id.insert_sheet) {
            Analytics.trackEvent("Excel", "menu", "excel_insert_sheet");
            getTableView().setDragMode(false);

            showRenameSheetDialog();
        } else if (itemID == R.id.go_to_cell) {
            Analytics.trackEvent("Excel", "menu", "go_to_cell");

            showSheetDialog();
        } else if (itemID == R.id.help) {
            Analytics.trackEvent("Excel", "menu", "excel_help");

            showHelp();
        } else if (itemID == R.id.search) {
            Analytics.trackEvent("Excel", "menu", "excel_search");

            showSearchDialog();
        } else if (itemID == R.id.about) {
            Analytics.trackEvent("Excel", "menu", "excel_about");

            AboutDialog.create(this).show();
        } else if (itemID == R.id.full_screen ||
                   itemID == R.id.full_screen_button) {
            Analytics.trackEvent("Excel", "menu", "excel_full_screen");
            setFullScreen(!fullScreen);
        } else if (itemID == R.id.freeze) {
            getTableView().setDragMode(false);
            TableView tv = getTableView();
            if (tv.isFrozen()) {
                Analytics.trackEvent("Excel", "menu", "excel_unfreeze");

                try {
                    tv.finishEditing();
                }
                catch (Throwable t) {
                    showException(t);
                }
            }
            else {
                Analytics.trackEvent("Excel", "menu", "excel_freeze");

                OptionsDialog dlg =
                    new OptionsDialog(this, new ExcelViewer.ChartOperationListener());

                dlg.show();
            }
        } else if (itemID == R.id.change_chart ||
                   itemID == R.id.change_chart_button ||
                   itemID == R.id.chart_type) {
            Analytics.trackEvent("Excel", "menu", "excel_change_chart");
            getTableView().setDragMode(false);

            showChartDialog();
        } else if (itemID == R.id.insert_chart) {
            Analytics.trackEvent("Excel", "menu", "excel_insert_chart");
            getTableView().setDragMode(false);

            showRangeDialog(false);
        } else if (itemID == R.id.insert_chartsheet) {
            Analytics.trackEvent("Excel", "menu", "excel_insert_chartsheet");
            getTableView().setDragMode(false);

            showRangeDialog(true);
        } else if (itemID == R.id.register) {
            Analytics.trackEvent("Excel", "menu", "excel_register");

            RegistrationHelper.showRegistrationIfNeeded(this, getIntent());
        } else if (itemID == R.id.undo ||
                   itemID == R.id.undo_button) {
            Analytics.trackEvent("Excel", "menu", "excel_undo");
            getTableView().setDragMode(false);

            undoEdit();
        } else if (itemID == R.id.redo ||
                   itemID == R.id.redo_button) {
            Analytics.trackEvent("Excel", "menu", "excel_redo");
            getTableView().setDragMode(false);

            redoEdit();
        } else if (itemID == R.id.insert_row) {
            Analytics.trackEvent("Excel", "menu", "excel_insert_row");
            getTableView().setDragMode(false);

            insertRow();
        } else if (itemID == R.id.insert_column) {
            Analytics.trackEvent("Excel", "menu", "excel_insert_column");
            getTableView().setDragMode(false);

            runTableEdit();
        } else if (itemID == R.id.insert_function) {
            Analytics.trackEvent("Excel", "menu", "excel_insert_function");
            getTableView().setDragMode(false);

            showSortDialog();
        } else if (itemID == R.id.cut) {
            Analytics.trackEvent("Excel", "menu", "excel_cut");
            getTableView().setDragMode(false);

            saveDocument();
        } else if (itemID == R.id.copy) {
            Analytics.trackEvent("Excel", "menu", "excel_copy");
            getTableView().setDragMode(false);

            writeWorkbook();
        } else if (itemID == R.id.paste) {
            Analytics.trackEvent("Excel", "menu", "excel_paste");
            getTableView().setDragMode(false);

            loadWorkbook();
        } else if (itemID == R.id.select_all) {
            Analytics.trackEvent("Excel", "menu", "excel_select_all");
            getTableView().setDragMode(false);

            getTableView().selectAll();
            getTableView().requestFocus();
        } else if (itemID == R.id.delete) {
            Analytics.trackEvent("Excel", "menu", "excel_delete");
            getTableView().setDragMode(false);

            ItemChoiceDialog.showFontDialog(this, this);
        } else if (itemID == R.id.zoom) {
            Analytics.trackEvent("Excel", "menu", "excel_zoom");

            ItemChoiceDialog.showBorderDialog(this, this);
        } else if (itemID == R.id.format_cells) {
            Analytics.trackEvent("Excel", "menu", "excel_formatcells");
            getTableView().setDragMode(false);

            ItemChoiceDialog.showAlignDialog(this, this);
        } else if (itemID == R.id.format_row) {
            Analytics.trackEvent("Excel", "menu", "excel_formatrow");
            getTableView().setDragMode(false);

            ItemChoiceDialog.showPatternDialog(this, this);
        } else if (itemID == R.id.format_column) {
            Analytics.trackEvent("Excel", "menu", "excel_formatcolumn");
            getTableView().setDragMode(false);

            ItemChoiceDialog.showColorDialog(this, this);
        } else if (itemID == R.id.sort) {
            Analytics.trackEvent("Excel", "menu", "excel_sort");
            getTableView().setDragMode(false);

            sort();
        } else if (itemID == R.id.clear_formats) {
            Analytics.trackEvent("Excel", "menu", "excel_clear_formats");
            getTableView().setDragMode(false);

            applyWrapText();
        } else if (itemID == R.id.clear_contents) {
            Analytics.trackEvent("Excel", "menu", "excel_clearcontents");

            clearAll();
        } else if (itemID == R.id.start_select) {
            Analytics.trackEvent("Excel", "menu", "excel_start_select");

            getTableView().setDragMode(true);
        } else if (itemID == R.id.end_select) {
            Analytics.trackEvent("Excel", "menu", "excel_end_select");

            getTableView().setDragMode(false);
        } else if (itemID == R.id.commit_cell) {
            Analytics.trackEvent("Excel", "menu", "excel_commitcell");
            getTableView().setDragMode(false);

            commitCellText(false, true);

            getTableView().requestFocus();
            hideKeyboard();
        } else if (itemID == R.id.cancel_cell) {
            Analytics.trackEvent("Excel", "menu", "excel_cancelcell");
            getTableView().setDragMode(false);

            closeInlineEditor();

            getTableView().requestFocus();
            hideKeyboard();
        } else if (itemID == R.id.function_in_cell) {
            Analytics.trackEvent("Excel", "menu", "excel_functionincell");
            getTableView().setDragMode(false);

            showSortDialog();
        } else if (itemID == R.id.protect) {
            Analytics.trackEvent("Excel", "menu", "excel_protect");
            showDialog(4);
        } else if (itemID == R.id.format_cells_number) {
            Analytics.trackEvent("Excel", "menu", "excel_formatcellsnumber");

            showDialogOfType((short) 0);
        } else if (itemID == R.id.format_cells_font) {
            Analytics.trackEvent("Excel", "menu", "excel_formatcellsfont");

            showDialogOfType((short) 2);
        } else if (itemID == R.id.insert_image) {
            Analytics.trackEvent("Excel", "menu", "excel_insert_image");
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(intent, 2);
        } else if (itemID == R.id.insert_camera) {
            Analytics.trackEvent("Excel", "menu", "excel_insert_camera");

            takePhoto();
        } else if (itemID == R.id.to_pdf) {
            Analytics.trackEvent("Excel", "menu", "excel_topdf");

            initZoomHelper();
        } else if (itemID == R.id.print_as_pdf) {
            Analytics.trackEvent("Excel", "menu", "excel_print_as_pdf");

            exportToPdf();
        } else {
            Analytics.trackEvent("Excel", "menu", "excel_else");

            res = super.onOptionsItemSelected(item);
        }

        return res;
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

    @Override
    public synchronized void onError(Throwable e) {
        hideLoadProgress();
        e.printStackTrace();

        loader = null;
        tableViewState = null;
        activeSheetIndex = -1;

        try {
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

        if (reportErrors) {
            try {
                ErrorDialogs.startErrorActivity(this, e, savedDocument._dataFilePath == null ? null : new File(savedDocument._dataFilePath), savedDocument._name);
            } catch (Throwable th) {
            }
        }
    }

    public synchronized void reportError(Throwable e) {
        hideLoadProgress();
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
            ClipWorkbook cliboard = new ClipWorkbook(this);
            cliboard.open();
            if (cliboard.hasText()) {
                if (cliboard.hasExternalText()) {
                    getTableView().pasteText(this, cliboard.getText());
                } else {
                    getTableView().pasteClipWorkbook(cliboard);
                }
            }
        } catch (Throwable e) {
            ErrorDialogs.showError(this, e);
        }
    }

    @Override
    protected void onOpenError(Throwable e) {
        super.onOpenError(e);
        ErrorDialogs.showError(this, e);
    }

    public void requestLayout() {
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
        onOpenError(error);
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
                    if (selection.right > sheet.blX()) {
                        selection.right = sheet.blX();
                    }
                    if (selection.right < selection.left) {
                        selection.right = selection.left;
                    }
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

        public void onException(Throwable e) {
        onOpenError(e);
    }

    private class CellDataThread extends Thread {
        private CellData cellData = null;

        public CellDataThread(CellData cellData) {
            this.cellData = cellData;
        }

        public void run() {
            applyTableSelection(cellData);
        }
    }

    private class DialogCancelListener implements DialogInterface.OnCancelListener {
        public void onCancel(DialogInterface dialog) {
            cancelSelection();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuUtils.setVisibleForIds(menu, formatMenuIds, false);

        if ((getCellText() != null && getCellText().hasFocus()) ||
            (getInlineCellText() != null && getInlineCellText().hasFocus())) {
            MenuUtils.setVisibleForIds(menu, editMenuIds2, false);
            MenuUtils.setVisibleForIds(menu, editMenuIds, true);
        } else {
            ChartView cv = (ChartView)findViewById(AppViewIds.chart_view);
            boolean isChartVisible = cv != null && cv.isShown();
            if (isChartVisible) {
                MenuUtils.setVisibleForIds(menu, borderMenuIds, true);
            } else {
                MenuUtils.setVisibleForIds(menu, alignMenuIds, true);
            }
            MenuUtils.setVisibleForIds(menu, editMenuIds2, true);
            MenuUtils.setVisibleForIds(menu, editMenuIds, false);

            com.actionbarsherlock.view.MenuItem item = menu.findItem(AppViewIds.menuRegisteredItem);
            // a state of the program, no item of this menu
            if (item != null)
                item.setVisible(!RegistrationHelper.isRegistrationNeeded(this));

            item = menu.findItem(R.id.freeze);
            if (getTableView().isFrozen()) {
                item.setTitle(AppStrings.unfreezePanes);
            } else {
                item.setTitle(AppStrings.freezePanes);
            }
            MenuUtils.setVisibleForIds(menu, toolbarItemIds, !isChartVisible);
            MenuUtils.setVisibleForIds(menu, emptyItemIds, isChartVisible);

            if (!isChartVisible) {
                if (getTableView() != null) {
                    if (getTableView().getSheet() != null) {
                        menu.findItem(R.id.filter).setVisible(false);
                        menu.findItem(R.id.remove_filter).setVisible(true);
                    } else {
                        menu.findItem(R.id.filter).setVisible(true);
                        menu.findItem(R.id.remove_filter).setVisible(false);
                    }
                } else {
                    menu.findItem(R.id.filter).setVisible(false);
                    menu.findItem(R.id.remove_filter).setVisible(false);
                }
            }

            if (!isChartVisible) {
                com.actionbarsherlock.view.MenuItem it = menu.findItem(R.id.full_screen);
                if (it != null) {
                    it.setVisible(!fullScreen);
                    it.setEnabled(true);
                }

                it = menu.findItem(R.id.full_screen_button);
                if (it != null) {
                    it.setVisible(fullScreen);
                }

                menu.findItem(R.id.undo).setEnabled(_workBook != null && _workBook.xl());
                menu.findItem(R.id.redo).setEnabled(_workBook != null && _workBook.xm());

                menu.findItem(R.id.insert_camera).setVisible(cameraAvailable);
            }

            boolean isSaveEnabled = isSaveEnabled();

            item = menu.findItem(R.id.save);
            if (item != null) {
                item.setEnabled(isSaveEnabled);
            }

            item = menu.findItem(R.id.save_as);
            if (item != null) {
                item.setEnabled(hasLoadedWorkbook());
            }

            item = menu.findItem(AppViewIds.menuSettings);
            if (item != null) {
                item.setVisible(true);
            }
            if (!isChartVisible) {
                boolean isModified = getTableView().isModified();

                // states of the cell editor, no items of this menu
                item = menu.findItem(AppViewIds.menuUnmodifiedItem);
                if (item != null)
                    item.setVisible(!isModified);

                item = menu.findItem(AppViewIds.menuModifiedItem);
                if (item != null)
                    item.setVisible(isModified);
            }
        }

        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (_workBook != null) {
            bundle.putSerializable("doc_info", savedDocument);
            bundle.putBoolean("lastSearchFor", isLoading);
            ChartView cv = (ChartView)findViewById(AppViewIds.chart_view);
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
        VersionCompatibilityUtils.getInstance().prepareActivity(this);
    }

    @Override
    protected void onStop() {
        // flushWorkbook() runs before the superclass stops the activity.
        flushWorkbook();
        super.onStop();
    }

    @Override
    public void onUiRefresh() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (fileTitle == null) {
                    StringBuffer sb = new StringBuffer();
                    if (savedDocument._name != null) {
                        sb.append(savedDocument.getFullName());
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

    protected void enterEditMode() {
        runOnUiThread(new Runnable() {
            public void run() {
                hideKeyboard2();
                setSheetVisibility(View.VISIBLE);
                setLayoutVisibility(View.INVISIBLE);
                invalidateOptionsMenu();
            }
        });
    }

    protected void enterTableMode() {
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
            loader = new CsvImportTask(documentUri, this, this, getTempFiles());
        }
    }

    @Override
    public void onCancelled() {
        finish();
    }

    @Override
    public void notifyBeforeChange() {
        ChartView cv = (ChartView)findViewById(AppViewIds.chart_view);
        if (cv != null && cv.isShown()) {
            int sheetIndex = getActiveSheetIndex();
            getTableView().showSheet(sheetIndex, _workBook);
            enterEditMode();
        }
    }

    @Override
    public void notifyAfterChange() {
        onUiRefresh();
        // the bar's SAVE follows the modified mark of the title
        refreshMenuAsync();
    }

    @Override
    public DateFormat getDateFormat() {
        return android.text.format.DateFormat.getDateFormat(this);
    }

    /** Shows a message of the table, such as the comment of a cell. */
    @Override
    public void showMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ExcelViewer.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** The range picked in the table while a formula is edited goes into the formula bar. */
    @Override
    public void onTextChanged(String text) {
        CellText cellText = getCellText();
        if (cellText != null && text != null)
            cellText.insertText(text);
    }

    /** A sheet came back into the workbook: the tabs are rebuilt and it is shown. */
    @Override
    public void onColumnChanged(int sheetIndex) {
        refreshSheetTabs2();
        selectSheetLater(sheetIndex);
    }

    public void refreshMenu() {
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

    public int getActiveSheetIndex() {
        int sheetIndex = 0;

        TableView tableView = getTableView();
        if (tableView.getVisibility() == View.VISIBLE) {
            sheetIndex = tableView.getActiveSheetIndex();
        } else {
            ChartView chartView = (ChartView)findViewById(AppViewIds.chart_view);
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

    /** The formula bar: the cell text field that onCreate shows. */
    public CellText getCellText() {
        return (CellText)findViewById(AppViewIds.menuCellText);
    }

    protected void closeInlineEditor() {
        TableView tableView = (TableView)findViewById(AppViewIds.tableView);
        if (tableView != null) {
            getCellText().setTextNoNotify(lastText);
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

        protected void closeDocument() {
        if (_workBook != null) {
            try {
                _workBook.b(null);
                _workBook.sc(1);
                _workBook = null;
            } catch (Throwable e) {
                if (DebugFlags.DEBUG) {
                    e.printStackTrace();
                }
            }
        }
    }

        public void onViewUpdated() {
    }

    public boolean writeWorkbook() {
        boolean saved = false;

        try {
            ClipWorkbook workBook = new ClipWorkbook(this);
            workBook.open();
            getTableView().copySelectionToClipboard(workBook);
            CharSequence text = getTableView().getSelectionText();
            if (text != null) {
                workBook.setText(text);
            }
            saved = true;
        } catch (Throwable e) {
            ErrorDialogs.showError(this, e);
        }

        return saved;
    }

    /** Whether the formula bar holds text not yet written to the cell. */
    public boolean isModified() {
        return lastText != null && !getCellText().getText().toString().equals(lastText);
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

	
	protected class InvalidateTask implements Runnable
	{
		@Override
		public void run()
		{
			getTableView().invalidate();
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

	
	private class LoadCancelListener implements DialogInterface.OnCancelListener
	{
		@Override
		public void onCancel(DialogInterface dialog)
		{
			clearAllSelections();
		}
	}

	
	public synchronized void hideProgressBarLater()
	{
		runOnUiThread(new ProgressRunnable(false));
	}

	
		public void onTableLoaded()
	{
		try
		{
			getTableView().exportRange(this, currentTableView);
			awaitingUpdate = false;
			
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
		while (tableView.isZooming())
		{
			tableView.setEditing(false);
		}
	}

	
	public void clearAllSelections()
	{
		TableView tableView = getTableView();
		while (tableView.isScrollPending())
		{
			tableView.setBusy(false);
			tableView.setEditing(false);
		}
	}

	
	protected void showSaveProgress()
	{
		hideSaveProgress();
		
		saveDialog = new ProgressDialog(this);
		saveDialog.setMessage(getString(R.string.saving_progress));
		saveDialog.setCancelable(true);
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
			saveDialog = null;
		}
	}

	
	protected void showLoadProgress()
	{	
		cancelHideTimer();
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
			loadProgressDialog = null;
		}
	}

	
	public void undoEdit()
	{
		try
		{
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
				if (!findBar.isShown())
				{
					TableView tableView = getTableView();
					int x = tableView.getScrollAnchorX();
					int y = tableView.getSelectionScreenY();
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
	public boolean isRangeSelectionActive()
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
		return _workBook != null && !isFinishing();
	}

	
	@Override
	protected boolean isSaveAllowed()
	{
		return hasLoadedWorkbook() && _workBook.asf();
	}

	
	@Override
	public void onNotFormula()
	{
		if (pendingFormula != null)
		{
			pendingFormula = null;
			updateFormulaHint(getCellText().getText());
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
	public void onRangeReset()
	{
		runOnUiThread(new InvalidateTask());
	}

		public void showUndoMessage()
	{
		showToastLater(R.string.undo_message);
	}

		public void showRedoMessage()
	{
		showToastLater(R.string.redo_message);
	}

		public boolean hasEnoughMemory()
	{
		boolean result = true;

		try
		{
			long totalSize = Runtime.getRuntime().totalMemory();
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
			cancelHintTimer();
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
					// Adds one more than getLastRowNum(), so a value of 99 contributes 100; an empty
					// workbook or a null _workBook totals 0.
					rowHeight += sheet.getLastRowNum() + 1;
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
	protected int getSaveOptionCount()
	{
		return R.array.excel_menu;
	}

	
	@Override
	protected String[] getSaveOptionLabels()
	{
		return FILE_EXTENSIONS;
	}

	
		protected void initAfterLayout()
	{
		hideProgress();
	}

	
		public void onResumeRefresh()
	{
		refreshMenu();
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

	
		public void showSheetDialog2()
	{
		cancelSelection();
		this.refreshCompatState();
		showDialog(3);
	}

		public void onBusyEnd()
	{
		awaitingUpdate = false;
		findNext();
	}

		public void onBusyError()
	{
		awaitingUpdate = false;
		findPrevious();
	}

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
		exitAfterSave = true;
		setNavigationVisible(false);
	}

	
	protected void onSaveRequested()
	{
		setNavigationVisible(false);
	}

	
	protected void openNewDocument()
	{
		Uri uri = null;
		if (savedDocument._dirUri != null)
		{
			uri = Uri.parse(savedDocument._dirUri);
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
		if (delayedTimer != null)
		{
			delayedTimer.cancel();
			delayedTimer.purge();
			delayedTimer = null;
		}
	}

	public void scheduleDelayedTask()
	{
		cancelDelayedTask();
		delayedTimer = new Timer();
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
			refreshTable();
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

	
	/** Whether the inline cell editor has been laid out over the selection. */
	public boolean isInlineEditing()
	{
		return readOnly;
	}

	
	public void initZoomHelper()
	{
		cellEditor2 = new PageBreakCache(this);
		TableView view = getTableView();
		if (view != null)
		{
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

	
		protected void saveThumbnail()
	{
		try
		{
			if (_workBook != null)
			{
				Bitmap bitmap = renderThumbnail();
				if (bitmap != null)
				{
					setThumbnail(bitmap);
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
	protected Serializable createRecentState()
	{
		return getTableView().saveViewState();
	}

	
	@Override
	public void onRangeChanged()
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
	public String getErrorMessage()
	{
		return null;
	}

	public TextView getStatusText()
	{
		return (TextView)findViewById(R.id.status_text);
	}

	public int getActiveIndex()
	{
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
		return _workBook == null ? false : _workBook.xl();
	}

	
	public boolean canRedo()
	{
		return _workBook == null ? false : _workBook.xm();
	}

	
	public void clearActionMode()
	{
		actionMode = null;
		getTableView().clearShapeSelection();
	}

	
	public void startActionMode2()
	{
		try
		{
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
	public void onSelectionCleared()
	{
		try
		{
			String sheetName;
			InsertSheetCommand command = new InsertSheetCommand();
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
			onMessage(table.getSelectedText(true), table.getSelectionAddress());
		}
		catch (Throwable t)
		{
		}
	}

    
    /** Cycles the button background through the blink frames. */
	private class ButtonBlinkTask extends TimerTask
	{
		int frame = 0;
		
		public ButtonBlinkTask() {}
		
		public void run()
		{
            // Views may only be changed on the UI thread, so each tick is posted there, and every
            // Throwable is caught in the posted work.
            runOnUiThread(new Runnable()
            {
            public void run()
            {
            try
            { 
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
            });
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
		
		protected void decryptDocument(EncryptionInfo encryptionInfo, String password, ProgressListener2 progressListener) throws IOException
		{
			decrypter = encryptionInfo.createDecrypter(password, progressListener);
			this.password = password;
		}
		
		protected void onDecryptError(Exception e)
		{
			onError(e);
		}
		
		protected void onDecryptSuccess()
		{
			initProgress();
			loader = new DecryptedFileTask(decrypter, ExcelViewer.this, tempFile, password);
			loader.run();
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
            scheduleUpdate(visible);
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
            setProgressValue(step);
        }
    }

	
	private class ViewUpdateTask implements Runnable
	{
		public void run()
		{
			refreshSheetView();
		}
	}

	
	private class SaveCancelListener implements DialogInterface.OnCancelListener
	{
		public void onCancel(DialogInterface dialog)
		{
			cancelOpen();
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

	class InlineTextWatcher implements TextWatcher
	{
		public void afterTextChanged(Editable s)
		{
			int length = 0;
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
						ceText.setTextNoNotify(barText);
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
		            	formulaEditing = true;
		            	showInlineEditor(editorWidth, updateCtx); 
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

	

	
	class SheetDeleteListener implements DeleteConfirmationDialog.DeleteListener, SheetNameListDialog.SheetNameListListener
	{
		private int _sheetIdx;

		public void cancel()
		{
		}

		public void delete()
		{
			assert _workBook.bmj();
			try
			{
				DeleteSheetCommand command = new DeleteSheetCommand();
				command.deleteSheet(ExcelViewer.this, _workBook, _sheetIdx);
				_workBook.c(command);
				refreshSheetTabs();
				runOnUiThread(new InvalidateTask());
			}
			catch (Throwable t)
			{
				ErrorDialogs.showError(ExcelViewer.this, t);
			}
		}

		public void onSheetNameChosen(int sheetIdx)
		{
			_sheetIdx = sheetIdx;
			DeleteConfirmationDialog.create(ExcelViewer.this, this, _workBook.fz(sheetIdx),
					AppResources.AppStrings.deleteButton, AppResources.AppStrings.deleteConfirmationTitle).show();
		}

		public void onDialogClosed()
		{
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
			hideAt = SystemClock.uptimeMillis() + delay;
			getMainLayout().postDelayed(this, delay);
		}
		
		public boolean dispatchTouchEvent(android.view.MotionEvent ev)
		{
			switch (ev.getAction())
			{
			case MotionEvent.ACTION_DOWN:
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
            setCancelable(true);
            setCanceledOnTouchOutside(true);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
            getWindow().setGravity(Gravity.TOP | Gravity.RIGHT);
        }
        
        protected void onStart()
        {
        	super.onStart();
        	scheduleAutoHide();
        }

		public void run()
		{
			if (hideAt >= 0 && hideAt <= SystemClock.uptimeMillis())
			{
				dismiss();
			}
		}
	}

}
