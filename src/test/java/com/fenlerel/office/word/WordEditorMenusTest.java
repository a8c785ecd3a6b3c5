package com.fenlerel.office.word;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fenlerel.office.OptionsPanel;
import com.fenlerel.office.exceptions.ErrorActivity;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Every item that the word editor's options menu, the page's context menu and the formatting
 * toolbar show, tapped as a user taps it: none may throw, and each must do something that shows
 * (a dialog, another screen, the document, the selection, the view or the clipboard changes).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WordEditorMenusTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private WordEditor open() throws Exception {
		File file = tmp.newFile("menus.txt");
		Files.write(file.toPath(), "Heavy words here.\nSecond paragraph of text.\n".getBytes(StandardCharsets.US_ASCII));
		return WordEditorScreen.open(file, "text/plain");
	}

	/** What a user can see change after a tap. */
	private static String state(WordEditor editor) {
		View view = editor.getEditorView().wordView;
		Dialog dialog = WordEditorScreen.latestDialog();
		Intent started = shadowOf(editor).peekNextStartedActivity();
		ClipboardManager clipboard = (ClipboardManager) editor.getSystemService(Context.CLIPBOARD_SERVICE);
		android.view.View panel = editor.findViewById(com.fenlerel.office.R.id.format_panel);
		android.view.View navigation = editor.findViewById(com.fenlerel.office.R.id.navigation_bar_portrait);
		return WordEditorScreen.text(editor) + "|sel " + view.getSelectionStart() + "-" + view.getSelectionEnd()
				+ "|extending " + view.isExtendingSelection() + "|zoom " + view.getZoom() + "|scroll "
				+ view.getScrollY() + "|page " + editor.getEditorView().isPageView() + "|full " + editor.isFullscreen()
				+ "|panel " + panel.getVisibility() + "|navigation " + navigation.getVisibility()
				+ "|dialog " + (dialog == null ? null : System.identityHashCode(dialog))
				+ "|started " + started + "|finishing " + editor.isFinishing()
				+ "|version " + editor.document.getDocumentVersion() + "|unsaved " + editor.document.hasUnsavedChanges()
				+ "|undo " + editor.document.canUndo() + "/" + editor.document.canRedo()
				+ "|clip " + (clipboard.hasPrimaryClip() ? clipboard.getPrimaryClip().getItemAt(0).getText() : null)
				+ "|keyboard " + shadowOf((InputMethodManager) editor.getSystemService(Context.INPUT_METHOD_SERVICE))
						.isSoftInputVisible()
				+ "|toasts " + ShadowToast.shownToastCount() + "|painter "
				+ editor.getEditorView().getCallback().formatPainterPosition;
	}

	@After
	public void allowExit() {
		DebugFlags.noExit = false;
	}

	/** The page view the editor shows now (page and web layout are two views). */
	private static View view(WordEditor editor) {
		return editor.getEditorView().wordView;
	}

	/** Closes what a tap opened, so the next tap starts from the page. */
	private static void clear(WordEditor editor) throws InterruptedException {
		Dialog dialog;
		while ((dialog = WordEditorScreen.latestDialog()) != null) {
			// a question is answered with its Cancel, as a user closes it
			android.widget.Button cancel = dialog instanceof AlertDialog
					? ((AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_NEGATIVE) : null;
			if (cancel != null && cancel.isShown())
				cancel.performClick();
			if (dialog.isShowing())
				dialog.dismiss();
		}
		while (shadowOf(editor).getNextStartedActivity() != null) {
		}
		// a cut or paste on its own thread has ended
		for (int i = 0; i < 50 && editor.document.getRunningTaskFlags() != 0; i++)
			WordEditorScreen.idle();
		WordEditorScreen.idle();
	}

	private static List<MenuItem> leaves(Menu menu, List<MenuItem> into) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.hasSubMenu()) {
				// a disabled submenu does not open
				if (item.isVisible() && item.isEnabled())
					leaves(item.getSubMenu(), into);
			}
			else
				into.add(item);
		}
		return into;
	}

	/** A tap must change what the user sees, and not by the error report (ErrorDialogs' dialog or screen). */
	private static void check(List<String> failures, WordEditor editor, String what, String before) {
		String after = state(editor);
		Intent started = shadowOf(editor).peekNextStartedActivity();
		if (started != null && started.getComponent() != null
				&& ErrorActivity.class.getName().equals(started.getComponent().getClassName()))
			failures.add(what + ": the error screen: " + started.getSerializableExtra("com.fenlerel.office.exceptions.extra.throwable"));
		for (Dialog shown : ShadowDialog.getShownDialogs())
			if (shown.isShowing() && shown instanceof AlertDialog && editor.getString(com.fenlerel.office.R.string.error_title)
					.equals(String.valueOf(shadowOf((AlertDialog) shown).getTitle())))
				failures.add(what + ": the error report: " + shadowOf((AlertDialog) shown).getMessage());
		if (before.equals(after))
			failures.add(what + ": nothing changed (" + after + ")");
	}

	@Test
	public void theOptionsMenuShowsEachItemOnce() throws Exception {
		Menu menu = WordEditorScreen.optionsMenu(open());
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).isVisible())
				shown.add(menu.getItem(i).getTitle().toString());
		// the action bar's items once, and the rest under More, whose Insert and Format they open
		assertEquals("[Undo, Redo, Save, Insert, Format, Find, Spelling, More]", shown.toString());
	}

	@Test
	public void everyMenuItemAndToolbarButtonDoesItsJob() throws Exception {
		// closing the editor must not end the test process
		DebugFlags.noExit = true;
		WordEditor editor = open();
		List<String> failures = new ArrayList<String>();
		List<String> tapped = new ArrayList<String>();

		// the toolbar, first: its Paste pastes what the menu's Copy took
		view(editor).setSelection(0, 5);
		assertTrue(WordEditorScreen.menu(editor, com.fenlerel.office.R.id.menu_copy));
		ViewGroup buttons = (ViewGroup) editor.getToolbar().getChildAt(0);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			android.view.View button = buttons.getChildAt(i);
			if (!(button instanceof android.widget.ToggleButton) || !button.isShown() || !button.isEnabled())
				continue;
			clear(editor);
			view(editor).setSelection(0, 5);
			// something to undo
			if (button.getId() == com.fenlerel.office.R.id.undo_button)
				WordEditorScreen.type(editor.getEditorView(), "Very ");
			String before = state(editor);
			String title = ((android.widget.ToggleButton) button).getText().toString();
			tapped.add("toolbar " + title);
			try {
				button.performClick();
				WordEditorScreen.idle();
				check(failures, editor, "toolbar " + title, before);
			} catch (Throwable e) {
				e.printStackTrace(System.out);
				failures.add("toolbar " + title + ": " + e);
			}
		}

		// the options menu, each item from a fresh menu, with the first word selected
		for (MenuItem shown : leaves(WordEditorScreen.optionsMenu(editor), new ArrayList<MenuItem>())) {
			int id = shown.getItemId();
			if (id == com.fenlerel.office.R.id.menu_close)
				continue;
			clear(editor);
			view(editor).setSelection(0, 5);
			// notes and comments go at the end, out of the range that the copies take
			if (id == com.fenlerel.office.R.id.insert_comment || id == com.fenlerel.office.R.id.insert_footnote
					|| id == com.fenlerel.office.R.id.insert_endnote) {
				int end = editor.document.getTextDocument().getLength() - 1;
				view(editor).setSelection(end, end);
			}
			// Go to top from further down the page
			if (id == com.fenlerel.office.R.id.menu_goto_top)
				view(editor).scrollBy(0, 100);
			Menu menu = WordEditorScreen.optionsMenu(editor);
			MenuItem item = OptionsPanel.reach(menu, id);
			if (!item.isVisible() || !item.isEnabled())
				continue;
			String before = state(editor);
			tapped.add(item.getTitle().toString());
			try {
				menu.performIdentifierAction(id, 0);
				WordEditorScreen.idle();
				check(failures, editor, "menu " + item.getTitle(), before);
			} catch (Throwable e) {
				e.printStackTrace(System.out);
				failures.add("menu " + item.getTitle() + ": " + e);
			}
		}

		// the page's context menu (long press)
		view(editor).setSelection(0, 5);
		clear(editor);
		assertTrue(editor.getEditorView().showContextMenu());
		AlertDialog contextMenu = (AlertDialog) ShadowDialog.getLatestDialog();
		int count = contextMenu.getListView().getAdapter().getCount();
		contextMenu.dismiss();
		for (int i = 0; i < count; i++) {
			// the clipboard holds something else before each item
			((ClipboardManager) editor.getSystemService(Context.CLIPBOARD_SERVICE))
					.setPrimaryClip(android.content.ClipData.newPlainText("", "marker"));
			clear(editor);
			view(editor).setSelection(0, 5);
			editor.getEditorView().showContextMenu();
			contextMenu = (AlertDialog) ShadowDialog.getLatestDialog();
			ListView list = contextMenu.getListView();
			ListAdapter adapter = list.getAdapter();
			MenuItem item = (MenuItem) adapter.getItem(i);
			String before = state(editor).replace("|dialog " + System.identityHashCode(contextMenu), "|dialog null");
			tapped.add("context " + item.getTitle());
			try {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				WordEditorScreen.idle();
				// the system's input method picker leaves no trace under Robolectric
				if (item.getItemId() != com.fenlerel.office.R.id.input_method)
					check(failures, editor, "context " + item.getTitle(), before);
			} catch (Throwable e) {
				failures.add("context " + item.getTitle() + ": " + e);
			}
		}

		clear(editor);

		// last, Close: the changed document asks whether to save it
		String before = state(editor);
		tapped.add("Close");
		WordEditorScreen.menu(editor, com.fenlerel.office.R.id.menu_close);
		check(failures, editor, "menu Close", before);
		assertEquals(tapped.size() + " taps", new ArrayList<String>(), failures);
		assertEquals("the taps: " + tapped, 81, tapped.size());
	}
}
