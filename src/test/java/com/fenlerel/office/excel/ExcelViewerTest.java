package com.fenlerel.office.excel;

import static com.fenlerel.office.excel.ExcelTestSupport.close;
import static com.fenlerel.office.excel.ExcelTestSupport.idle;
import static com.fenlerel.office.excel.ExcelTestSupport.open;
import static com.fenlerel.office.excel.ExcelTestSupport.openCsv;
import static com.fenlerel.office.excel.ExcelTestSupport.shown;
import static com.fenlerel.office.excel.ExcelTestSupport.tap;
import static com.fenlerel.office.excel.ExcelTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import com.fenlerel.office.FileBrowser;
import com.fenlerel.office.R;
import com.fenlerel.office.excel.tableView.TableView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUiAutomation;

/**
 * A CSV opens in the viewer the way the file browser hands it over, a field with letters after its
 * digits as text; numbers and formulas typed in
 * the formula bar, or in the inline editor that a double tap on the cell opens, show their values;
 * Undo and Redo of the menu take an edit back and forth; Save writes the edited .csv and .xlsx back
 * to their files; Save as writes the workbook as .xls and .xlsx to the file the browser hands back,
 * each opening again with the edits.
 */
@RunWith(RobolectricTestRunner.class)
public class ExcelViewerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Waits until the written file holds the text (the viewer writes on a thread of its own). */
	private static String await(File file, String part) throws Exception {
		String text = "";
		for (int i = 0; i < 50 && !text.contains(part); i++) {
			idle();
			text = file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
		}
		return text;
	}

	@Test
	public void typedFormulasShowTheirValuesAndSaveWritesTheCsvBack() throws Exception {
		ExcelViewer viewer = openCsv(tmp.getRoot(), "numbers.csv", "Item,Qty\nApple,2\nPear,3\n");
		TableView table = viewer.getTableView();
		assertEquals("Item", shown(table, 0, 0));
		assertEquals("3", shown(table, 2, 1));

		type(viewer, 3, 1, "5");
		type(viewer, 4, 1, "=SUM(B2:B4)");
		assertEquals("10", shown(table, 4, 1));
		type(viewer, 5, 1, "=B2/0");
		assertEquals("#DIV/0!", shown(table, 5, 1));

		// the sum follows a changed input; Undo and Redo take the change back and forth
		type(viewer, 1, 1, "12");
		assertEquals("20", shown(table, 4, 1));
		tap(viewer, R.id.undo);
		assertEquals("2", shown(table, 1, 1));
		assertEquals("10", shown(table, 4, 1));
		tap(viewer, R.id.redo);
		assertEquals("12", shown(table, 1, 1));
		assertEquals("20", shown(table, 4, 1));

		// Save writes the cells with their computed values over the opened file
		tap(viewer, R.id.save);
		String text = await(new File(tmp.getRoot(), "numbers.csv"), "#DIV/0!");
		assertEquals("Item,Qty\nApple,12\nPear,3\n,5\n,20\n,#DIV/0!", text.trim());
		idle();
		assertFalse("saved: Save is off until the next edit", ExcelTestSupport.menu(viewer).findItem(R.id.save).isEnabled());
	}

	@Test
	public void aFieldWithLettersAfterItsDigitsOpensAsText() throws Exception {
		ExcelViewer viewer = openCsv(tmp.getRoot(), "sizes.csv", "Item,Size\nBolt,12d\nNut,7\n");
		TableView table = viewer.getTableView();
		assertEquals("12d", shown(table, 1, 1));
		assertEquals("7", shown(table, 2, 1));
	}

	@Test
	public void aDoubleTapOnACellOpensItsEditorOverTheCellForTheKeyboard() throws Exception {
		ExcelViewer viewer = openCsv(tmp.getRoot(), "tap.csv", "Item,Qty\nApple,2\n");
		TableView table = viewer.getTableView();
		int[] at = new int[2];
		table.getLocationOnScreen(at);
		int x = at[0] + (table.getColumnScrollPosition(1) + table.getColumnScrollPosition(2)) / 2;
		int y = at[1] + (table.getRowScrollPosition(2) + table.getRowScrollPosition(3)) / 2;
		// two taps 150 ms apart, as the finger sends them to the window
		long now = SystemClock.uptimeMillis();
		for (long down : new long[] { now, now + 150 })
			for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
				long time = action == MotionEvent.ACTION_DOWN ? down : down + 50;
				MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
				ShadowUiAutomation.injectInputEvent(event);
				event.recycle();
			}
		EditText editor = (EditText) viewer.findViewById(R.id.inline_cell_text);
		for (int i = 0; i < 20 && !editor.hasFocus(); i++)
			idle();
		assertTrue("the double tap shows the cell's inline editor", editor.isShown());
		assertTrue("the inline editor takes the focus (the keyboard types into it)", editor.hasFocus());
		ExcelTestSupport.keyboard(viewer, editor, "Pear");
		assertEquals("Pear", shown(table, 2, 1));
	}

	/** Save as: the type chosen in the viewer's list, the file chosen in the browser it starts. */
	private static void saveAs(ExcelViewer viewer, int type, File target) throws Exception {
		tap(viewer, R.id.save_as);
		AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue("the viewer asks for the type", types.isShowing());
		shadowOf(types).clickOnItem(type);
		idle();
		Intent browser = shadowOf(viewer).getNextStartedActivity();
		assertNotNull("the file browser is started for the file", browser);
		assertEquals(FileBrowser.class.getName(), browser.getComponent().getClassName());
		shadowOf(viewer).receiveResult(browser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
		for (int i = 0; i < 50 && target.length() == 0; i++)
			idle();
		idle();
	}

	@Test
	public void saveAsWritesXlsAndXlsxThatOpenAgainAndSaveWritesTheXlsxBack() throws Exception {
		ExcelViewer viewer = openCsv(tmp.getRoot(), "in.csv", "Name,Value\nA,2\nB,3\n");
		type(viewer, 3, 1, "=SUM(B2:B3)*2");
		assertEquals("10", shown(viewer.getTableView(), 3, 1));

		// the types as the list shows them: .xlsx, .xls, .csv
		File xls = new File(tmp.getRoot(), "saved.xls");
		saveAs(viewer, 1, xls);
		assertTrue(".xls written", xls.length() > 0);
		File xlsx = new File(tmp.getRoot(), "saved.xlsx");
		saveAs(viewer, 0, xlsx);
		assertTrue(".xlsx written", xlsx.length() > 0);
		// a whole package, as other programs read it: the formula with its cached result
		try (ZipFile zip = new ZipFile(xlsx)) {
			for (String name : new String[] { "[Content_Types].xml", "_rels/.rels", "xl/workbook.xml",
					"xl/_rels/workbook.xml.rels", "xl/styles.xml", "xl/theme/theme1.xml" })
				assertNotNull(name, zip.getEntry(name));
			String data = new String(zip.getInputStream(zip.getEntry("xl/worksheets/sheet1.xml")).readAllBytes(),
					StandardCharsets.UTF_8);
			assertTrue(data, data.contains("<f >SUM(B2:B3)*2</f><v>10.0</v>"));
		}

		close(viewer);
		ExcelViewer reopened = open(xls, "application/vnd.ms-excel");
		TableView table = reopened.getTableView();
		assertEquals("B", shown(table, 2, 0));
		assertEquals("10", shown(table, 3, 1));
		assertEquals("=SUM(B2:B3)*2", table.getCellText(3, 1, false, true, false));

		close(reopened);
		ExcelViewer again = open(xlsx, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		table = again.getTableView();
		assertEquals("Name", shown(table, 0, 0));
		assertEquals("10", shown(table, 3, 1));
		// edited and saved in place: the .xlsx opens with the edit
		type(again, 1, 1, "7");
		assertEquals("20", shown(table, 3, 1));
		long before = xlsx.lastModified();
		tap(again, R.id.save);
		for (int i = 0; i < 50 && xlsx.lastModified() == before; i++)
			idle();
		idle();
		close(again);
		table = open(xlsx, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet").getTableView();
		assertEquals("7", shown(table, 1, 1));
		assertEquals("20", shown(table, 3, 1));
	}
}

