package com.fenlerel.office.word;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;

import com.fenlerel.office.FileBrowser;
import com.fenlerel.office.OptionsPanel;
import com.fenlerel.office.R;
import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.implementation.DocumentModelImpl;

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
public final class WordEditorScreen {

	private WordEditorScreen() {
	}

	public static void idle() throws InterruptedException {
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Thread.sleep(20);
		}
	}

	/** Opens the file in the editor through its launcher and waits for the document. */
	public static WordEditor open(File file, String mimeType) throws InterruptedException {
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

	/** The window's options menu (the one its action bar shows), prepared as the user opens it. */
	static Menu optionsMenu(WordEditor editor) {
		Menu menu = OptionsPanel.open(editor);
		assertNotNull(menu);
		return menu;
	}

	/** Opens the options menu and taps the item, which must be shown and enabled. */
	public static boolean menu(WordEditor editor, int id) throws InterruptedException {
		Menu menu = optionsMenu(editor);
		MenuItem item = OptionsPanel.reach(menu, id);
		assertNotNull("the menu holds " + name(id), item);
		assertTrue(item.getTitle() + " is shown", item.isVisible());
		assertTrue(item.getTitle() + " is enabled", item.isEnabled());
		boolean handled = menu.performIdentifierAction(id, 0);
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

	/**
	 * Chooses the entry at that position of the spinner as a user does: a tap on the spinner, then
	 * on the entry of the list that it opens (scrolled to it).
	 */
	static void choose(Spinner spinner, int position) throws InterruptedException {
		assertTrue(spinner.isShown() && spinner.isEnabled());
		PopupWindow before = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(spinner.performClick());
		idle();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue("the spinner's list shows", popup != null && popup != before && popup.isShowing());
		ListView list = listIn(popup.getContentView());
		list.setSelection(position);
		idle();
		View entry = list.getChildAt(position - list.getFirstVisiblePosition());
		assertNotNull("the list shows entry " + position, entry);
		list.performItemClick(entry, position, list.getItemIdAtPosition(position));
		idle();
	}

	private static ListView listIn(View view) {
		if (view instanceof ListView)
			return (ListView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView list = listIn(((ViewGroup) view).getChildAt(i));
			if (list != null)
				return list;
		}
		return null;
	}

	static String name(int id) {
		return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
	}

	/** The document that the editor shows (for the tests of the converters, in a package of their own). */
	public static DocumentModelImpl document(WordEditor editor) {
		return editor.document;
	}

	public static String text(WordEditor editor) {
		ElementRangeSink doc = editor.document.getTextDocument();
		return doc.getText(0, doc.getLength()).toString();
	}

	/** Text from the soft keyboard, through the input connection the view hands it, at its cursor. */
	public static void type(WordEditorView view, String text) throws InterruptedException {
		assertTrue(view.onCreateInputConnection(new EditorInfo()).commitText(text, 1));
		idle();
	}

	/**
	 * Save as: the type at that index of the editor's list (.docx, .doc, .rtf, .txt...), then the
	 * file that the file browser hands back; the editor holds the saved file afterwards.
	 */
	public static File saveAs(WordEditor editor, int type, File target) throws InterruptedException {
		return saveAs(editor, type, target, View.NO_ID);
	}

	/** Save as, with the view of id choice (an encoding's button) tapped in the dialog before its OK. */
	public static File saveAs(WordEditor editor, int type, File target, int choice) throws InterruptedException {
		assertTrue(menu(editor, R.id.menu_save_as));
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(type);
		Intent browser = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals(FileBrowser.class.getName(), browser.getComponent().getClassName());
		assertEquals(browser, shadowOf(editor).getNextStartedActivity());
		shadowOf(editor).receiveResult(browser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
		for (int i = 0; i < 50 && !(target.length() > 0 && editor.document.getConverter() != null
				&& !editor.document.hasUnsavedChanges()); i++) {
			idle();
			// the encoding of a .txt is confirmed as offered
			Dialog dialog = latestDialog();
			if (dialog instanceof AlertDialog && dialog.findViewById(choice) != null)
				dialog.findViewById(choice).performClick();
			if (dialog instanceof AlertDialog)
				((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		assertTrue(target.getName() + " is written", target.length() > 0);
		return target;
	}

	static Dialog latestDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}
}
