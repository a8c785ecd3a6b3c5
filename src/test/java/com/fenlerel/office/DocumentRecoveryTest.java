package com.fenlerel.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.fenlerel.tempFiles.TempFileFactory;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * S8: after a reboot the recovery records lose their tasks and stray temp folders go; the
 * browser's Recover opens the list, and picking the document relaunches its editor on the saved
 * temp folder.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentRecoveryTest {

	public static class TestEditor extends Activity {
	}

	@Test
	public void bootKeepsRecordedDocumentsWhichTheRecoveryListReopens() throws Exception {
		// The program keeps its recovery database open for the process; an earlier test's is not this one's
		ReflectionHelpers.setStaticField(DocumentRecoveryManager.class, "database", null);
		File doc = new File(BrowserTestSupport.folder("Rec", "sheet.xlsx"), "sheet.xlsx");
		Activity editor = Robolectric.buildActivity(Activity.class).setup().get();
		String tempPath = TempFileFactory.createTempFileManager(editor, doc.getPath(), false).getTempDir().getPath();
		// The record names the editor's class; any activity class stands for it here
		DocumentRecoveryManager.addTempDir(editor, tempPath, Uri.fromFile(doc), TestEditor.class, false);
		DocumentRecoveryManager.markLoaded(editor, tempPath);
		File stray = new File(TempFileFactory.getTempDir(editor, false), "stray_1");
		stray.mkdirs();

		new BootCompletedReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertFalse(stray.exists());
		assertTrue(new File(tempPath).isDirectory());

		FileBrowser browser = BrowserTestSupport.browse(doc.getParentFile());
		browser.handleMenuAction(R.id.menu_recover, "test");
		Intent list = shadowOf(browser).getNextStartedActivity();
		EditorLauncher launcher = Robolectric.buildActivity(EditorLauncher.class, list).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.list);
		// Position 0 is the list's header
		items.performItemClick(null, 1, 0);

		ShadowActivity.IntentForResult relaunch = shadowOf(launcher).getNextStartedActivityForResult();
		assertEquals("com.fenlerel.office.Intent.RECOVER_DOCUMENT", relaunch.intent.getAction());
		assertEquals(TestEditor.class.getName(), relaunch.intent.getComponent().getClassName());
		assertEquals(Uri.fromFile(doc), relaunch.intent.getData());
		assertEquals(tempPath, relaunch.intent.getStringExtra("com.fenlerel.office.TEMP_PATH"));
	}
}
