package com.fenlerel.office.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;


import com.fenlerel.office.OptionsPanel;
import com.fenlerel.office.R;
import com.fenlerel.office.excel.tableView.TableView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUiAutomation;

/**
 * Starts the spreadsheet viewer the way the program does (the VIEW intent to the launcher the
 * manifest routes, the viewer it starts) and drives it as a user: the menu the viewer builds,
 * its toolbar buttons, the buttons of the dialog it shows.
 */
final class ExcelTestSupport {
	private ExcelTestSupport() {
	}

	static void idle() throws InterruptedException {
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Thread.sleep(20);
		}
	}

	/** The viewer that the launcher starts for the file, not yet loaded. */
	static ExcelViewer start(File file, String type) throws Exception {
		// the file was opened by a tap: the screen is in touch mode
		ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(true);
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), type);
		view.setClass(RuntimeEnvironment.getApplication(), ExcelEditorLauncher.class);
		ExcelEditorLauncher launcher = Robolectric.buildActivity(ExcelEditorLauncher.class, view).setup().get();
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertNotNull("the launcher starts the viewer", started);
		assertEquals(ExcelViewer.class.getName(), started.getComponent().getClassName());
		// shown, its window has the focus (keys reach it) as on a device
		ActivityController<ExcelViewer> controller = Robolectric.buildActivity(ExcelViewer.class, started).setup().visible()
				.windowFocusChanged(true);
		ExcelViewer viewer = controller.get();
		controllers.put(viewer, controller);
		launchers.put(viewer, launcher);
		startIntents.put(viewer, started);
		idle();
		return viewer;
	}

	private static final Map<ExcelViewer, ActivityController<ExcelViewer>> controllers = new HashMap<>();
	private static final Map<ExcelViewer, ExcelEditorLauncher> launchers = new HashMap<>();
	private static final Map<ExcelViewer, Intent> startIntents = new HashMap<>();

	/** The viewer closed by its menu's Close (nothing unsaved), then stopped as the system does. */
	static void close(ExcelViewer viewer) throws Exception {
		tap(viewer, R.id.close);
		assertTrue("the viewer closes", viewer.isFinishing());
		// the launcher that started it hears its result, as it does on a device
		shadowOf(launchers.remove(viewer)).receiveResult(startIntents.remove(viewer), shadowOf(viewer).getResultCode(),
				shadowOf(viewer).getResultIntent());
		// not destroyed: the last destroyed viewer ends the process, as the program does
		controllers.remove(viewer).pause().stop();
		idle();
	}

	static void awaitLoad(ExcelViewer viewer) throws Exception {
		for (int i = 0; i < 100 && !viewer.hasLoadedWorkbook(); i++)
			idle();
		assertTrue("the workbook loads", viewer.hasLoadedWorkbook());
		idle();
	}

	/** The viewer for the file, loaded; a CSV with the text import dialog's OK pressed. */
	static ExcelViewer open(File file, String type) throws Exception {
		ExcelViewer viewer = start(file, type);
		if (file.getName().endsWith(".csv")) {
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue("the text import dialog asks for the separators", dialog instanceof TextImportDialog);
			((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		awaitLoad(viewer);
		assertTrue("the sheet is shown", viewer.getTableView().isShown());
		return viewer;
	}

	/** A CSV of these lines in the folder, opened in the viewer. */
	static ExcelViewer openCsv(File dir, String name, String lines) throws Exception {
		File csv = new File(dir, name);
		Files.write(csv.toPath(), lines.getBytes(StandardCharsets.US_ASCII));
		return open(csv, "text/comma-separated-values");
	}

	static String shown(TableView table, int row, int col) {
		return table.getCellText(row, col, true, false, false);
	}

	/** The window's options menu (the one its action bar shows), prepared as the user opens it. */
	static Menu menu(ExcelViewer viewer) {
		Menu menu = OptionsPanel.open(viewer);
		assertNotNull("the viewer builds its menu", menu);
		return menu;
	}

	/** Taps the item of the viewer's menu: it must be shown and enabled. */
	static void tap(ExcelViewer viewer, int id) throws Exception {
		Menu menu = menu(viewer);
		MenuItem item = OptionsPanel.reach(menu, id);
		assertNotNull("the menu has the item " + RuntimeEnvironment.getApplication().getResources()
				.getResourceEntryName(id), item);
		assertTrue(item.getTitle() + " is shown", item.isVisible());
		assertTrue(item.getTitle() + " is enabled", item.isEnabled());
		assertTrue(item.getTitle() + " is handled", menu.performIdentifierAction(id, 0));
		idle();
	}

	/** A finger's tap at a point of the view, sent to the window as the touch screen sends it. */
	static void tapAt(View view, int x, int y) throws Exception {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		long down = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at[0] + x, at[1] + y, 0);
			ShadowUiAutomation.injectInputEvent(event);
			event.recycle();
		}
		idle();
	}

	/** A tap in the middle of the cell that the sheet shows. */
	static void tapCell(ExcelViewer viewer, int row, int col) throws Exception {
		TableView table = viewer.getTableView();
		int x = (table.getColumnScrollPosition(col) + table.getColumnScrollPosition(col + 1)) / 2;
		int y = (table.getRowScrollPosition(row) + table.getRowScrollPosition(row + 1)) / 2;
		tapAt(table, x, y);
		assertEquals("the tap selects the row", row, table.getSelection().top);
		assertEquals("the tap selects the column", col, table.getSelection().left);
	}

	/** The text field of the formula bar that the screen shows above the sheet. */
	static EditText formulaBar(ExcelViewer viewer) {
		ViewGroup bar = (ViewGroup) viewer.findViewById(R.id.formula_bar);
		for (int i = 0; i < bar.getChildCount(); i++)
			if (bar.getChildAt(i).isShown() && bar.getChildAt(i) instanceof EditText)
				return (EditText) bar.getChildAt(i);
		throw new AssertionError("the formula bar shows a text field");
	}

	/**
	 * Types as a user does: a tap on the cell, a tap on the formula bar, the text from the soft
	 * keyboard (through the input connection the bar hands the keyboard) and its Enter key.
	 */
	static void type(ExcelViewer viewer, int row, int col, String text) throws Exception {
		tapCell(viewer, row, col);
		EditText bar = formulaBar(viewer);
		tapAt(bar, bar.getWidth() / 2, bar.getHeight() / 2);
		assertTrue("the tapped formula bar takes the keyboard", bar.hasFocus());
		keyboard(viewer, bar, text);
	}

	/** The text from the soft keyboard into the focused field and its Enter, ending the cell edit. */
	static void keyboard(ExcelViewer viewer, EditText field, String text) throws Exception {
		InputConnection keyboard = field.onCreateInputConnection(new EditorInfo());
		keyboard.commitText(text, 1);
		idle();
		// the soft keyboard's Enter: a key event that keeps the touch mode
		int flags = KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE;
		long now = SystemClock.uptimeMillis();
		keyboard.sendKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0, 0, -1, 0, flags));
		keyboard.sendKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0, 0, -1, 0, flags));
		idle();
		Menu menu = menu(viewer);
		assertFalse("Enter ends the cell edit: its menu item goes", menu.findItem(R.id.commit_cell).isVisible());
		assertTrue("the menu is back: Save is shown", menu.findItem(R.id.save).isVisible());
		assertTrue("the file is modified: Save is on", menu.findItem(R.id.save).isEnabled());
	}

	static Dialog latestDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull("a dialog is shown", dialog);
		assertTrue("the dialog is showing", dialog.isShowing());
		return dialog;
	}
}
