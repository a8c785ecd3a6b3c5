package com.fenlerel.office.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import com.fenlerel.office.excel.tableView.TableView;

import java.io.File;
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
 * A hardware keyboard in the spreadsheet: Ctrl+Z undoes the cell just typed (the Android 4.1
 * layer reports the Ctrl key that the viewer's shortcuts wait for).
 */
@RunWith(RobolectricTestRunner.class)
public class ExcelKeyboardTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void idle() throws InterruptedException {
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Thread.sleep(20);
		}
	}

	@Test
	public void ctrlZUndoesATypedCell() throws Exception {
		File csv = tmp.newFile("in.csv");
		Files.write(csv.toPath(), "Item,Qty\nApple,2\n".getBytes(StandardCharsets.US_ASCII));
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(csv), "text/comma-separated-values");
		view.setClass(RuntimeEnvironment.getApplication(), ExcelEditorLauncher.class);
		ExcelEditorLauncher launcher = Robolectric.buildActivity(ExcelEditorLauncher.class, view).setup().get();
		ExcelViewer viewer = Robolectric.buildActivity(ExcelViewer.class, shadowOf(launcher).getNextStartedActivity())
				.setup().get();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		for (int i = 0; i < 100 && !viewer.hasLoadedWorkbook(); i++)
			idle();
		assertTrue("the workbook loads", viewer.hasLoadedWorkbook());
		idle();

		TableView table = viewer.getTableView();
		table.selectAndNotify(1, 1);
		table.pasteText(viewer, "7");
		idle();
		assertEquals("7", table.getCellText(1, 1, true, false, false));

		KeyEvent ctrlZ = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z, 0,
				KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON);
		viewer.dispatchKeyEvent(ctrlZ);
		viewer.dispatchKeyEvent(KeyEvent.changeAction(ctrlZ, KeyEvent.ACTION_UP));
		idle();
		assertEquals("the typed value is undone", "2", table.getCellText(1, 1, true, false, false));
	}
}
