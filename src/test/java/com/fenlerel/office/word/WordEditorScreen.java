package com.fenlerel.office.word;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.PopupMenu;

import com.fenlerel.office.word.documentModel.ElementRangeSink;

import java.io.File;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The word editor as a user reaches it: a file sent to WordEditorLauncher (as the file browser
 * sends it), the options menu as the window builds and prepares it, the context menu of the page,
 * and the formatting toolbar's buttons.
 */
final class WordEditorScreen {

	private WordEditorScreen() {
	}

	static void idle() throws InterruptedException {
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Thread.sleep(20);
		}
	}

	/** Opens the file in the editor through its launcher and waits for the document. */
	static WordEditor open(File file, String mimeType) throws InterruptedException {
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), mimeType);
		view.setClass(RuntimeEnvironment.getApplication(), WordEditorLauncher.class);
		WordEditorLauncher launcher = Robolectric.buildActivity(WordEditorLauncher.class, view).setup().get();
		WordEditor editor = Robolectric.buildActivity(WordEditor.class, shadowOf(launcher).getNextStartedActivity())
				.setup().get();
		for (int i = 0; i < 100 && (editor.document == null || editor.document.isStateLoading()); i++) {
			idle();
			// the encoding of a .txt is confirmed as offered
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog instanceof AlertDialog && dialog.isShowing())
				((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		assertNotNull("the editor has a document", editor.document);
		idle();
		return editor;
	}

	/** The options menu as the window creates and prepares it when the user opens it. */
	static Menu optionsMenu(WordEditor editor) {
		Menu menu = new PopupMenu(editor, editor.getEditorView()).getMenu();
		assertTrue(editor.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));
		assertTrue(editor.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu));
		return menu;
	}

	/** Opens the options menu and taps the item, which must be shown and enabled. */
	static boolean menu(WordEditor editor, int id) throws InterruptedException {
		MenuItem item = optionsMenu(editor).findItem(id);
		assertNotNull("the menu holds " + name(id), item);
		assertTrue(item.getTitle() + " is shown", item.isVisible());
		assertTrue(item.getTitle() + " is enabled", item.isEnabled());
		boolean handled = editor.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		idle();
		return handled;
	}

	/** Taps the toolbar button with that id. */
	static void toolbar(WordEditor editor, int id) throws InterruptedException {
		View button = editor.getToolbar().findViewById(id);
		assertNotNull("the toolbar shows " + name(id), button);
		assertTrue(name(id) + " is shown and enabled", button.isShown() && button.isEnabled());
		assertTrue(button.performClick());
		idle();
	}

	static String name(int id) {
		return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
	}

	static String text(WordEditor editor) {
		ElementRangeSink doc = editor.document.getTextDocument();
		return doc.getText(0, doc.getLength()).toString();
	}

	static Dialog latestDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}
}
