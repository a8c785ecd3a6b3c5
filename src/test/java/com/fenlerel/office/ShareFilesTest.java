package com.fenlerel.office;

import static com.fenlerel.office.BrowserTestSupport.browse;
import static com.fenlerel.office.BrowserTestSupport.check;
import static com.fenlerel.office.BrowserTestSupport.folder;
import static com.fenlerel.office.BrowserTestSupport.tapToolbar;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * S12: checked files are sent through the system chooser from the selection toolbar's Send group.
 * (The group's Evernote item stays hidden: the browser shows it only where Evernote.isSearchSupported
 * says so, which it never does.)
 */
@RunWith(RobolectricTestRunner.class)
public class ShareFilesTest {

	@Test
	public void sendsCheckedFilesThroughTheChooser() throws Exception {
		File dir = folder("Share", "a.docx", "b.pdf");
		FileBrowser browser = browse(dir);
		check(browser, "a.docx");
		check(browser, "b.pdf");
		tapToolbar(browser, R.id.menu_send_group, "Send");
		Intent chooser = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, streams.size());

		// the send clears the selection
		assertEquals(0, browser.checkedCount);
	}
}
