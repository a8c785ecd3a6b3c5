package com.fenlerel.office.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.fenlerel.office.excel.tableView.TableView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.g;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * X2/X4-X6/X8 through the viewer: switching sheets, a number format on a cell, inserting and
 * deleting a row, sorting a range, and undo/redo of the format, each on a CSV the test makes.
 */
@RunWith(RobolectricTestRunner.class)
public class ExcelEditingTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void idle() throws InterruptedException {
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Thread.sleep(20);
		}
	}

	/** The viewer that the launcher starts for a CSV of these lines, loaded, its import confirmed. */
	private ExcelViewer open(String lines) throws Exception {
		File csv = tmp.newFile("in.csv");
		Files.write(csv.toPath(), lines.getBytes(StandardCharsets.US_ASCII));
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(csv), "text/comma-separated-values");
		view.setClass(RuntimeEnvironment.getApplication(), ExcelEditorLauncher.class);
		ExcelEditorLauncher launcher = Robolectric.buildActivity(ExcelEditorLauncher.class, view).setup().get();
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertNotNull("the launcher starts the viewer", started);
		ExcelViewer viewer = Robolectric.buildActivity(ExcelViewer.class, started).setup().get();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		for (int i = 0; i < 100 && !viewer.hasLoadedWorkbook(); i++)
			idle();
		assertTrue("the workbook loads", viewer.hasLoadedWorkbook());
		idle();
		return viewer;
	}

	private static String shown(TableView table, int row, int col) {
		return table.getCellText(row, col, true, false, false);
	}

	private static String column(TableView table, int col, int rows) {
		StringBuilder text = new StringBuilder();
		for (int row = 0; row < rows; row++)
			text.append(row == 0 ? "" : ",").append(shown(table, row, col));
		return text.toString();
	}

	@Test
	public void anInsertedSheetIsShownAndTheFirstComesBack() throws Exception {
		ExcelViewer viewer = open("Item,Qty\nApple,2\n");
		TableView table = viewer.getTableView();
		// the sheet tab's "+" (the viewer names its handler onSelectionCleared)
		viewer.onSelectionCleared();
		idle();
		assertEquals(2, table.getCurrentSheet().blW().bmh());
		viewer.selectSheet(1);
		idle();
		assertEquals("", shown(table, 0, 0));
		table.selectAndNotify(0, 0);
		table.pasteText(viewer, "other");
		idle();
		viewer.selectSheet(0);
		idle();
		assertEquals("Item", shown(table, 0, 0));
		viewer.selectSheet(1);
		idle();
		assertEquals("other", shown(table, 0, 0));
	}

	@Test
	public void aNumberFormatIsShownAndUndoneAndRedone() throws Exception {
		ExcelViewer viewer = open("Item,Share\nApple,0.25\n");
		TableView table = viewer.getTableView();
		table.selectAndNotify(1, 1);
		idle();
		// what the number format dialog hands the viewer for "0.00%"
		an book = table.getCurrentSheet().blW();
		g style = book.bmn();
		style.d(table.getSelectedStyle());
		style.dl(book.bmp().aSU().mT("0.00%"));
		style.hn(true);
		viewer.onSheetSelected(style);
		idle();
		assertEquals("25.00%", shown(table, 1, 1));
		viewer.undoEdit();
		idle();
		assertEquals("0.25", shown(table, 1, 1));
		viewer.redoEdit();
		idle();
		assertEquals("25.00%", shown(table, 1, 1));
	}

	@Test
	public void aRowIsInsertedAndDeleted() throws Exception {
		ExcelViewer viewer = open("Item,Qty\nApple,2\nPear,3\n");
		TableView table = viewer.getTableView();
		table.selectAndNotify(1, 0);
		table.insertRow();
		idle();
		assertEquals("Item,,Apple,Pear", column(table, 0, 4));
		table.selectAndNotify(2, 0);
		// deletes the rows of the selection (the viewer's "delete row")
		table.copySelection();
		idle();
		assertEquals("Item,,Pear,", column(table, 0, 4));
	}

	@Test
	public void aRangeIsSortedByItsFirstColumn() throws Exception {
		ExcelViewer viewer = open("Item,Qty\nPear,3\nApple,2\nFig,5\n");
		TableView table = viewer.getTableView();
		viewer.sortWithWarning(0, new org.apache.poi.hssf.b.b(1, 3, 0, 1), true);
		for (int i = 0; i < 50 && !"Apple".equals(shown(table, 1, 0)); i++)
			idle();
		assertEquals("Item,Apple,Fig,Pear", column(table, 0, 4));
		assertEquals("Qty,2,5,3", column(table, 1, 4));
	}
}
