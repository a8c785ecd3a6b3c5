/*
 * Drives the file browser on a local folder made by BrowserTestSupport.folder, acting through its
 * toolbar, long-press menus and name dialogs, and checks both the listed names and the files on
 * disk. One test covers new folders, type filtering and the New menu, one covers renames and a
 * checked delete, and one covers renames of files without an extension. Each name dialog is
 * reached as the latest shown dialog, filled through enterName, and the browser is settled after
 * each confirmation before anything is asserted.
 */
package com.fenlerel.office;

import static com.fenlerel.office.BrowserTestSupport.browse;
import static com.fenlerel.office.BrowserTestSupport.folder;
import static com.fenlerel.office.BrowserTestSupport.tapToolbar;
import static com.fenlerel.office.BrowserTestSupport.check;
import static com.fenlerel.office.BrowserTestSupport.names;
import static com.fenlerel.office.BrowserTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;


import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * S3: the browser lists a local folder, filters it by type, makes a new folder (refusing a name
 * that is taken) and a new document from the toolbar, renames and deletes with confirmation.
 */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserBrowseTest {

	/**
	 * Fills the latest dialog's text field and returns the dialog, so the caller can check its OK
	 * button and the field's error; calling it again on the same dialog refills the same field.
	 */
	private static AlertDialog enterName(String name) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.text_input_field)).setText(name);
		return dialog;
	}

	@Test
	public void listsFolderAndMakesNewFolderButNotUnderATakenName() throws Exception {
		File dir = folder("Docs", "a.docx", "b.xlsx", "notes.txt", "Sub/");
		FileBrowser browser = browse(dir);
		assertTrue(names(browser).containsAll(Arrays.asList("a.docx", "b.xlsx", "notes.txt", "Sub")));

		tapToolbar(browser, R.id.menu_new_folder);
		// Sub is already a folder here, so OK stays disabled and the field shows the name_exists
		// error.
		AlertDialog dialog = enterName("Sub");
		assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		assertEquals(browser.getString(R.string.name_exists),
				String.valueOf(((EditText) dialog.findViewById(R.id.text_input_field)).getError()));
		enterName("Letters");
		assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
		settle(browser);
		assertTrue(new File(dir, "Letters").isDirectory());
		assertTrue(names(browser).contains("Letters"));

		// The Word filter keeps a.docx and the folder Sub but hides b.xlsx.
		tapToolbar(browser, R.id.filter, "Word documents");
		assertTrue(names(browser).contains("a.docx"));
		assertFalse(names(browser).contains("b.xlsx"));
		assertTrue(names(browser).contains("Sub"));

		// New > spreadsheet starts the spreadsheet's launcher with a new document
		tapToolbar(browser, R.id.menu_new, browser.getString(R.string.new_spreadsheet));
		Intent started = shadowOf(browser).getNextStartedActivity();
		assertEquals("com.fenlerel.office.Intent.NEW_DOCUMENT", started.getAction());
		assertEquals(com.fenlerel.ActivityClasses.getNewDocumentActivity(1).getName(), started.getComponent().getClassName());
	}

	@Test
	public void renamesThroughContextMenuAndDeletesCheckedItems() throws Exception {
		File dir = folder("Work", "report.docx", "old.txt", "plan.xlsx", "old.docx");
		FileBrowser browser = browse(dir);

		// A name that, with the extension the rename adds, names another file is refused
		BrowserTestSupport.longPress(browser, "report.docx", browser.getString(R.string.rename));
		// The rename adds report's extension, so old becomes old.docx, which exists; old.txt does
		// not count.
		AlertDialog taken = enterName("old");
		assertFalse(taken.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		assertEquals(browser.getString(R.string.name_exists),
				String.valueOf(((EditText) taken.findViewById(R.id.text_input_field)).getError()));
		taken.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settle(browser);
		// Cancelling leaves old.docx with the content the folder helper wrote.
		assertEquals(Arrays.asList("content of old.docx"), Files.readAllLines(new File(dir, "old.docx").toPath()));

		BrowserTestSupport.longPress(browser, "report.docx", browser.getString(R.string.rename));
		// The extension is kept when the new name leaves it out
		enterName("summary").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(browser);
		assertTrue(new File(dir, "summary.docx").exists());
		assertFalse(new File(dir, "report.docx").exists());

		check(browser, "old.txt");
		check(browser, "plan.xlsx");
		check(browser, "old.docx");
		tapToolbar(browser, R.id.menu_delete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(browser);
		assertFalse(new File(dir, "old.txt").exists());
		assertFalse(new File(dir, "plan.xlsx").exists());
		// Of the four files, the three checked ones are deleted and the renamed file alone is
		// listed.
		assertEquals(Arrays.asList("summary.docx"), names(browser));
	}

	@Test
	public void renamesAFileWithoutExtensionToAFreeNameOnly() throws Exception {
		File dir = folder("Plain", "notes", "todo");
		FileBrowser browser = browse(dir);

		BrowserTestSupport.longPress(browser, "notes", browser.getString(R.string.rename));
		AlertDialog taken = enterName("todo");
		assertFalse("OK for a taken name", taken.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		enterName("memo").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(browser);
		assertTrue("renamed to memo", new File(dir, "memo").exists());
		assertFalse(new File(dir, "notes").exists());
	}
}
