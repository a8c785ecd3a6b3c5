package com.fenlerel.office.excel;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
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

public class ExcelViewer extends ActivityWithToolbar
		implements DialogInterface.OnDismissListener, View.OnClickListener, View.OnFocusChangeListener, Animation.AnimationListener, MSToolbar.MenuListener, CheckedColorPickerDialog.CheckedColorListener, ExcelEvents.Listener, GoToCellDialog.GoToCellListener, com.fenlerel.office.excel.loader.WorkbookLoader.LoaderListener, com.fenlerel.office.excel.export.Exporter.ExportListener, TableView.StatusListener, TableView.TextCallback, TableView.ViewCallback, CellText.TextListener, CellText.ActionListener, InlineCellText.SelectionListener, InlineCellText.TextListener, com.fenlerel.office.excel.ui.ChartChangeDialog.ChartChangeListener, com.fenlerel.office.excel.ui.CellTextDialog.TextSaveListener, com.fenlerel.office.excel.ui.ChartRangeDialog.RangeListener, com.fenlerel.office.excel.ui.FunctionCategoryDialog.FunctionPickListener, com.fenlerel.office.excel.ui.ItemChoiceDialog.ItemSelectionListener, com.fenlerel.office.excel.ui.ChartActionDialog.ExcelChartActionListener, com.fenlerel.office.excel.ui.ColumnPickListener, com.fenlerel.office.excel.ui.SelectionActionMode.ActionModeListener, com.fenlerel.office.ui.DocumentListener, com.fenlerel.office.ui.TextInputDialog.InputListener, com.fenlerel.office.ui.TextInputDialog.InputValidator, org.apache.poi.hssf.usermodel.y.b {
	static final String[] FILE_EXTENSIONS = { ".xlsx", ".xls", ".csv" };
	/**
	 * The subset of FILE_EXTENSIONS without ".xlsx".
	 */
	static final String[] legacyExtensions = { ".xls", ".csv" };
	static final int[] sortOrderIndexes = { 1, 0, 2 };
	static final int[] csvFormatIndexes = { 0, 2 };

	private String lastText;
	private static final Rect iconBounds = new Rect(15, 30, 33, 33);

	private static final int[] toolbarItemIds = new int[] { R.id.toolbar_item_1, R.id.toolbar_item_2, R.id.toolbar_item_3, R.id.toolbar_item_4, R.id.toolbar_item_5, R.id.toolbar_item_6, R.id.toolbar_item_7, R.id.toolbar_item_8,
			R.id.toolbar_item_9, R.id.toolbar_item_10, R.id.toolbar_item_11, R.id.toolbar_item_12, R.id.toolbar_item_13, R.id.toolbar_item_14, R.id.toolbar_item_15, R.id.toolbar_item_16, R.id.toolbar_item_17, R.id.toolbar_item_18, R.id.toolbar_item_19,
			R.id.toolbar_item_20, R.id.toolbar_item_21, R.id.toolbar_item_22, R.id.toolbar_item_23, R.id.toolbar_item_24 };

	private static final int[] emptyItemIds = new int[0];

	private static final int[] editMenuIds = new int[] { R.id.edit_menu_item_1, R.id.edit_menu_item_2, R.id.edit_menu_item_3 };

	private static final int[] editMenuIds2 = new int[] { R.id.secondary_edit_item_1, R.id.secondary_edit_item_2, R.id.secondary_edit_item_3, R.id.toolbar_item_18, R.id.toolbar_item_13, R.id.secondary_edit_item_4, R.id.toolbar_item_19, R.id.secondary_edit_item_5,
			R.id.secondary_edit_item_6 };

	private static final int[] formatMenuIds = new int[] { R.id.align_menu_item_1, R.id.align_menu_item_2, R.id.align_menu_item_3, R.id.format_menu_item_1, R.id.toolbar_item_22, R.id.format_menu_item_2, R.id.format_menu_item_3, R.id.border_menu_item_1,
			R.id.border_menu_item_2 };

	private static final int[] borderMenuIds = new int[] { R.id.border_menu_item_1, R.id.border_menu_item_2 };
	private static final int[] alignMenuIds = new int[] { R.id.align_menu_item_1, R.id.align_menu_item_2, R.id.align_menu_item_3 };
	
	an _workBook;

	CellData currentTableView;
	boolean isLoading;

	com.fenlerel.office.excel.loader.WorkbookLoader loader;
	RandomAccessFile dataFile;
	private String currentFileName;
	private TableView.TableViewState tableViewState;

	private InputMethodManager inputMethodManager;
	private Rect iconClipRect;

	boolean fullScreen = false;
	String documentPath = null;
	String fileTitle = null;
	boolean backPressed = false;

	Uri documentUri = null;

	boolean pendingLoad = false;

	protected SheetTab sheetTab = null;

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
	private com.fenlerel.helper.Helper helper = null;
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
	private com.fenlerel.office.util.FileChooser fileChooser = null;
	private String savedFilePath = null;
	private PercentProgressDialog progressDialog2 = null;
	private PdfExportTask exportProgress = null;
	private File exportFile = null;
	public PageBreakCache cellEditor2 = null;
	private ProgressDialog loadProgressDialog = null;
	private ProgressDialog saveDialog = null;
	private String activeImageFileName = null;
	private com.fenlerel.office.excel.ui.PageNavigator pageNavigator = null;

	/**
	 * Applies text to the cell editor. A null text becomes "".
	 */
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
				cellText.setCellText(_text);
				// The hint is refreshed from the text the editor actually holds after setting it.
				updateFormulaHint(cellText.getText());

				if (selectAllText)
					cellText.selectAll();
				else {
					// Places the caret at the end of the text. For example, "=SUM(" puts it at 5.
					int selPos = (_text != null) ? _text.length() : 0;
					cellText.setSelection(selPos, selPos);
				}

				// Cleared last, so the text set here is not treated as a user edit. Any failure is
				// swallowed.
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
				openWithPassword(fileUri, password);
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
			// Showing the bar always restarts progress at 0.
			if (visible) {
				ExcelViewer.this.setProgressBarVisibility(true);
				ExcelViewer.this.updateProgress(0);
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

	class SheetChooseListener implements com.fenlerel.office.excel.ui.SheetListDialog.SheetListListener {
		@Override
		public void cancel() {
		}

		@Override
		public void onSheetChosen(int index) {
			// Choosing a different sheet always switches to it.
			if (getActiveSheetIndex() != index) {
				setActiveSheet(index);
				showSheet(index);
			} else {
				// Same sheet: switch back only when the chart view is covering it
				ChartView chartView = (ChartView) findViewById(R.id.chart_view);
				if (chartView != null && chartView.isShown()) {
					setActiveSheet(index);
					showSheet(index);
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
			// Dismissing the dialog by cancel also cancels the current selection.
			cancelSelection();
		}
	}

	// Copies the picked content into a temporary file and inserts it into the visible range
	private void importFromUri(Uri fileUri) {
		byte[] data;
		// Tries a 10240-byte buffer first and falls back to 1024 bytes if that allocation fails.
		// An error is shown only if even the small buffer cannot be allocated.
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
			// Keeps only the last path segment when the slash is neither the first nor the last
			// character. For example, "/a/b.png" becomes "b.png", but "/b.png" and "a/" stay as
			// they are.
			int index = path.lastIndexOf('/');
			if ((index > 0) && (index < (path.length() - 1)))
				path = path.substring(index + 1);

			File file = tempFiles.createTempFile();
			String mime = null;
			try {
				ContentResolver resolver = getContentResolver();
				mime = resolver.getType(fileUri);

				// When the resolver reports no type, the MIME type is guessed from the extension
				// of the last path segment.
				if (mime == null)
					mime = LocalFileItem.getMimeTypeForExtension(LocalFileItem
							.extractExtension(fileUri.getLastPathSegment()));

				in = resolver.openInputStream(fileUri);
				out = new RandomAccessFile(file, "rw");

				int count = 0;
				// read returns -1 at end of stream. Because the check runs at the top of the next
				// pass, the final chunk has already been written, and zero-length reads simply
				// loop again.
				while (true) {
					if (count < 0)
						break;

					count = in.read(data);
					if (count > 0)
						out.write(data, 0, count);
				}
			} finally {
				// Both streams are closed even when the copy throws, the output first.
				if (out != null)
					out.close();
				if (in != null)
					in.close();
			}

			// The copied file is inserted at the range currently visible on the active sheet.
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
	};

	/**
	 * Returns silently when there is no target uri, no active image name, no image cache, or no
	 * file for that name.
	 */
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
	};

	/**
	 * Dispatches on request code. 2 imports and 3 exports the returned uri, but only when an
	 * intent came back. 4 imports from the path regardless of the result.
	 */
	private void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			// Only strictly positive result codes trigger onSettingsSaved.
			if (resultCode > 0)
				onSettingsSaved();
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
			// Result code 0 is Activity.RESULT_CANCELED. It drops the pending cellEditor2, and any
			// other result starts the PDF export.
			if (resultCode != 0) {
				Uri uri = data.getData();
				startPdfExport(uri);
			} else {
				cellEditor2 = null;
			}
		}
	};

	private void openUri(Uri uri, boolean isLocalFile) {
		// Files opened this way are always decoded as UTF-8.
		openUriWithEncoding(uri, "UTF-8", isLocalFile);
	}

	/**
	 * Each span field is set to null after removal so the same span is never removed twice. A null
	 * editable leaves the fields untouched.
	 */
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
		// The id is used as a position in the menu, not as a resource id.
		MenuItem item = menu.getItem(id);
		if (item == null)
			return;

		Drawable icon = item.getIcon();
		if (icon instanceof BitmapDrawable) {
			BitmapDrawable drawable = (BitmapDrawable) icon;
			// Centre gravity draws the bitmap at its own size inside the larger layered bounds.
			drawable.setGravity(Gravity.CENTER);
		}

		int itemId = item.getItemId();
		if (itemId == R.id.menu_color) {
			// Third layer is a blank bitmap that is later filled with the current color
			int width = overlay.getIntrinsicWidth();
			int height = overlay.getIntrinsicHeight();
			// The bitmap takes the background's intrinsic size, so the painted rectangle lines up
			// with the overlay.
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Drawable drawable = new BitmapDrawable(bitmap);
			// The layer order matters: tintMenuIcon reads index 2 and expects the blank bitmap
			// there.
			item.setIcon(new LayerDrawable(new Drawable[] { overlay, icon, drawable }));
		} else if (itemId == R.id.menu_always_visible) {
			item.setVisible(true);
		} else if (itemId == R.id.menu_keep_icon) {
		} else {
			// All other items get a two-layer icon: a background with the original icon on top.
			Drawable bottomDrawable = overlay;

			if (itemId == R.id.menu_alt_background) {
				bottomDrawable = res.getDrawable(R.drawable.menu_icon_background_alt);
			}

			item.setIcon(new LayerDrawable(new Drawable[] { bottomDrawable, icon }));
		}
	}

	/**
	 * When isEnabled is false, every item is disabled and unchecked. If anything throws, the
	 * fallback only toggles enabled state and ignores further failures.
	 */
	private void updateMenuState(android.view.Menu menu, boolean isEnabled) {
		try {
			TableView tableView = getTableView();
			org.apache.poi.hssf.usermodel.g defaultStyle = _workBook.bmn();
			defaultStyle.d(tableView.getSelectedStyle());
			short borderStyle = defaultStyle.aXT();

			MenuItem item = menu.findItem(R.id.menu_style_value_1);
			item.setEnabled(isEnabled);
			// The three style items behave like radio buttons: at most one matches the value 1, 2
			// or 3.
			if (isEnabled)
				item.setChecked(borderStyle == 1);
			else
				item.setChecked(false);

			item = menu.findItem(R.id.menu_style_value_2);
			item.setEnabled(isEnabled);
			if (isEnabled)
				item.setChecked(borderStyle == 2);
			else
				item.setChecked(false);

			item = menu.findItem(R.id.menu_style_value_3);
			item.setEnabled(isEnabled);
			if (isEnabled)
				item.setChecked(borderStyle == 3);
			else
				item.setChecked(false);

			short aligment = defaultStyle.biB();
			// Values 5 to 8 check the first format item and 9 or 10 check the second. Any other
			// value, or a disabled menu, checks neither.
			if (isEnabled && (aligment >= 5) && (aligment <= 8)) {
				item = menu.findItem(R.id.menu_format_5_to_8);
				item.setEnabled(isEnabled);
				item.setChecked(true);

				item = menu.findItem(R.id.menu_format_9_to_10);
				item.setEnabled(isEnabled);
				item.setChecked(false);
			} else if (isEnabled && ((aligment == 9) || (aligment == 10))) {
				item = menu.findItem(R.id.menu_format_5_to_8);
				item.setEnabled(isEnabled);
				item.setChecked(false);

				item = menu.findItem(R.id.menu_format_9_to_10);
				item.setEnabled(isEnabled);
				item.setChecked(true);
			} else {
				item = menu.findItem(R.id.menu_format_5_to_8);
				item.setEnabled(isEnabled);
				item.setChecked(false);

				item = menu.findItem(R.id.menu_format_9_to_10);
				item.setEnabled(isEnabled);
				item.setChecked(false);
			}

			item = menu.findItem(R.id.options_item_1);
			item.setEnabled(isEnabled);

			item = menu.findItem(R.id.options_item_2);
			item.setEnabled(isEnabled);

			item = menu.findItem(R.id.options_item_3);
			item.setEnabled(isEnabled);

			item = menu.findItem(R.id.menu_color);
			item.setEnabled(isEnabled);
			// The colour swatch is repainted on every update. The default 0xFFFFF600 is an opaque
			// ARGB colour.
			tintMenuIcon(item, defaultCellColor);

			item = menu.findItem(R.id.menu_alt_background);
			item.setEnabled(isEnabled);

			item = menu.findItem(R.id.menu_sheet);
			item.setEnabled(isEnabled);
			// Checked only when both the table view and its sheet exist.
			item.setChecked((tableView != null) && (tableView.getSheet() != null));

			item = menu.findItem(R.id.options_item_4);
			item.setEnabled(isEnabled);

			item = menu.findItem(R.id.menu_always_visible);
			item.setEnabled(isEnabled);

			item = menu.findItem(R.id.menu_anchor);
			item.setEnabled(isEnabled);
			// Short-circuiting means tableView is queried only when the menu is enabled.
			item.setChecked(isEnabled && tableView.hasAnchor());

			item = menu.findItem(R.id.menu_read_only);
			item.setEnabled(isEnabled);
			item.setChecked(isEnabled && tableView.isReadOnly());

			item = menu.findItem(R.id.options_item_5);
			item.setEnabled(isEnabled);
		} catch (Throwable ex) {
			try {
				menu.findItem(R.id.menu_style_value_1).setEnabled(isEnabled);
				menu.findItem(R.id.menu_style_value_2).setEnabled(isEnabled);
				menu.findItem(R.id.menu_style_value_3).setEnabled(isEnabled);
				menu.findItem(R.id.menu_format_5_to_8).setEnabled(isEnabled);
				menu.findItem(R.id.menu_format_9_to_10).setEnabled(isEnabled);
				menu.findItem(R.id.options_item_1).setEnabled(isEnabled);
				menu.findItem(R.id.options_item_2).setEnabled(isEnabled);
				menu.findItem(R.id.options_item_3).setEnabled(isEnabled);

				MenuItem item = menu.findItem(R.id.menu_color);
				item.setEnabled(isEnabled);
				tintMenuIcon(item, defaultCellColor);

				menu.findItem(R.id.menu_alt_background).setEnabled(isEnabled);
				menu.findItem(R.id.menu_sheet).setEnabled(isEnabled);
				menu.findItem(R.id.options_item_4).setEnabled(isEnabled);
				menu.findItem(R.id.menu_always_visible).setEnabled(isEnabled);
				menu.findItem(R.id.menu_anchor).setEnabled(isEnabled);
				menu.findItem(R.id.menu_read_only).setEnabled(isEnabled);
				menu.findItem(R.id.options_item_5).setEnabled(isEnabled);
			} catch (Throwable th) {
			}
		}
	}

	private void tintMenuIcon(MenuItem item, int color) {
		LayerDrawable layers = (LayerDrawable) item.getIcon();
		// Layer 2 is the blank bitmap that setMenuIcon adds only for the menu_color item, so any
		// other item makes these casts fail. iconClipRect must be set before this runs.
		BitmapDrawable drawable = (BitmapDrawable) layers.getDrawable(2);
		Bitmap bitmap = drawable.getBitmap();

		Canvas canvas = new Canvas(bitmap);
		// Clears the whole bitmap to transparent first, so the previous colour does not stay
		// visible outside the new rectangle.
		canvas.drawColor(0);
		highlightPaint.setStyle(Paint.Style.FILL);
		highlightPaint.setColor(color);
		canvas.drawRect(iconClipRect, highlightPaint);
		drawable.invalidateSelf();
		layers.invalidateSelf();
	}

}
