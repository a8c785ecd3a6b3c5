/*
 * Drives the file browser in two roles through its start intent. As a picker, started with
 * GET_CONTENT and a MIME type, it lists only the matching files plus folders and finishes with the
 * tapped file's URI. As a save-as page, started with name, extension and folder extras, it asks
 * before it reuses a taken name.
 */
package com.fenlerel.office;

import static com.fenlerel.office.BrowserTestSupport.click;
import static com.fenlerel.office.BrowserTestSupport.folder;
import static com.fenlerel.office.BrowserTestSupport.names;
import static com.fenlerel.office.BrowserTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * S11: another app picks a file of its type (GET_CONTENT); an editor asks where to save, and a
 * name that is taken is only used after the user agrees to overwrite.
 */
@RunWith(RobolectricTestRunner.class)
public class PickerAndSaveAsTest {

	@Test
	public void getContentListsMatchingTypeAndReturnsThePickedFile() throws Exception {
		File dir = folder("Pick", "notes.txt", "sheet.xlsx", "Sub/");
		// The data URI picks the folder to show, and text/plain filters its files, so sheet.xlsx
		// is left out while the folder Sub stays.
		Intent get = new Intent(Intent.ACTION_GET_CONTENT).setDataAndType(Uri.fromFile(dir), "text/plain");
		FileBrowser picker = start(get);
		assertTrue(names(picker).containsAll(Arrays.asList("notes.txt", "Sub")));
		assertFalse(names(picker).contains("sheet.xlsx"));

		click(picker, "notes.txt");
		// In picker mode a tap on a file sets RESULT_OK with that file's URI and finishes, with no
		// confirm step.
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(Uri.fromFile(new File(dir, "notes.txt")), shadowOf(picker).getResultIntent().getData());
		assertTrue(picker.isFinishing());
	}

	@Test
	public void saveAsAsksBeforeOverwritingAndReturnsTheNewPlace() throws Exception {
		File dir = folder("Save", "letter.docx");
		// The name and extension extras are joined in the name field as letter.docx, and the path
		// extra gives the folder as a URI string.
		Intent save = new Intent().putExtra("com.fenlerel.office.fb.controler_type", 1)
				.putExtra("name", "letter").putExtra("extension", "docx")
				.putExtra("path", Uri.fromFile(dir).toString());
		FileBrowser page = start(save);
		EditText name = (EditText) page.findViewById(R.id.file_name_edit);
		assertEquals("letter.docx", name.getText().toString());

		page.findViewById(R.id.confirm_button).performClick();
		// letter.docx already exists in the folder, so confirm raises an overwrite question
		// instead of returning.
		AlertDialog overwrite = (AlertDialog) ShadowDialog.getLatestDialog();
		overwrite.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(page.isFinishing());

		// The extension is added to a name typed without one, so memo becomes memo.docx, which is
		// free, and no dialog comes up.
		name.setText("memo");
		page.findViewById(R.id.confirm_button).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
		assertEquals(new File(dir, "memo.docx").getPath(), shadowOf(page).getResultIntent().getData().getPath());
	}
}
