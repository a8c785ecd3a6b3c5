package com.fenlerel.office.excel;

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

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.fenlerel.customUi.CheckedColorPickerDialog;
import com.fenlerel.office.R;
import com.fenlerel.office.excel.tableView.Selection;
import com.fenlerel.office.excel.tableView.TableView;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Edits from the viewer's menu and toolbar show on the screen (the table as it draws itself) and
 * mark the file modified; an inserted chart is drawn over the cells; the menu's lists open under
 * their own titles; the colour picked in More cell colours fills the cell; the cell whose formula
 * is being typed is framed by the cell cursor.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExcelScreenTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ExcelViewer open() throws Exception {
		return openCsv(tmp.getRoot(), "in.csv", "Item,Qty\nApple,2\nPear,0.5\nFig,5\n");
	}

	/** The table as it draws itself, its selection moved to the corner cell (its own text drawn). */
	private static int[] screen(TableView table) throws Exception {
		Selection selection = table.getSelection();
		int top = selection.top, left = selection.left, bottom = selection.bottom, right = selection.right;
		table.selectAndNotify(0, 0);
		int[] pixels = drawn(table);
		table.selectAndNotify(top, left);
		table.getSelection().setRange(top, left, bottom, right, top, left);
		idle();
		return pixels;
	}

	private static int[] drawn(TableView table) {
		Bitmap bitmap = Bitmap.createBitmap(table.getWidth(), table.getHeight(), Bitmap.Config.ARGB_8888);
		table.draw(new Canvas(bitmap));
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return pixels;
	}

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void cutEmptiesTheCellOnScreenAndEnablesSave() throws Exception {
		ExcelViewer viewer = open();
		TableView table = viewer.getTableView();
		assertFalse(menu(viewer).findItem(R.id.save).isEnabled());
		table.selectAndNotify(1, 0);
		idle();
		int[] before = screen(table);
		tap(viewer, R.id.cut);
		assertEquals("", shown(table, 1, 0));
		assertFalse("the cut cell is drawn empty", Arrays.equals(before, screen(table)));
		assertTrue("the file is modified", menu(viewer).findItem(R.id.save).isEnabled());
	}

	/** Taps the toolbar's button; the table's drawing changes. */
	private static void toolbar(ExcelViewer viewer, int id) throws Exception {
		TableView table = viewer.getTableView();
		int[] before = screen(table);
		View button = viewer.findViewById(id);
		assertNotNull("the toolbar shows " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id), button);
		assertTrue(button.performClick());
		idle();
		assertFalse(RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id) + " shows on screen",
				Arrays.equals(before, screen(table)));
	}

	@Test
	public void theToolbarsFormatsShowOnScreen() throws Exception {
		ExcelViewer viewer = open();
		TableView table = viewer.getTableView();
		table.selectAndNotify(1, 0);
		idle();
		toolbar(viewer, R.id.toolbarAlignRight);
		// the toolbar shows the cell's alignment
		assertTrue(((ToggleButton) viewer.findViewById(R.id.toolbarAlignRight)).isChecked());
		toolbar(viewer, R.id.toolbarAlignCenter);
		toolbar(viewer, R.id.toolbarAlignLeft);
		toolbar(viewer, R.id.toolbarCellColor);
		table.selectAndNotify(2, 1);
		idle();
		toolbar(viewer, R.id.toolbarPercent);
		assertEquals("50%", shown(table, 2, 1));
		table.selectAndNotify(3, 1);
		idle();
		toolbar(viewer, R.id.toolbarCurrency);
		assertTrue(shown(table, 3, 1), shown(table, 3, 1).contains("5"));
		table.selectAndNotify(1, 0);
		table.getSelection().setRange(1, 0, 1, 1, 1, 0);
		idle();
		toolbar(viewer, R.id.toolbarMergeCells);
		assertNotNull("merged", table.getActiveCell().bic());
		// a text wider than its cell wraps
		ExcelTestSupport.type(viewer, 3, 0, "A text much wider than the column");
		toolbar(viewer, R.id.toolbarWrapText);
		assertTrue("the file is modified", menu(viewer).findItem(R.id.save).isEnabled());
	}

	@Test
	public void theMenusListsOpenUnderTheirOwnTitles() throws Exception {
		ExcelViewer viewer = open();
		int[][] lists = { { R.id.delete, R.string.delete_menu, R.string.delete_rows },
				{ R.id.zoom, R.string.zoom_menu, R.string.zoom_150 },
				{ R.id.format_cells, R.string.formatcells_menu, R.string.format_number_menu },
				{ R.id.format_row, R.string.formatrow_menu, R.string.format_row_hide_menu },
				{ R.id.format_column, R.string.formatcolumn_menu, R.string.excel_fit_column_menu } };
		for (int[] list : lists) {
			tap(viewer, list[0]);
			AlertDialog dialog = (AlertDialog) latestDialog();
			assertEquals(text(list[1]), String.valueOf(shadowOf(dialog).getTitle()));
			assertEquals(text(list[2]), String.valueOf(dialog.getListView().getAdapter().getItem(0)));
			dialog.dismiss();
		}
		// Zoom 150%: the cells are drawn larger
		TableView table = viewer.getTableView();
		int before = table.getZoom().scaleSize(1000);
		tap(viewer, R.id.zoom);
		shadowOf((AlertDialog) latestDialog()).clickOnItem(0);
		idle();
		assertTrue(table.getZoom().scaleSize(1000) > before);
	}

	@Test
	public void moreCellColoursFillsTheCellWithTheColourPicked() throws Exception {
		ExcelViewer viewer = open();
		TableView table = viewer.getTableView();
		table.selectAndNotify(1, 0);
		idle();
		int before = blue(screen(table));
		viewer.findViewById(R.id.toolbarCellColorArrow).performClick();
		idle();
		Dialog dialog = latestDialog();
		assertTrue("the colour picker: " + dialog, dialog instanceof CheckedColorPickerDialog);
		// a tap on the fifth swatch of the fourth row (full blue), then OK
		View palette = dialog.findViewById(R.id.simple_color_picker_ex);
		float x = palette.getWidth() * 4.5f / 6, y = palette.getHeight() * 2.5f / 6;
		long now = SystemClock.uptimeMillis();
		palette.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		palette.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		if (dialog.isShowing())
			((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		int after = blue(screen(table));
		assertTrue("the cell is drawn blue: " + before + " -> " + after, after > before + 100);
		assertTrue("the file is modified", menu(viewer).findItem(R.id.save).isEnabled());
	}

	/**
	 * A formula begun in a cell as a user types it (the cell tapped, the formula bar tapped,
	 * "=SUM(B2:B3" from the keyboard, no Enter yet): the sheet frames the cell being edited with the
	 * cell cursor, a dark border on its edges.
	 */
	@Test
	public void theCellBeingEditedIsFramedByTheCursor() throws Exception {
		ExcelViewer viewer = open();
		TableView table = viewer.getTableView();
		ExcelTestSupport.tapCell(viewer, 4, 2);
		EditText bar = ExcelTestSupport.formulaBar(viewer);
		ExcelTestSupport.tapAt(bar, bar.getWidth() / 2, bar.getHeight() / 2);
		bar.onCreateInputConnection(new EditorInfo()).commitText("=SUM(B2:B3", 1);
		idle();
		int[] pixels = drawn(table);
		int x = (table.getColumnScrollPosition(2) + table.getColumnScrollPosition(3)) / 2;
		int top = table.getRowScrollPosition(4);
		boolean framed = false;
		for (int y = top - 3; y <= top + 3; y++)
			framed |= pixels[y * table.getWidth() + x] == 0xFF101010;
		assertTrue("C5's top edge is drawn in the cursor's dark border", framed);
	}

	/** Pixels of pure blue. */
	private static int blue(int[] pixels) {
		int count = 0;
		for (int pixel : pixels)
			if (pixel == 0xff0000ff)
				count++;
		return count;
	}

	@Test
	public void anInsertedChartIsDrawnInTheSheet() throws Exception {
		ExcelViewer viewer = openCsv(tmp.getRoot(), "in.csv", "Name,Value\nA,2\nB,3\nC,5\n");
		TableView table = viewer.getTableView();
		table.selectAndNotify(12, 6);
		idle();
		int before = colours(drawn(table));
		table.selectAndNotify(0, 0);
		table.getSelection().setRange(0, 0, 3, 1, 0, 0);
		tap(viewer, R.id.insert_chart);
		((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		table.selectAndNotify(12, 6);
		idle();
		// the chart's background, axes, bars and labels over the cells
		int after = colours(drawn(table));
		assertTrue(before + " colours before, " + after + " after", after > before + 20);
	}

	/**
	 * LibreOffice's sheet with a picture (a red rectangle holding a blue circle) anchored 0.5 cm
	 * down, in row 2, and 1 cm into column A: as .xls (the anchor in cell fractions) and as .xlsx
	 * (in EMU, its columns as wide as the sheet's default width).
	 */
	@Test
	public void aSheetsPictureSitsWhereItsAnchorPutsIt() throws Exception {
		for (String name : new String[] { "pic_sheet.xls", "pic_sheet.xlsx" }) {
			java.io.File file = new java.io.File(tmp.getRoot(), name);
			try (java.io.InputStream in = ExcelScreenTest.class.getResourceAsStream("/excel/" + name)) {
				java.nio.file.Files.copy(in, file.toPath());
			}
			TableView table = ExcelTestSupport.open(file, name.endsWith("x")
					? "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" : "application/vnd.ms-excel")
					.getTableView();
			int[] red = null, blue = null;
			for (int i = 0; i < 20 && (blue == null); i++) {
				idle();
				int[] pixels = drawn(table);
				red = box(pixels, table.getWidth(), 0xff0000);
				blue = box(pixels, table.getWidth(), 0x0000ff);
			}
			assertNotNull(name + ": the picture is drawn", blue);
			String at = name + ": red " + Arrays.toString(red) + ", blue " + Arrays.toString(blue);
			assertTrue(at + ", row 2 from " + table.getRowScrollPosition(1), red[1] > table.getRowScrollPosition(1)
					&& red[1] < table.getRowScrollPosition(2));
			assertTrue(at + ", column B at " + table.getColumnScrollPosition(1), red[0] > table.getColumnScrollPosition(0)
					&& red[0] < table.getColumnScrollPosition(1));
			int width = blue[2] - blue[0], height = blue[3] - blue[1];
			assertTrue(at + ": the circle is round", Math.abs(width - height) < height / 8);
		}
	}

	/**
	 * LibreOffice's sheet of costs (Rent 500, Food 700, Fuel 300 in B2:B4) with a bar chart of them
	 * anchored at A6, as .xls (the values only as the series' links to the cells) and as .xlsx (the
	 * chart part that the drawing names): the three bars are drawn in columns A and B below row 6,
	 * Food's top highest, then Rent's, then Fuel's, as far apart as the values (200 each), in the file's
	 * blue; the plot area in its grey, and the .xls legend naming the series as the .xlsx's does (B1, Cost).
	 */
	@Test
	public void aLibreOfficeChartIsDrawnWithItsBars() throws Exception {
		int xlsxInk = -1;
		for (String name : new String[] { "bar_chart.xlsx", "bar_chart.xls" }) {
			java.io.File file = new java.io.File(tmp.getRoot(), name);
			try (java.io.InputStream in = ExcelScreenTest.class.getResourceAsStream("/excel/" + name)) {
				java.nio.file.Files.copy(in, file.toPath());
			}
			TableView table = ExcelTestSupport.open(file, name.endsWith("x")
					? "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" : "application/vnd.ms-excel")
					.getTableView();
			int[] pixels = drawn(table);
			int width = table.getWidth(), from = table.getRowScrollPosition(5);
			// the bars' blue (the file's 99ccff, not the palette's 4f81bd) from row 6 down: each run of
			// columns wider than the legend's key is a bar
			java.util.List<int[]> bars = new java.util.ArrayList<>();
			int start = -1, top = 0;
			for (int x = 0; x <= width; x++) {
				int first = -1;
				for (int y = from; x < width && y < table.getHeight() && first < 0; y++) {
					int p = pixels[y * width + x];
					if (Math.abs(((p >> 16) & 0xff) - 0x99) < 40 && Math.abs(((p >> 8) & 0xff) - 0xcc) < 40
							&& Math.abs((p & 0xff) - 0xff) < 40)
						first = y;
				}
				if (first >= 0 && start < 0) {
					start = x;
					top = first;
				} else if (first >= 0)
					top = Math.min(top, first);
				else if (start >= 0) {
					if (x - start > 10)
						bars.add(new int[] { start, x - 1, top });
					start = -1;
				}
			}
			String seen = name + ": bars (left, right, top) ";
			for (int[] bar : bars)
				seen += java.util.Arrays.toString(bar);
			assertEquals(seen, 3, bars.size());
			assertTrue(seen + ", column C at " + table.getColumnScrollPosition(2),
					bars.get(2)[1] < table.getColumnScrollPosition(2));
			int rent = bars.get(0)[2], food = bars.get(1)[2], fuel = bars.get(2)[2];
			assertTrue(seen, food < rent && rent < fuel && Math.abs((fuel - rent) - (rent - food)) <= 3);
			int grey = 0, gap = (bars.get(0)[1] + bars.get(1)[0]) / 2;
			for (int y = food; y < rent; y++)
				grey += (pixels[y * width + gap] & 0xffffff) == 0xd9d9d9 ? 1 : 0;
			// the plot area in the file's grey (d9d9d9), not the bars' black outline nor white
			assertTrue(seen + ": grey between Rent and Food " + grey, grey > (rent - food) / 2);
			int[] key = null; // the legend's key: the bars' blue right of the bars
			for (int i = from * width; i < pixels.length; i++) {
				int p = pixels[i], x = i % width;
				if (x > bars.get(2)[1] + 12 && Math.abs(((p >> 16) & 0xff) - 0x99) < 40
						&& Math.abs(((p >> 8) & 0xff) - 0xcc) < 40 && Math.abs((p & 0xff) - 0xff) < 40)
					key = key == null ? new int[] { x, i / width, x, i / width }
							: new int[] { Math.min(key[0], x), key[1], Math.max(key[2], x), i / width };
			}
			int frame = key[2], ink = 0; // the legend's right edge, and the pixels of the name before it
			while (pixels[(key[1] - 2) * width + frame] == -1)
				frame++;
			for (int y = key[1] - 4; y <= key[3] + 4; y++)
				for (int x = key[2] + 1; x < frame; x++)
					ink += pixels[y * width + x] == -1 ? 0 : 1;
			if (xlsxInk >= 0) // the .xls legend names the series by its link to B1 (Cost), as the .xlsx's does
				assertTrue(name + ": the legend's name in " + ink + " pixels, " + xlsxInk, Math.abs(ink - xlsxInk) <= 5);
			xlsxInk = ink;
		}
	}

	/**
	 * The same chart as .xls from LibreOffice with a title, Costs, on an orange frame (ffcc00): the
	 * title is drawn on its orange at the chart's top, in rows 6 and 7, a frame wider than high, with
	 * its text dark, as LibreOffice draws it.
	 */
	@Test
	public void anXlsChartsTitleIsDrawnOnItsFill() throws Exception {
		java.io.File file = new java.io.File(tmp.getRoot(), "title_chart.xls");
		try (java.io.InputStream in = ExcelScreenTest.class.getResourceAsStream("/excel/title_chart.xls")) {
			java.nio.file.Files.copy(in, file.toPath());
		}
		TableView table = ExcelTestSupport.open(file, "application/vnd.ms-excel").getTableView();
		int[] pixels = drawn(table);
		int[] title = box(pixels, table.getWidth(), 0xffcc00);
		assertNotNull("the title's orange is drawn", title);
		assertTrue("title " + Arrays.toString(title) + ", rows 6 to 7 from " + table.getRowScrollPosition(5) + " to "
				+ table.getRowScrollPosition(7), title[1] > table.getRowScrollPosition(5)
				&& title[3] < table.getRowScrollPosition(7) && title[2] - title[0] > title[3] - title[1]);
		// its text in the automatic colour (the file's white with the automatic flag), dark on the orange
		int dark = 0;
		for (int y = title[1]; y <= title[3]; y++)
			for (int x = title[0]; x <= title[2]; x++) {
				int p = pixels[y * table.getWidth() + x];
				dark += ((p >> 16) & 0xff) < 100 && ((p >> 8) & 0xff) < 100 && (p & 0xff) < 100 ? 1 : 0;
			}
		assertTrue(dark + " dark pixels of Costs on the orange", dark > 10);
	}

	/** Left, top, right and bottom of the pixels near the colour, null when there are none. */
	private static int[] box(int[] pixels, int width, int rgb) {
		int[] box = null;
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			boolean near = true;
			for (int shift = 0; shift < 24; shift += 8)
				near &= Math.abs(((p >> shift) & 0xff) - ((rgb >> shift) & 0xff)) < 60;
			if (!near)
				continue;
			int x = i % width, y = i / width;
			if (box == null)
				box = new int[] { x, y, x, y };
			box[0] = Math.min(box[0], x);
			box[1] = Math.min(box[1], y);
			box[2] = Math.max(box[2], x);
			box[3] = Math.max(box[3], y);
		}
		return box;
	}

	private static int colours(int[] pixels) {
		java.util.Set<Integer> seen = new java.util.HashSet<>();
		for (int pixel : pixels)
			seen.add(pixel);
		return seen.size();
	}
}
