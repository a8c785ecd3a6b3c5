package com.fenlerel.office;

import static com.fenlerel.office.BrowserTestSupport.browse;
import static com.fenlerel.office.BrowserTestSupport.check;
import static com.fenlerel.office.BrowserTestSupport.folder;
import static com.fenlerel.office.BrowserTestSupport.names;
import static com.fenlerel.office.BrowserTestSupport.tapToolbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * S4: items copied or cut in one folder are pasted into another in the background; a name that is
 * already there is only replaced when the user says so.
 */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserPasteTest {

	/** Waits until the paste has reported back (the browser holds its reloads until then). */
	private static void awaitPaste(FileBrowser browser) throws InterruptedException {
		for (int i = 0; i < 250 && browser.ignoreReload; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		BrowserTestSupport.settle(browser);
	}

	@Test
	public void copyAndCutArePastedIntoAnotherFolder() throws Exception {
		File from = folder("From", "a.docx", "b.txt");
		File to = folder("To", "b.txt");
		Files.write(new File(to, "b.txt").toPath(), "kept".getBytes("UTF-8"));

		FileBrowser source = browse(from);
		check(source, "a.docx");
		tapToolbar(source, R.id.menu_copy);
		FileBrowser target = browse(to);
		tapToolbar(target, R.id.menu_edit, "Paste");
		awaitPaste(target);
		assertTrue(new File(to, "a.docx").exists());
		assertTrue(new File(from, "a.docx").exists());
		assertTrue(names(target).contains("a.docx"));

		source = browse(from);
		check(source, "b.txt");
		tapToolbar(source, R.id.menu_cut);
		target = browse(to);
		tapToolbar(target, R.id.menu_edit, "Paste");
		// b.txt is there already: the paste asks, and Skip keeps the file in the target
		AlertDialog replace = null;
		for (int i = 0; i < 250 && replace == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
				TextView message = dialog.findViewById(R.id.message);
				if (dialog.isShowing() && message != null && message.getText().toString().contains("b.txt"))
					replace = (AlertDialog) dialog;
			}
		}
		replace.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		awaitPaste(target);
		assertEquals("kept", new String(Files.readAllBytes(new File(to, "b.txt").toPath()), "UTF-8"));
		assertTrue(new FileClipboard(target).isEmpty());
	}
}
