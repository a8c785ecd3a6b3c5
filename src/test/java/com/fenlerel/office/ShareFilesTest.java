package com.fenlerel.office;

import static com.fenlerel.office.BrowserTestSupport.browse;
import static com.fenlerel.office.BrowserTestSupport.folder;
import static com.fenlerel.office.BrowserTestSupport.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.fenlerel.evernote.Evernote;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * S12: checked files are sent through the system chooser, and to Evernote when it is installed;
 * without Evernote the browser offers to install it.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareFilesTest {

	private static void check(FileBrowser browser, String... files) {
		for (String name : files)
			browser.itemArray[names(browser).indexOf(name)].setChecked(true);
	}

	@Test
	public void sendsCheckedFilesAndToEvernoteOnlyWhenInstalled() throws Exception {
		File dir = folder("Share", "a.docx", "b.pdf");
		FileBrowser browser = browse(dir);
		check(browser, "a.docx", "b.pdf");
		browser.handleMenuAction(R.id.menu_send, "test");
		Intent chooser = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, streams.size());

		check(browser, "a.docx");
		browser.handleMenuAction(R.id.menu_send_evernote, "test");
		assertNull(shadowOf(browser).getNextStartedActivity());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("com.evernote", shadowOf(browser).getNextStartedActivity().getData().getQueryParameter("id"));

		PackageInfo evernote = new PackageInfo();
		evernote.packageName = "com.evernote";
		evernote.applicationInfo = new android.content.pm.ApplicationInfo();
		evernote.applicationInfo.packageName = "com.evernote";
		shadowOf(browser.getPackageManager()).installPackage(evernote);
		Evernote.reset();
		browser.handleMenuAction(R.id.menu_send_evernote, "test");
		Intent note = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, note.getAction());
		assertEquals("com.evernote", note.getPackage());
		assertEquals(new File(dir, "a.docx").getPath(), ((Uri) note.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
	}
}
