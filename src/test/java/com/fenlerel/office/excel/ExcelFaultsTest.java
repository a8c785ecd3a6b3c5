/*
 * Robolectric tests that open a two-row CSV (A1 "Food", B1 700, A2 "Rent", B2 250) and drive the
 * spreadsheet viewer through toolbar buttons, menu ids and dialogs, then check the results in cell
 * text, the formula bar, the window's bar and pixels drawn into bitmaps. Each step follows the
 * same order: act, call idle() so queued work runs, then take the newest dialog with
 * latestDialog(). Work that runs in the background (Replace, Save, Print's export, Save as) is
 * awaited by loops that call idle() up to a fixed count until the expected state appears. NATIVE
 * graphics mode makes draw() produce real pixels, which the dark, nearBlack and bar counts depend
 * on. The two find helpers walk view trees depth first to reach views that have no id the test can
 * use.
 */
package com.fenlerel.office.excel;

import static com.fenlerel.office.excel.ExcelTestSupport.formulaBar;
import static com.fenlerel.office.excel.ExcelTestSupport.idle;
import static com.fenlerel.office.excel.ExcelTestSupport.latestDialog;
import static com.fenlerel.office.excel.ExcelTestSupport.menu;
import static com.fenlerel.office.excel.ExcelTestSupport.openCsv;
import static com.fenlerel.office.excel.ExcelTestSupport.shown;
import static com.fenlerel.office.excel.ExcelTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenlerel.customUi.SimpleColorPickerView;
import com.fenlerel.office.R;
import com.fenlerel.office.excel.tableView.TableView;

import java.io.File;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.poi.hssf.usermodel.al;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The spreadsheet's jobs from its toolbar, menu and dialogs: Insert function, the number keys,
 * Insert chart and its options, a chart title with a word wider than the chart, Replace, Undo of
 * Clear contents, Freeze panes, the modified mark, the formula bar after Replace and Clear contents,
 * the words of the font and border dialogs, a border line chosen, and Print.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExcelFaultsTest {

	/**
	 * A fresh folder for each test, deleted after it, so the CSV, a saved .xlsx and an exported
	 * PDF never carry over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Table coordinates are zero-based (row, column), so (0,0) is A1 "Food", (1,1) is B2 250, and
	 * (2,1) is the empty B3 below the numbers.
	 */
	private ExcelViewer open() throws Exception {
		return openCsv(tmp.getRoot(), "costs.csv", "Food,700\nRent,250\n");
	}

	/** The text view under the view that shows the text; null if none. */
	private static TextView find(View view, String text) {
		// contentEquals compares characters exactly, so "costs.csv" does not match "costs.csv*"; a
		// view is tested before its children.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
			return (TextView) view;
		// A view that neither matches nor has children ends this branch of the search.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = find(((ViewGroup) view).getChildAt(i), text);
				// Returns the first hit in child order, so later siblings are not searched.
				if (found != null)
					return found;
			}
		// Null when nothing matches; callers that call isEnabled() on the result then fail with a
		// NullPointerException rather than an assertion message.
		return null;
	}

	@Test
	public void theFunctionButtonListsACategorysFunctionsAndInsertsOne() throws Exception {
		ExcelViewer viewer = open();
		// B3 is empty, so the picked function goes into a cell with no content of its own.
		ExcelTestSupport.tapCell(viewer, 2, 1);
		viewer.findViewById(R.id.delete_button).performClick();
		idle();
		// Entry 0 of the category list; the later assertion message calls its list the most used
		// functions, while entry 1 is All.
		shadowOf((AlertDialog) latestDialog()).clickOnItem(0);
		idle();
		ListView list = (ListView) latestDialog().findViewById(R.id.function_list);
		assertNotNull("the function list", list);
		// -1 means SUM was not found; the loop keeps the last row named SUM.
		int sum = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter inflate a fresh row each time, so rows are read
			// without the ListView laying them out.
			View row = list.getAdapter().getView(i, null, list);
			if ("SUM".contentEquals(((TextView) row.findViewById(R.id.function_name)).getText()))
				sum = i;
		}
		assertTrue("the most used functions list SUM", sum >= 0);
		// Position and id are both the row index; this calls the list's item click listener as a
		// tap on that row would.
		list.performItemClick(list.getAdapter().getView(sum, null, list), sum, sum);
		idle();
		// The bar's text is the failure message, and only the prefix is checked because the text
		// after "=SUM(" may hold arguments.
		assertTrue(formulaBar(viewer).getText().toString(), formulaBar(viewer).getText().toString().startsWith("=SUM("));
	}

	/** A function picked while the formula bar holds a formula goes in at the cursor. */
	@Test
	public void aFunctionPickedInAFormulaIsInsertedAtTheCursor() throws Exception {
		ExcelViewer viewer = open();
		ExcelTestSupport.tapCell(viewer, 2, 1);
		EditText bar = formulaBar(viewer);
		// A tap in the middle focuses the bar, so the committed text goes to the bar's editor.
		ExcelTestSupport.tapAt(bar, bar.getWidth() / 2, bar.getHeight() / 2);
		// commitText through an input connection acts like keyboard input, so text watchers run; a
		// new cursor position of 1 puts the cursor after the inserted text.
		bar.onCreateInputConnection(new android.view.inputmethod.EditorInfo()).commitText("=1+", 1);
		idle();
		viewer.findViewById(R.id.delete_button).performClick();
		idle();
		shadowOf((AlertDialog) latestDialog()).clickOnItem(0);
		idle();
		ListView list = (ListView) latestDialog().findViewById(R.id.function_list);
		// Clicks each row named SUM; with one such row, one click.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if ("SUM".contentEquals(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.function_name)).getText()))
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		idle();
		// "=1+" still before "SUM(" shows the name went in at the cursor and did not replace the
		// bar's text.
		assertTrue(bar.getText().toString(), bar.getText().toString().startsWith("=1+SUM("));
	}

	/** A function typed into the formula bar up to its '(', the cursor at the end: its name and arguments are the title. */
	@Test
	public void aFunctionTypedUpToItsParenthesisIsNamedInTheTitle() throws Exception {
		ExcelViewer viewer = open();
		ExcelTestSupport.tapCell(viewer, 2, 1);
		EditText bar = formulaBar(viewer);
		ExcelTestSupport.tapAt(bar, bar.getWidth() / 2, bar.getHeight() / 2);
		bar.onCreateInputConnection(new android.view.inputmethod.EditorInfo()).commitText("=SUM(", 1);
		idle();
		// 5 is the length of "=SUM(", so the cursor sits just after the parenthesis.
		assertEquals("the cursor is at the end", 5, bar.getSelectionStart());
		String title = String.valueOf(viewer.getTitle());
		assertTrue("the title names the function: " + title, title.startsWith("SUM("));
	}

	/** On a Turkish device a function typed in lower case gets its name and arguments shown. */
	@Test
	public void aLowerCaseFunctionIsNamedAboveTheSheetInTurkish() throws Exception {
		// The default locale is JVM-wide, so it is saved here and put back in the finally block to
		// keep it from leaking into later tests.
		java.util.Locale locale = java.util.Locale.getDefault();
		// In Turkish, "i".toUpperCase() gives a dotted capital I, so "min" upper-cased with the
		// default locale is not "MIN"; this catches a name lookup that depends on the default
		// locale.
		java.util.Locale.setDefault(new java.util.Locale("tr", "TR"));
		try {
			ExcelViewer viewer = open();
			ExcelTestSupport.tapCell(viewer, 2, 1);
			EditText bar = formulaBar(viewer);
			ExcelTestSupport.tapAt(bar, bar.getWidth() / 2, bar.getHeight() / 2);
			// The cursor is left inside the argument list of min, after "B1".
			bar.onCreateInputConnection(new android.view.inputmethod.EditorInfo()).commitText("=min(B1", 1);
			idle();
			StringBuilder shown = new StringBuilder();
			// Reads the navigator's private "items" list and each item's "_text" field by
			// reflection; the texts are joined with spaces so contains() searches them all.
			for (Object item : (java.util.List<?>) ReflectionHelpers.getField(viewer.findViewById(R.id.function_navigator), "items"))
				shown.append(ReflectionHelpers.<String>getField(item, "_text")).append(' ');
			assertTrue(shown.toString(), shown.toString().contains("MIN"));
		} finally {
			java.util.Locale.setDefault(locale);
		}
	}

	/** The All category of the Function button lists the database functions too. */
	@Test
	public void theFunctionButtonsAllCategoryListsTheDatabaseFunctions() throws Exception {
		ExcelViewer viewer = open();
		ExcelTestSupport.tapCell(viewer, 2, 1);
		viewer.findViewById(R.id.delete_button).performClick();
		idle();
		// Entry 1 of the category list, the All category.
		shadowOf((AlertDialog) latestDialog()).clickOnItem(1);
		idle();
		ListView list = (ListView) latestDialog().findViewById(R.id.function_list);
		boolean dsum = false;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// |= keeps the flag set once any row is DSUM.
			dsum |= "DSUM".contentEquals(((TextView) row.findViewById(R.id.function_name)).getText());
		}
		assertTrue("All lists DSUM", dsum);
	}

	@Test
	public void theNumberKeysLeaveTheSheetVisible() throws Exception {
		ExcelViewer viewer = open();
		// Shows the number key pad over the sheet.
		viewer.findViewById(R.id.toolbarNumbers).performClick();
		idle();
		View keys = viewer.findViewById(R.id.numberKeys);
		assertTrue(keys.isShown());
		TableView table = viewer.getTableView();
		// The sheet must be more than three times the keys' height: keys 200 px high need a sheet
		// over 600 px; the message prints both heights.
		assertTrue("keys " + keys.getHeight() + ", sheet " + table.getHeight(), table.getHeight() > 3 * keys.getHeight());
	}

	@Test
	public void aChartOfTheSelectionShowsItsValuesAsBars() throws Exception {
		ExcelViewer viewer = open();
		TableView table = viewer.getTableView();
		// B1 is selected first; setRange then widens the selection to rows 0 to 1 of column 1,
		// B1:B2 with 700 and 250, and its last pair repeats the selected cell.
		table.selectAndNotify(0, 1);
		table.getSelection().setRange(0, 1, 1, 1, 0, 1);
		viewer.findViewById(R.id.toolbarInsertChart).performClick();
		idle();
		AlertDialog dialog = (AlertDialog) latestDialog();
		Spinner types = (Spinner) dialog.findViewById(R.id.chart_type_spinner);
		// The type spinner must list 13 chart types.
		assertEquals("the chart types", 13, types.getCount());
		// Non-empty labels show the dialog's strings were filled in.
		assertFalse(((TextView) dialog.findViewById(R.id.first_row_labels)).getText().toString().isEmpty());
		for (int id : new int[] { R.id.chart_color1_selector, R.id.chart_color2_selector, R.id.chart_color3_selector,
				R.id.chart_color4_selector })
			assertFalse(((TextView) dialog.findViewById(id)).getText().toString().isEmpty());
		// the preview draws the bars of 700 and 250
		View preview = dialog.findViewById(R.id.chart_preview);
		// The bitmap takes the preview's laid-out size; Bitmap.createBitmap throws if either side
		// is zero.
		Bitmap bitmap = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
		preview.draw(new Canvas(bitmap));
		int bars = 0;
		for (int x = 0; x < bitmap.getWidth(); x++)
			for (int y = 0; y < bitmap.getHeight(); y++) {
				int pixel = bitmap.getPixel(x, y);
				// A pixel counts as a bar when its blue exceeds its red by more than 60: (50, _,
				// 200) counts, a grey (128, 128, 128) does not.
				if (Color.blue(pixel) > Color.red(pixel) + 60)
					bars++;
			}
		// Bars must cover over a tenth of the preview: a 400 by 300 preview needs more than 12000
		// such pixels.
		assertTrue(bars + " bar pixels", bars > bitmap.getWidth() * bitmap.getHeight() / 10);
	}

	@Test
	public void editChartOfAnInsertedChartRetitlesIt() throws Exception {
		ExcelViewer viewer = open();
		TableView table = viewer.getTableView();
		table.selectAndNotify(0, 1);
		table.getSelection().setRange(0, 1, 1, 1, 0, 1);
		viewer.findViewById(R.id.toolbarInsertChart).performClick();
		idle();
		((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After OK the chart is inserted on the sheet and selected.
		idle();
		// the inserted chart is selected: the window's action mode offers Edit chart
		ActionMode mode = ReflectionHelpers.getField(viewer.getWindow().getDecorView(), "mPrimaryActionMode");
		// mPrimaryActionMode is the decor view's private field holding the action mode the
		// selected chart started; its menu must show Edit chart.
		assertTrue(mode.getMenu().findItem(R.id.menuChartDialog).isVisible());
		// Runs the menu item as a tap would, opening the chart options.
		mode.getMenu().performIdentifierAction(R.id.menuChartDialog, 0);
		idle();
		AlertDialog options = (AlertDialog) latestDialog();
		// Position 9 of the type spinner must read "Pie".
		assertEquals("Pie", String.valueOf(((Spinner) options.findViewById(R.id.chart_type_spinner)).getItemAtPosition(9)));
		assertNotNull(find(options.getWindow().getDecorView(), "With title and legend"));
		((EditText) options.findViewById(R.id.chart_title_edit)).setText("Costs");
		// OK applies the typed title to the chart.
		options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The workbook chain with index 0 at both steps must now return the typed title.
		assertEquals("Costs", viewer._workBook.FP(0).Bu(0).bjj());
	}

	@Test
	public void editChartOfAChartSheetRetitlesIt() throws Exception {
		ExcelViewer viewer = open();
		TableView table = viewer.getTableView();
		table.selectAndNotify(0, 1);
		table.getSelection().setRange(0, 1, 1, 1, 0, 1);
		// Inserts a chart sheet after the data sheet, so the sheet list holds it at index 1.
		tap(viewer, R.id.insert_chartsheet);
		((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		tap(viewer, R.id.change_sheet);
		// Entry 1 of the sheet list is the new chart sheet.
		shadowOf((AlertDialog) latestDialog()).clickOnItem(1);
		idle();
		// The chart view replaces the table when a chart sheet is active.
		assertTrue("the chart sheet is shown", viewer.findViewById(R.id.chart_view).isShown());
		assertTrue("the menu offers Chart", menu(viewer).findItem(R.id.excel_chart_menu).isVisible());
		// Edit opens the chart's options dialog while the chart sheet is active.
		tap(viewer, R.id.edit);
		AlertDialog options = (AlertDialog) latestDialog();
		((EditText) options.findViewById(R.id.chart_title_edit)).setText("Costs");
		options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Index 1 here, because the chart lives on the second sheet.
		assertEquals("Costs", viewer._workBook.FP(1).Bu(0).bjj());
	}

	/**
	 * A chart sheet inserted with its title and legend shows them in the chart's colours: the title
	 * "Costs" and the series' names dark on the light chart area, on no dark box (no block of
	 * near-black pixels).
	 */
	@Test
	public void aChartsTitleAndLegendAreDarkOnTheChartArea() throws Exception {
		ExcelViewer viewer = open();
		TableView table = viewer.getTableView();
		table.selectAndNotify(0, 0);
		// The range A1:B2: the names in column A and the numbers in column B.
		table.getSelection().setRange(0, 0, 1, 1, 0, 0);
		tap(viewer, R.id.insert_chartsheet);
		AlertDialog range = (AlertDialog) latestDialog();
		// The radio button the test uses to give the chart its title and legend.
		range.findViewById(R.id.chart_style_radio_on).performClick();
		((EditText) range.findViewById(R.id.chart_title_edit)).setText("Costs");
		range.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		tap(viewer, R.id.change_sheet);
		shadowOf((AlertDialog) latestDialog()).clickOnItem(1);
		idle();
		View chart = viewer.findViewById(R.id.chart_view);
		Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
		chart.draw(new Canvas(bitmap));
		int title = 0;
		// The title is looked for in the top sixth of the chart; more than 20 near-black pixels
		// there count as drawn text.
		for (int y = 0; y < bitmap.getHeight() / 6; y++)
			for (int x = 0; x < bitmap.getWidth(); x++)
				if (nearBlack(bitmap, x, y))
					title++;
		assertTrue(title + " pixels of the title", title > 20);
		// A 6 by 6 window slides over every position that fits inside the bitmap.
		for (int y = 0; y + 6 <= bitmap.getHeight(); y++)
			for (int x = 0; x + 6 <= bitmap.getWidth(); x++) {
				int block = 0;
				// i % 6 is the column offset and i / 6 the row offset: i = 7 reads (x+1, y+1); 36
				// dark pixels would mean a solid dark block.
				for (int i = 0; i < 36; i++)
					if (nearBlack(bitmap, x + i % 6, y + i / 6))
						block++;
				assertTrue("a dark box at " + x + "," + y, block < 36);
			}
	}

	/**
	 * A chart sheet's title whose second word is wider than the chart is drawn on its lines: the word
	 * goes on, cut at the chart's width, on the lines under "Costs".
	 */
	@Test
	public void aChartTitleWithAWordWiderThanTheChartIsDrawn() throws Exception {
		ExcelViewer viewer = open();
		TableView table = viewer.getTableView();
		table.selectAndNotify(0, 0);
		table.getSelection().setRange(0, 0, 1, 1, 0, 0);
		tap(viewer, R.id.insert_chartsheet);
		AlertDialog range = (AlertDialog) latestDialog();
		range.findViewById(R.id.chart_style_radio_on).performClick();
		StringBuilder word = new StringBuilder();
		// 120 W characters make one word far wider than the chart.
		for (int i = 0; i < 120; i++)
			word.append('W');
		((EditText) range.findViewById(R.id.chart_title_edit)).setText("Costs " + word);
		range.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		tap(viewer, R.id.change_sheet);
		shadowOf((AlertDialog) latestDialog()).clickOnItem(1);
		idle();
		View chart = viewer.findViewById(R.id.chart_view);
		Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
		chart.draw(new Canvas(bitmap));
		int title = 0;
		// The top third must hold more than 1000 near-black pixels, so the word is drawn over
		// several lines, not dropped.
		for (int y = 0; y < bitmap.getHeight() / 3; y++)
			for (int x = 0; x < bitmap.getWidth(); x++)
				if (nearBlack(bitmap, x, y))
					title++;
		// the lines of W across the chart under "Costs"
		assertTrue(title + " pixels of the title", title > 1000);
	}

	private static boolean nearBlack(Bitmap bitmap, int x, int y) {
		// Near-black when even the brightest channel is below 90: (80, 80, 80) counts, (100, 20,
		// 20) does not.
		int c = bitmap.getPixel(x, y);
		return Math.max(Color.red(c), Math.max(Color.green(c), Color.blue(c))) < 90;
	}

	@Test
	public void replaceEndsWithNoDialogLeftOpen() throws Exception {
		ExcelViewer viewer = open();
		// A1 holds "Food", the text the dialog will find.
		viewer.getTableView().selectAndNotify(0, 0);
		tap(viewer, R.id.search);
		Dialog find = latestDialog();
		((EditText) find.findViewById(R.id.find_text)).setText("Food");
		((EditText) find.findViewById(R.id.replace_text)).setText("Meals");
		// the one Replace button the dialog shows
		assertTrue(find(find.getWindow().getDecorView(), "Replace").performClick());
		// Replace finishes in the background; up to 10 idle() calls until A1 shows the new text.
		for (int i = 0; i < 10 && !"Meals".equals(shown(viewer.getTableView(), 0, 0)); i++)
			idle();
		assertEquals("Meals", shown(viewer.getTableView(), 0, 0));
		// One more idle() so the formula bar's update, which runs after the cell's change, has
		// taken place.
		idle();
		assertEquals("the formula bar shows the new text", "Meals", formulaBar(viewer).getText().toString());
		// The newest dialog, if any, must not be showing; a progress dialog left open would fail
		// this.
		Dialog last = ShadowDialog.getLatestDialog();
		assertFalse("the progress is closed", last != null && last.isShowing());
	}

	@Test
	public void undoOfClearContentsRecalculatesTheTotal() throws Exception {
		ExcelViewer viewer = open();
		TableView table = viewer.getTableView();
		// B3 holds the sum of B1:B2, 700 + 250 = 950.
		ExcelTestSupport.type(viewer, 2, 1, "=SUM(B1:B2)");
		// B2 (250) is the cell to clear.
		table.selectAndNotify(1, 1);
		idle();
		tap(viewer, R.id.clear_contents);
		// With B2 empty, B3 recomputes to 700.
		assertEquals("700", shown(table, 2, 1));
		tap(viewer, R.id.undo);
		// Undo restores both the 250 and the total it feeds, 950.
		assertEquals("250", shown(table, 1, 1));
		assertEquals("950", shown(table, 2, 1));
	}

	/** The dark pixels (of text) in the cell as the table draws itself. */
	private static int dark(TableView table, int row, int col) {
		// The whole table is drawn, then only the cell's box is scanned.
		Bitmap bitmap = Bitmap.createBitmap(table.getWidth(), table.getHeight(), Bitmap.Config.ARGB_8888);
		table.draw(new Canvas(bitmap));
		int dark = 0;
		// The cell's edges come from the scroll positions of this column and the next, inset by 2
		// px on each side to skip grid lines: a column from x 100 to 180 scans 102 to 177.
		for (int x = table.getColumnScrollPosition(col) + 2; x < table.getColumnScrollPosition(col + 1) - 2; x++)
			for (int y = table.getRowScrollPosition(row) + 2; y < table.getRowScrollPosition(row + 1) - 2; y++)
				if (Color.red(bitmap.getPixel(x, y)) < 100)
					dark++;
		return dark;
	}

	@Test
	public void clearContentsMarksTheFileModifiedInTheBarAndSaveClearsTheMark() throws Exception {
		ExcelViewer viewer = open();
		TableView table = viewer.getTableView();
		// The decor view holds the app bar, so its Save button and title can be found by text.
		View bar = viewer.getWindow().getDecorView();
		// An unmodified file opens with Save off.
		assertFalse("SAVE is off", find(bar, "Save").isEnabled());
		assertTrue("B2's 250 is drawn", dark(table, 1, 1) > 10);
		table.selectAndNotify(1, 1);
		idle();
		tap(viewer, R.id.clear_contents);
		assertTrue("SAVE is on", find(bar, "Save").isEnabled());
		// The modified title carries a "*" after the file name.
		assertNotNull("the title is marked modified", find(bar, "costs.csv*"));
		assertEquals("the formula bar shows the cleared cell", "", formulaBar(viewer).getText().toString());
		table.selectAndNotify(0, 0);
		idle();
		// Zero dark pixels means no text is left in B2.
		assertEquals("the cleared cell is drawn empty", 0, dark(table, 1, 1));
		tap(viewer, R.id.save);
		// Save runs in the background; up to 100 idle() calls until a title equal to "costs.csv",
		// without the "*", appears.
		for (int i = 0; i < 100 && find(bar, "costs.csv") == null; i++)
			idle();
		assertNotNull("saved: the title is unmarked", find(bar, "costs.csv"));
		assertFalse("saved: SAVE is off", find(bar, "Save").isEnabled());
	}

	@Test
	public void theFontAndBorderDialogsShowTheirWords() throws Exception {
		ExcelViewer viewer = open();
		viewer.findViewById(R.id.toolbarFont).performClick();
		idle();
		Dialog font = latestDialog();
		for (int id : new int[] { R.id.bold_checkbox, R.id.italic_checkbox, R.id.underline_checkbox,
				R.id.strikeout_checkbox, R.id.font_color_selector, R.id.fill_color_selector })
			assertFalse(((TextView) font.findViewById(id)).getText().toString().isEmpty());
		// Dismissed so the next latestDialog() returns the Format cells list.
		font.dismiss();
		tap(viewer, R.id.format_cells);
		// Entry 3 of the Format cells list opens the borders dialog.
		shadowOf((AlertDialog) latestDialog()).clickOnItem(3);
		idle();
		View borders = latestDialog().getWindow().getDecorView();
		for (String side : new String[] { "Top", "Bottom", "Left", "Right", "All", "Diagonal up" })
			assertNotNull(side, find(borders, side));
	}

	@Test
	public void aLineChosenInTheBordersDialogBordersTheCell() throws Exception {
		ExcelViewer viewer = open();
		viewer.getTableView().selectAndNotify(1, 1);
		idle();
		tap(viewer, R.id.format_cells);
		shadowOf((AlertDialog) latestDialog()).clickOnItem(3);
		idle();
		AlertDialog borders = (AlertDialog) latestDialog();
		// the Top bar's popup of line styles
		borders.findViewById(R.id.border_top).performClick();
		idle();
		Dialog lines = latestDialog();
		// Picking a line style closes the popup and sets the Top side's line.
		lines.findViewById(R.id.line_thin).performClick();
		idle();
		assertFalse(lines.isShowing());
		borders.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// After OK, al.r applied to B2's bis() must give 1.
		assertEquals("a thin top border", 1, al.r(viewer.getTableView().getCell(1, 1).bis()));
	}

	/** A border put on a range, undone and redone, is back on the range. */
	@Test
	public void aRangesBorderComesBackWithRedo() throws Exception {
		ExcelViewer viewer = open();
		TableView table = viewer.getTableView();
		table.selectAndNotify(0, 0);
		// A1:B2, with A1 (0,0) as the corner cell checked below.
		table.getSelection().setRange(0, 0, 1, 1, 0, 0);
		tap(viewer, R.id.format_cells);
		shadowOf((AlertDialog) latestDialog()).clickOnItem(3);
		idle();
		AlertDialog borders = (AlertDialog) latestDialog();
		borders.findViewById(R.id.border_top).performClick();
		idle();
		latestDialog().findViewById(R.id.line_thin).performClick();
		idle();
		borders.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("the corner cell's border", 1, al.r(table.getCell(0, 0).bis()));
		tap(viewer, R.id.undo);
		// Undo then Redo must bring the border back on the corner cell.
		tap(viewer, R.id.redo);
		assertEquals("the corner cell's border after Redo", 1, al.r(table.getCell(0, 0).bis()));
	}

	/** Print: the sheet exported to PDF, the print app tapped in the chooser gets that PDF. */
	@Test
	public void printHandsTheSheetAsPdfToThePrintApp() throws Exception {
		// An activity registered in the test's package manager only, so the chooser has a print
		// app to list.
		ComponentName printHand = new ComponentName("com.dynamixsoftware.printhand", "com.dynamixsoftware.printhand.Print");
		IntentFilter filter = new IntentFilter("org.androidprinting.intent.action.PRINT");
		// Implicit intents resolve only to activities whose filter has CATEGORY_DEFAULT; the PDF
		// type matches the intent the viewer sends.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("application/pdf");
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// The activity must exist before a filter can be added for it; together they make intent
		// queries return it.
		packages.addActivityIfNotPresent(printHand);
		packages.addIntentFilterForActivity(printHand, filter);
		ExcelViewer viewer = open();
		viewer.findViewById(R.id.toolbarPrint).performClick();
		// the sheet is exported to PDF first, then the apps that print it are offered
		for (int i = 0; i < 50 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++)
			idle();
		// The first AlertDialog after the export is the chooser.
		AlertDialog chooser = (AlertDialog) latestDialog();
		assertTrue(String.valueOf(shadowOf(chooser).getTitle()).startsWith("Print"));
		// The chooser's list is the first ListView in its window.
		ListView apps = find(chooser.getWindow().getDecorView(), ListView.class);
		int row = -1;
		// Rows whose item is not a ResolveInfo are skipped; the last row of the registered package
		// wins.
		for (int i = 0; i < apps.getCount(); i++)
			if (apps.getItemAtPosition(i) instanceof ResolveInfo
					&& "com.dynamixsoftware.printhand".equals(((ResolveInfo) apps.getItemAtPosition(i)).activityInfo.packageName))
				row = i;
		assertTrue("the print app is offered", row >= 0);
		apps.performItemClick(apps.getAdapter().getView(row, null, apps), row, row);
		// The click starts the chosen app; Robolectric records the intent instead of launching it.
		Intent started = shadowOf(viewer).getNextStartedActivity();
		assertEquals("com.dynamixsoftware.printhand", started.getPackage());
		assertEquals("application/pdf", started.getType());
		// the sheet's export: a PDF named after the document, with the sheet's page (its text is PDF export's job)
		File pdf = new File(started.getData().getPath());
		// The PDF takes the document's name with the .pdf extension: costs.csv becomes costs.pdf.
		assertEquals("costs.pdf", pdf.getName());
		// try-with-resources closes the loaded document even when the page count assertion fails.
		try (PDDocument document = Loader.loadPDF(pdf)) {
			assertEquals(1, document.getNumberOfPages());
		}
	}

	/** The first view of this class under view, depth first. */
	private static <T extends View> T find(View view, Class<T> type) {
		// The view itself is tested first, then its children in order; the first match ends the
		// search.
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		// Null when no view of the class is under view.
		return null;
	}

	/**
	 * Freeze rows above the cell, from the Freeze panes dialog: column A's cells are still drawn, the
	 * bar's SAVE is on and the menu offers Unfreeze panes.
	 */
	@Test
	public void freezingRowsKeepsColumnADrawnAndTurnsSaveOn() throws Exception {
		ExcelViewer viewer = open();
		TableView table = viewer.getTableView();
		// A2 is selected, so freezing rows above it keeps row 1 ("Food") in the frozen part.
		ExcelTestSupport.tapCell(viewer, 1, 0);
		tap(viewer, R.id.freeze);
		AlertDialog dialog = (AlertDialog) latestDialog();
		// The dialog title must be the freezePanes string.
		assertEquals(viewer.getString(R.string.freezePanes), String.valueOf(shadowOf(dialog).getTitle()));
		// Entry 0, clicked below, must be a Freeze choice.
		assertTrue(String.valueOf(dialog.getListView().getAdapter().getItem(0)).startsWith("Freeze"));
		shadowOf(dialog).clickOnItem(0);
		idle();
		assertTrue(table.isFrozen());
		// Freezing counts as a change, so Save turns on.
		assertTrue("SAVE is on", find(viewer.getWindow().getDecorView(), "Save").isEnabled());
		// A1's "Food" is drawn in its cell
		assertTrue("A1's text is drawn", dark(table, 0, 0) > 10);
		// Once frozen, the same menu item's title becomes the unfreezePanes string.
		assertEquals(viewer.getString(R.string.unfreezePanes), String.valueOf(menu(viewer).findItem(R.id.freeze).getTitle()));
	}

	/** A finger that picks the last swatch of a row and slides past the palette's right edge keeps it. */
	@Test
	public void aSwatchKeptWhenTheFingerSlidesPastThePalettesEdge() throws Exception {
		ExcelViewer viewer = open();
		viewer.findViewById(R.id.toolbarFont).performClick();
		idle();
		latestDialog().findViewById(R.id.fill_color_selector).performClick();
		idle();
		View palette = latestDialog().findViewById(R.id.simple_color_picker_ex);
		// cell is a sixth of the palette's width; with width 600, cell is 100, the finger goes
		// down at x 550 and moves to 650, past the right edge.
		int cell = palette.getWidth() / 6, y = palette.getHeight() / 12;
		// Both events share one down time and event time.
		long t = SystemClock.uptimeMillis();
		// MotionEvent.obtain(downTime, eventTime, action, x, y, metaState): a down on the last
		// swatch, then a move past the edge.
		for (int[] at : new int[][] { { MotionEvent.ACTION_DOWN, cell * 5 + cell / 2 }, { MotionEvent.ACTION_MOVE, palette.getWidth() + cell / 2 } })
			palette.dispatchTouchEvent(MotionEvent.obtain(t, t, at[0], at[1], y, 0));
		// The move past the edge must not change or clear the picked colour.
		assertEquals("the pale red swatch", 0xFFFFC0C0, ((SimpleColorPickerView) palette).getColor());
	}

	/**
	 * An .xlsx with a column of fruits, Data > Filter on its header, the header cell's drop-down,
	 * Filter by values, Apple unchecked by a tap on its row and the panel's OK tapped: Apple's rows
	 * are hidden, the other fruits' rows are still shown.
	 */
	@Test
	public void aValueUncheckedInFilterByValuesIsHiddenOnOk() throws Exception {
		// Filtering is tested on an .xlsx, so the CSV is first saved as one.
		ExcelViewer csv = openCsv(tmp.getRoot(), "fruits.csv", "Fruit\nApple\nPear\nApple\nPlum\n");
		File xlsx = new File(tmp.getRoot(), "fruits.xlsx");
		tap(csv, R.id.save_as);
		// Entry 0 of the Save as list starts a file browser activity.
		shadowOf((AlertDialog) latestDialog()).clickOnItem(0);
		idle();
		Intent browser = shadowOf(csv).getNextStartedActivity();
		// Fakes the browser's result with the target file's Uri, so the save writes fruits.xlsx.
		shadowOf(csv).receiveResult(browser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(xlsx)));
		// Up to 50 idle() calls until the file has bytes, then one more for any work posted after
		// the write.
		for (int i = 0; i < 50 && xlsx.length() == 0; i++)
			idle();
		idle();
		// The CSV viewer is closed before the .xlsx is opened in a new one.
		ExcelTestSupport.close(csv);
		ExcelViewer viewer = ExcelTestSupport.open(xlsx, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		TableView table = viewer.getTableView();
		// Row 2 holding "Pear" shows the .xlsx loaded its rows.
		assertEquals("Pear", shown(table, 2, 0));
		ExcelTestSupport.tapCell(viewer, 0, 0);
		tap(viewer, R.id.filter);
		// Up to 20 idle() calls until the table has its sheet back after Filter.
		for (int i = 0; i < 20 && table.getSheet() == null; i++)
			idle();
		// A tap on the header cell is what opens its drop-down.
		ExcelTestSupport.tapCell(viewer, 0, 0);
		// the frame after the tap, as the screen draws it, opens the drop-down
		table.draw(new Canvas(Bitmap.createBitmap(table.getWidth(), table.getHeight(), Bitmap.Config.ARGB_8888)));
		idle();
		ViewGroup panel = (ViewGroup) viewer.findViewById(R.id.autoFilterPanel);
		assertTrue("the filter's drop-down shows", panel.isShown());
		TextView values = find(panel, "Filter by values");
		assertNotNull("the drop-down offers Filter by values", values);
		// y = 5 taps near the top edge of the "Filter by values" text.
		ExcelTestSupport.tapAt(values, values.getWidth() / 2, 5);
		idle();
		ListView list = null;
		// The value list is looked for only among the panel's direct children.
		for (int i = 0; i < panel.getChildCount(); i++)
			if (panel.getChildAt(i).getId() == R.id.autoFilterValueList)
				list = (ListView) panel.getChildAt(i);
		assertTrue("Filter by values shows the values", list.isShown());
		TextView apple = find(list, "Apple");
		assertNotNull("the values list Apple", apple);
		ExcelTestSupport.tapAt(apple, apple.getWidth() / 2, apple.getHeight() / 2);
		// getPositionForView maps the row view to its list position, whose checked state the tap
		// must clear.
		assertFalse("the tap unchecks Apple", list.isItemChecked(list.getPositionForView(apple)));
		// OK is looked up inside the bottom bar, so another view with the same id elsewhere is not
		// picked.
		View ok = viewer.findViewById(R.id.autoFilterBottomBar).findViewById(R.id.autoFilterApply);
		assertTrue("the panel shows its OK", ok.isShown());
		ExcelTestSupport.tapAt(ok, ok.getWidth() / 2, ok.getHeight() / 2);
		// Rows 1 to 4 hold the fruits; a row's height is the gap between its scroll position and
		// the next row's.
		for (int row = 1; row <= 4; row++) {
			// Apple is in rows 1 and 3, which must be 0 px high; the Pear and Plum rows must keep
			// a height above zero.
			int height = table.getRowScrollPosition(row + 1) - table.getRowScrollPosition(row);
			if ("Apple".equals(shown(table, row, 0)))
				assertEquals("Apple's row " + (row + 1) + " is hidden", 0, height);
			else
				assertTrue(shown(table, row, 0) + "'s row is shown", height > 0);
		}
	}
}
