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
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * X1/X3/X7/X8: a CSV opens in the viewer the way the file browser hands it over (the launcher, the
 * text import dialog, the loader); a typed number and =SUM show the computed value, a division by
 * zero shows #DIV/0!; undo and redo take the typed value back and forth; the sheet saved as CSV by
 * the viewer reads back with the computed values.
 */
@RunWith(RobolectricTestRunner.class)
public class ExcelViewerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void idle() throws InterruptedException {
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Thread.sleep(20);
		}
	}

	/** The viewer that the launcher starts for the file, loaded; a CSV with its import confirmed. */
	private ExcelViewer open(File file, String type) throws Exception {
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), type);
		view.setClass(RuntimeEnvironment.getApplication(), ExcelEditorLauncher.class);
		ExcelEditorLauncher launcher = Robolectric.buildActivity(ExcelEditorLauncher.class, view).setup().get();
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertNotNull("the launcher starts the viewer", started);
		assertEquals(ExcelViewer.class.getName(), started.getComponent().getClassName());
		ExcelViewer viewer = Robolectric.buildActivity(ExcelViewer.class, started).setup().get();
		idle();
		if (file.getName().endsWith(".csv")) {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue("the text import dialog asks for the separators", dialog instanceof TextImportDialog);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		for (int i = 0; i < 100 && !viewer.hasLoadedWorkbook(); i++)
			idle();
		assertTrue("the workbook loads", viewer.hasLoadedWorkbook());
		idle();
		assertTrue("the sheet is shown", viewer.getTableView().isShown());
		return viewer;
	}

	private static String shown(TableView table, int row, int col) {
		return table.getCellText(row, col, true, false, false);
	}

	/** Types the text into the cell the way the formula bar commits it. */
	private static void type(ExcelViewer viewer, int row, int col, String text) throws Exception {
		TableView table = viewer.getTableView();
		table.selectAndNotify(row, col);
		table.pasteText(viewer, text);
		idle();
	}

	@Test
	public void csvOpensAndTypedFormulasShowTheirValues() throws Exception {
		File csv = tmp.newFile("numbers.csv");
		Files.write(csv.toPath(), "Item,Qty\nApple,2\nPear,3\n".getBytes(StandardCharsets.US_ASCII));
		ExcelViewer viewer = open(csv, "text/comma-separated-values");
		TableView table = viewer.getTableView();

		assertEquals("Item", shown(table, 0, 0));
		assertEquals("Pear", shown(table, 2, 0));
		assertEquals("3", shown(table, 2, 1));

		type(viewer, 3, 1, "5");
		type(viewer, 4, 1, "=SUM(B2:B4)");
		assertEquals("10", shown(table, 4, 1));
		type(viewer, 5, 1, "=B2/0");
		assertEquals("#DIV/0!", shown(table, 5, 1));

		// the sum follows a changed input; undo and redo take the change back and forth
		type(viewer, 1, 1, "12");
		assertEquals("20", shown(table, 4, 1));
		viewer.undoEdit();
		idle();
		assertEquals("2", shown(table, 1, 1));
		assertEquals("10", shown(table, 4, 1));
		viewer.redoEdit();
		idle();
		assertEquals("12", shown(table, 1, 1));
		assertEquals("20", shown(table, 4, 1));

		// saved as CSV by the viewer: the cells with their computed values, separated as set
		File saved = new File(tmp.getRoot(), "saved.csv");
		viewer.importFile(saved, ".csv", "UTF-8");
		String text = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
		assertEquals("Item,Qty\nApple,12\nPear,3\n,5\n,20\n,#DIV/0!", text.trim());
	}

	@Test
	public void savedXlsAndXlsxOpenAgainWithTheSameValues() throws Exception {
		File csv = tmp.newFile("in.csv");
		Files.write(csv.toPath(), "Name,Value\nA,2\nB,3\n".getBytes(StandardCharsets.US_ASCII));
		ExcelViewer viewer = open(csv, "text/comma-separated-values");
		type(viewer, 3, 1, "=SUM(B2:B3)*2");
		assertEquals("10", shown(viewer.getTableView(), 3, 1));

		String[][] kinds = { { ".xls", "application/vnd.ms-excel" },
				{ ".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" } };
		for (String[] kind : kinds) {
			File saved = new File(tmp.getRoot(), "saved" + kind[0]);
			viewer.importFile(saved, kind[0], null);
			assertTrue(kind[0] + " written", saved.length() > 0);
			TableView table = open(saved, kind[1]).getTableView();
			assertEquals(kind[0], "Name", shown(table, 0, 0));
			assertEquals(kind[0], "B", shown(table, 2, 0));
			assertEquals(kind[0], "3", shown(table, 2, 1));
			assertEquals(kind[0], "10", shown(table, 3, 1));
			assertEquals(kind[0], "=SUM(B2:B3)*2", table.getCellText(3, 1, false, true, false));
		}
	}
}
