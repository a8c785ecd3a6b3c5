/*
 * Drives the mail message viewer under Robolectric on .eml files written to the app's cache
 * directory. Each test writes a message, registers the attachment provider, starts MessageViewer
 * with a VIEW intent for the file's URI, and then polls the main looper through waitFor until the
 * viewer's background work shows up in the WebView, in the enabled reply button or in a started
 * activity. The checks then read the rendered HTML, the attachment bytes the provider serves, the
 * options menu, the three mail buttons and a folded header.
 */
package com.fenlerel.office.mail.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;

import android.view.Menu;
import android.view.MenuItem;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.mail.data.MailAttachment;
import com.fenlerel.office.mail.provider.AttachmentProvider;
import com.fenlerel.office.OptionsPanel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;

/**
 * S20: the viewer opens an .eml message made here, shows its headers and text, and hands out its
 * attachment through the attachment provider.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageViewerTest {

	/**
	 * A multipart/mixed message whose first part is a multipart/alternative with plain-text and
	 * HTML bodies and whose second part is a base64 CSV attachment, so the parser must walk two
	 * levels of nesting. The Subject is a MIME encoded word and the plain body is
	 * quoted-printable, so the header and body decoders are exercised too.
	 */
	private static final String MESSAGE =
		"From: Ann Lee <ann@example.com>\r\n" +
		"To: bob@example.com\r\n" +
		"Subject: =?UTF-8?B?UXVhcnRlcmx5IHJlcG9ydA==?=\r\n" +
		"MIME-Version: 1.0\r\n" +
		"Content-Type: multipart/mixed; boundary=\"outer\"\r\n" +
		"\r\n" +
		"--outer\r\n" +
		"Content-Type: multipart/alternative; boundary=\"inner\"\r\n" +
		"\r\n" +
		"--inner\r\n" +
		"Content-Type: text/plain; charset=utf-8\r\n" +
		"Content-Transfer-Encoding: quoted-printable\r\n" +
		"\r\n" +
		"Numbers are up =E2=80=93 see the attached sheet.\r\n" +
		"--inner\r\n" +
		"Content-Type: text/html; charset=utf-8\r\n" +
		"\r\n" +
		"<html><body><p>Numbers are <b>up</b>.</p></body></html>\r\n" +
		"--inner--\r\n" +
		"--outer\r\n" +
		"Content-Type: text/csv; name=\"q3.csv\"\r\n" +
		"Content-Disposition: attachment; filename=\"q3.csv\"\r\n" +
		"Content-Transfer-Encoding: base64\r\n" +
		"\r\n" +
		"bW9udGgsc2FsZXMKanVseSwxMAo=\r\n" +
		"--outer--\r\n";

	/**
	 * Gives the condition at most 20 seconds of wall-clock time. Each round first runs the main
	 * looper's queued tasks, so that callbacks posted by background work get delivered, and then
	 * sleeps 20 ms so worker threads can progress. An exception thrown by the condition ends the
	 * wait at once.
	 */
	private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		// The failure names what was awaited, so a timeout in one of several waits can be told
		// apart.
		throw new AssertionError("timed out waiting for " + what);
	}

	@Test
	public void showsTheMessageAndServesItsAttachment() throws Exception {
		File eml = new File(RuntimeEnvironment.getApplication().getCacheDir(), "report.eml");
		try (FileOutputStream out = new FileOutputStream(eml)) {
			// US-ASCII is enough because the message is all seven-bit; any other characters reach
			// the viewer only through its encodings.
			out.write(MESSAGE.getBytes("US-ASCII"));
		}
		// the system starts the manifest's providers; Robolectric does not by default
		Robolectric.setupContentProvider(AttachmentProvider.class, "com.fenlerel.office.mail.provider.attachmentprovider");
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(eml), RuntimeEnvironment.getApplication(), MessageViewer.class);
		// setup() runs create, start and resume, so loading has already begun when get() returns.
		final MessageViewer viewer = Robolectric.buildActivity(MessageViewer.class, intent).setup().get();

		final WebView web = (WebView) viewer.findViewById(AppResources.AppViewIds.message_view);
		// The shadow records the last loadDataWithBaseURL call, and it stays null until the viewer
		// renders.
		waitFor("the rendered message", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		// This passes only if the encoded-word Subject was decoded before rendering.
		assertTrue(html, html.contains("Quarterly report"));
		assertTrue(html, html.contains("ann@example.com"));
		// the HTML alternative is preferred to the plain text
		assertTrue(html, html.contains("<b>up</b>"));
		assertTrue(html, html.contains("q3.csv"));

		MailAttachment attachment = viewer.getMessage().getAttachments().get(0);
		// The viewer hands out the URI as a string; the provider registered above must answer both
		// getType and openInputStream for it.
		Uri uri = Uri.parse(viewer.getAttachmentUri(attachment));
		assertEquals("text/csv", viewer.getContentResolver().getType(uri));
		InputStream in = viewer.getContentResolver().openInputStream(uri);
		assertNotNull(in);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[256];
		for (int n; (n = in.read(buffer)) > 0;)
			data.write(buffer, 0, n);
		in.close();
		// The served bytes must match the attachment's decoded content exactly, including its LF
		// line ends.
		assertEquals("month,sales\njuly,10\n", data.toString("UTF-8"));
	}

	/**
	 * S20 from the screen: About and Help in the options menu as the viewer builds it, then the
	 * Reply, Forward and Edit buttons, each of which hands a mail app the message through the
	 * chooser.
	 */
	@Test
	public void everyMenuItemAndButtonDoesItsJob() throws Exception {
		File eml = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sweep.eml");
		try (FileOutputStream out = new FileOutputStream(eml)) {
			out.write(MESSAGE.getBytes("US-ASCII"));
		}
		Robolectric.setupContentProvider(AttachmentProvider.class, "com.fenlerel.office.mail.provider.attachmentprovider");
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(eml), RuntimeEnvironment.getApplication(), MessageViewer.class);
		final MessageViewer viewer = Robolectric.buildActivity(MessageViewer.class, intent).setup().get();
		// The wait needs both the parsed message and the enabled reply button, because the buttons
		// become usable only after loading.
		waitFor("the message", () -> viewer.getMessage() != null && viewer.findViewById(AppResources.AppViewIds.reply).isEnabled());

		Menu menu = OptionsPanel.open(viewer);
		int shown = 0;
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Hidden or disabled items are skipped and not counted, so shown counts only the items
			// a user can reach.
			if (!item.isVisible() || !item.isEnabled())
				continue;
			shown++;
			// The latest dialog is captured before the action so that a new About dialog can be
			// told apart from an older one.
			Dialog before = ShadowDialog.getLatestDialog();
			menu.performIdentifierAction(item.getItemId(), 0);
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			// getNextStartedActivity consumes the intent, so one item's start cannot leak into the
			// next item's check.
			Intent started = shadowOf(viewer).getNextStartedActivity();
			if (item.getItemId() == AppResources.AppViewIds.about) {
				assertTrue("About shows a dialog", dialog != before && dialog.isShowing());
				assertEquals(viewer.getString(com.fenlerel.office.R.string.about), String.valueOf(shadowOf((AlertDialog) dialog).getTitle()));
				dialog.dismiss();
			} else {
				// Any visible item other than About must be Help; together with the count of two
				// below, any extra visible item fails the test.
				assertEquals(AppResources.AppViewIds.help, item.getItemId());
				assertNotNull("Help opens the help page", started);
				assertTrue(started.getDataString(), started.getData().getPath().endsWith("EmailReader.html"));
			}
		}
		assertEquals(2, shown);

		int[] buttons = { AppResources.AppViewIds.reply, AppResources.AppViewIds.forward, AppResources.AppViewIds.edit };
		for (int i = 0; i < buttons.length; i++) {
			View button = viewer.findViewById(buttons[i]);
			assertTrue(button.isShown() && button.isEnabled());
			button.performClick();
			// A one-element array lets the lambda store the intent it polled, since a lambda can
			// only capture effectively final locals.
			Intent[] chooser = new Intent[1];
			waitFor("the mail chooser", () -> (chooser[0] = shadowOf(viewer).getNextStartedActivity()) != null);
			assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
			// The chooser wraps the actual send intent in EXTRA_INTENT.
			Intent mail = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
			// startsWith accepts both ACTION_SEND and ACTION_SEND_MULTIPLE.
			assertTrue(mail.getAction(), mail.getAction().startsWith(Intent.ACTION_SEND));
			assertTrue(String.valueOf(mail.getStringExtra(Intent.EXTRA_SUBJECT)), mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("Quarterly report"));
		}
	}

	/** A header folded onto a second line keeps the blank that begins the continuation line. */
	@Test
	public void aFoldedSubjectKeepsTheSpaceAtTheFold() throws Exception {
		File eml = new File(RuntimeEnvironment.getApplication().getCacheDir(), "folded.eml");
		try (FileOutputStream out = new FileOutputStream(eml)) {
			// The Subject is folded with CRLF followed by a space, so unfolding must drop the CRLF
			// but keep the space.
			out.write(("From: Ann Lee <ann@example.com>\r\n" +
				"To: bob@example.com\r\n" +
				"Subject: Minutes of the\r\n weekly meeting\r\n" +
				"MIME-Version: 1.0\r\n" +
				"Content-Type: text/plain; charset=us-ascii\r\n" +
				"\r\n" +
				"See you on Monday.\r\n").getBytes("US-ASCII"));
		}
		Robolectric.setupContentProvider(AttachmentProvider.class, "com.fenlerel.office.mail.provider.attachmentprovider");
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(eml), RuntimeEnvironment.getApplication(), MessageViewer.class);
		final MessageViewer viewer = Robolectric.buildActivity(MessageViewer.class, intent).setup().get();

		final WebView web = (WebView) viewer.findViewById(AppResources.AppViewIds.message_view);
		waitFor("the rendered message", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue("the subject reads \"Minutes of the weekly meeting\": " + html, html.contains("Minutes of the weekly meeting"));
	}
}
