package com.fenlerel.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.ListView;

import com.fenlerel.office.word.WordEditor;
import com.fenlerel.office.word.WordEditorLauncher;
import com.fenlerel.tempFiles.TempFileFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * S8: a document changed in its editor, whose process the system ends (the editor stopped, never
 * destroyed) and the device restarted, is offered by the browser's Recover and reopens in its
 * editor with the change; the restart removes the temp folders that no record holds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentRecoveryTest {

	private static void idle() throws InterruptedException {
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Thread.sleep(20);
		}
	}

	/** What a keyboard reads of the editor's text, from its start (none while it loads). */
	private static String text(WordEditor editor) {
		InputConnection input = keyboard(editor);
		if (input == null)
			return "";
		input.setSelection(0, 0);
		CharSequence text = input.getTextAfterCursor(1000, 0);
		return text == null ? "" : text.toString();
	}

	private static InputConnection keyboard(WordEditor editor) {
		return editor.findViewById(R.id.word_editor_view).onCreateInputConnection(new EditorInfo());
	}

	/** The editor of the intent, once it shows the text. */
	private static ActivityController<WordEditor> editor(Intent intent, String text) throws InterruptedException {
		ActivityController<WordEditor> controller = Robolectric.buildActivity(WordEditor.class, intent).setup();
		for (int i = 0; i < 100 && !text(controller.get()).startsWith(text); i++)
			idle();
		assertTrue(text(controller.get()), text(controller.get()).startsWith(text));
		return controller;
	}

	@Test
	public void aChangedDocumentIsRecoveredAfterTheSystemEndedItsEditor() throws Exception {
		// The program keeps its recovery database open for the process; an earlier test's is not this one's
		ReflectionHelpers.setStaticField(DocumentRecoveryManager.class, "database", null);
		File dir = BrowserTestSupport.folder("Rec");
		Files.write(new File(dir, "letter.rtf").toPath(), "{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 Arial;}}\\f0\\fs28 Plain line.\\par}"
				.getBytes(StandardCharsets.US_ASCII));

		// opened from the browser and changed through the keyboard
		FileBrowser browser = BrowserTestSupport.browse(dir);
		BrowserTestSupport.click(browser, "letter.rtf");
		WordEditorLauncher launcher = Robolectric.buildActivity(WordEditorLauncher.class,
				shadowOf(browser).getNextStartedActivity()).setup().get();
		ActivityController<WordEditor> editing = editor(shadowOf(launcher).getNextStartedActivityForResult().intent, "Plain line.");
		keyboard(editing.get()).commitText("Changed ", 1);
		idle();
		assertTrue(text(editing.get()), text(editing.get()).startsWith("Changed Plain line."));

		// the system stops the editor, keeping its state, and ends the process; the device restarts
		editing.pause().saveInstanceState(new Bundle()).stop();
		File stray = new File(TempFileFactory.getTempDir(browser, false), "stray_1");
		stray.mkdirs();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(stray.exists());

		// the browser's Recover lists the document; picking it reopens the editor on the change
		FileBrowser again = BrowserTestSupport.browse(dir);
		android.view.Menu menu = OptionsPanel.open(again);
		android.view.MenuItem recover = menu.findItem(R.id.menu_recover);
		assertTrue(recover.isVisible() && recover.isEnabled());
		menu.performIdentifierAction(R.id.menu_recover, 0);
		EditorLauncher list = Robolectric.buildActivity(EditorLauncher.class, shadowOf(again).getNextStartedActivity())
				.setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.list);
		// Position 0 is the list's header
		items.performItemClick(null, 1, 0);
		ShadowActivity.IntentForResult relaunch = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(WordEditor.class.getName(), relaunch.intent.getComponent().getClassName());
		editor(relaunch.intent, "Changed Plain line.");
	}
}
