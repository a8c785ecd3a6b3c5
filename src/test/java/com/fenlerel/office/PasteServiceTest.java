package com.fenlerel.office;

import static com.fenlerel.office.BrowserTestSupport.browse;
import static com.fenlerel.office.BrowserTestSupport.folder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.fenlerel.office.filesList.FileCallbacks;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The background paste service (PasteService, PasteTask): what the file browser's Cut put on the
 * clipboard is moved into another folder; a name that is there already is asked about, and Skip
 * keeps both files where they were. No screen of the program binds the service (its Paste runs
 * FileCopyTask), so an activity of the test takes the paste's results.
 */
@RunWith(RobolectricTestRunner.class)
public class PasteServiceTest {

	public static class Host extends Activity implements PasteTask.PasteCallback {
		ArrayList<FileCallbacks> pasted;
		boolean done;

		@Override
		public void onPasteCompleted(ArrayList<FileCallbacks> pastedNewFiles, Map<String, FileCallbacks> pastedByName,
				Set<String> pastedRemovals) {
			pasted = pastedNewFiles;
			done = true;
		}

		@Override
		public void onPasteAborted(ArrayList<FileCallbacks> pastedNewFiles, Map<String, FileCallbacks> pastedByName,
				Set<String> pastedRemovals) {
			done = true;
		}

		@Override
		public void onPastedItems(Set<String> items) {
			done = true;
		}
	}

	@Test
	public void cutIsMovedAndAClashIsSkipped() throws Exception {
		File from = folder("PasteFrom", "a.txt", "b.txt");
		File to = folder("PasteTo", "b.txt");
		Files.write(new File(to, "b.txt").toPath(), "kept".getBytes("UTF-8"));
		FileBrowser source = browse(from);
		BrowserTestSupport.check(source, "a.txt");
		BrowserTestSupport.check(source, "b.txt");
		BrowserTestSupport.tapToolbar(source, R.id.menu_cut);

		PasteService service = Robolectric.buildService(PasteService.class).create().get();
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		service.startPasting(new FileClipboard(host), new LocationsContext(true), Uri.fromFile(to).toString(), host);

		AlertDialog ask = null;
		for (int i = 0; i < 250 && ask == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
				TextView message = dialog.findViewById(R.id.ask_message);
				if (dialog.isShowing() && message != null)
					ask = (AlertDialog) dialog;
			}
		}
		assertNotNull("the clash is asked about", ask);
		String message = ((TextView) ask.findViewById(R.id.ask_message)).getText().toString();
		assertTrue(message, message.contains("b.txt") && message.contains("PasteTo"));
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		for (int i = 0; i < 250 && !host.done; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertTrue(host.done);
		assertEquals(1, host.pasted.size());
		assertEquals("a.txt", host.pasted.get(0).getFileName());
		assertTrue(new File(to, "a.txt").exists());
		assertFalse(new File(from, "a.txt").exists());
		assertEquals("kept", new String(Files.readAllBytes(new File(to, "b.txt").toPath()), "UTF-8"));
		assertTrue(new File(from, "b.txt").exists());
		assertTrue(new FileClipboard(host).isEmpty());
	}
}
