package com.fenlerel.office;

import static com.fenlerel.office.BrowserTestSupport.browse;
import static com.fenlerel.office.BrowserTestSupport.find;
import static com.fenlerel.office.BrowserTestSupport.folder;
import static com.fenlerel.office.BrowserTestSupport.names;
import static com.fenlerel.office.BrowserTestSupport.settle;
import static com.fenlerel.office.BrowserTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ToggleButton;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenlerel.office.exceptions.ErrorActivity;
import com.fenlerel.office.mailRegister.MailRegisterActivity;
import com.fenlerel.office.onlineDocs.ActionChoiceDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The browser's screen as a user meets it: the side menu's entries, the file-type icons of a
 * listing, the long-press Delete, and where New folder is offered.
 */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserScreenTest {

	/** Opens the side menu and taps its entry that reads text. */
	private static void tapSideMenu(FileBrowser browser, int text) {
		View toggle = browser.findViewById(R.id.sideBarToggle);
		if (toggle.isShown())
			toggle.performClick();
		ListView list = (ListView) browser.getWindow().getDecorView().findViewById(R.id.sideBarList);
		String name = browser.getString(text);
		for (int i = 0; i < list.getCount(); i++) {
			if (name.equals(list.getItemAtPosition(i).toString())) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				settle(browser);
				return;
			}
		}
		throw new AssertionError("the side menu shows no " + name);
	}

	private static Dialog shownDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue("a dialog is shown", dialog != null && dialog.isShowing());
		return dialog;
	}

	@Test
	public void sideMenuEntriesOpenTheirScreens() throws Exception {
		FileBrowser browser = browse(folder("Side", "a.txt"));

		tapSideMenu(browser, R.string.settings);
		assertEquals(FileBrowserSettings.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
		tapSideMenu(browser, R.string.help);
		assertTrue(shadowOf(browser).getNextStartedActivity().getDataString().contains("FileBrowser.html"));
		tapSideMenu(browser, R.string.register);
		assertEquals(MailRegisterActivity.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
		tapSideMenu(browser, R.string.about);
		shownDialog().dismiss();
		tapSideMenu(browser, R.string.addAccount);
		assertTrue(shownDialog() instanceof ActionChoiceDialog);
		shownDialog().dismiss();
		tapSideMenu(browser, R.string.openFile);
		assertEquals("root://", browser.currentUri.toString());
		tapSideMenu(browser, R.string.newDocument);
		assertEquals("new://", browser.currentUri.toString());
	}

	@Test
	public void eachFileTypeShowsItsIcon() throws Exception {
		FileBrowser browser = browse(folder("Types", "a.docx", "b.xlsx", "c.pdf", "d.zip"));
		AbsListView list = browser.currentListView();
		int[] icons = { R.drawable.type_docx, R.drawable.type_xlsx, R.drawable.type_pdf, R.drawable.type_zip };
		String[] files = { "a.docx", "b.xlsx", "c.pdf", "d.zip" };
		for (int i = 0; i < files.length; i++) {
			int position = names(browser).indexOf(files[i]);
			View row = list.getAdapter().getView(position, null, list);
			ImageView type = row.findViewById(R.id.item_image);
			assertEquals(files[i], icons[i], shadowOf(type.getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void longPressDeleteAsksTheDeleteQuestion() throws Exception {
		File dir = folder("LongPress", "old.txt");
		FileBrowser browser = browse(dir);
		BrowserTestSupport.longPress(browser, "old.txt", browser.getString(R.string.delete));
		AlertDialog question = (AlertDialog) shownDialog();
		assertEquals(browser.getString(R.string.delete_file_question, "old.txt"),
				((TextView) question.findViewById(R.id.delete_confirmation_dlg_textview)).getText().toString());
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(browser);
		assertFalse(new File(dir, "old.txt").exists());
	}

	@Test
	public void newFolderIsOfferedInAFolderButNotOnHome() throws Exception {
		FileBrowser home = start(new Intent(Intent.ACTION_MAIN, Uri.parse("new://")));
		assertFalse(OptionsPanel.open(home).findItem(R.id.menu_new_folder).isVisible());
		FileBrowser docs = browse(folder("Plain"));
		assertTrue(OptionsPanel.open(docs).findItem(R.id.menu_new_folder).isVisible());
	}

	/** What a tap can change on the browser's screen besides starting a screen or a dialog. */
	private static String screen(FileBrowser browser) {
		return names(browser) + "|" + browser.currentUri + "|" + browser.checkedCount + "|" + browser.sortBy
				+ browser.sortReverse + "|" + browser.currentListView().getClass().getSimpleName();
	}

	/**
	 * Runs the tap; fails unless it started a screen, showed a dialog or changed the listing, and
	 * when it shows the error report (ErrorDialogs' dialog or screen).
	 */
	private static void assertDoesSomething(FileBrowser browser, String what, Runnable tap) {
		Object[] before = before(browser);
		tap.run();
		settle(browser);
		assertDidSomething(browser, what, before);
	}

	private static Object[] before(FileBrowser browser) {
		while (shadowOf(browser).getNextStartedActivity() != null) {
		}
		return new Object[] { ShadowDialog.getLatestDialog(), screen(browser) };
	}

	private static void assertDidSomething(FileBrowser browser, String what, Object[] before) {
		Dialog after = ShadowDialog.getLatestDialog();
		boolean dialog = after != before[0] && after.isShowing() && !after.getClass().getName().endsWith("PopupDialog");
		Intent started = shadowOf(browser).getNextStartedActivity();
		assertFalse(what + " shows the error screen", started != null && started.getComponent() != null
				&& ErrorActivity.class.getName().equals(started.getComponent().getClassName()));
		for (Dialog shown : ShadowDialog.getShownDialogs())
			assertFalse(what + " shows the error report", shown.isShowing() && shown instanceof AlertDialog
					&& browser.getString(R.string.error_title).equals(String.valueOf(shadowOf((AlertDialog) shown).getTitle())));
		assertTrue(what + " does nothing", dialog || started != null || !before[1].equals(screen(browser)));
		if (dialog) {
			after.dismiss();
			settle(browser);
		}
	}

	/** The ids of the toolbar's shown, enabled buttons. */
	private static List<Integer> toolbarButtons(FileBrowser browser) {
		ViewGroup buttons = (ViewGroup) ((ViewGroup) browser.findViewById(R.id.toolbar)).getChildAt(0);
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < buttons.getChildCount(); i++)
			if (buttons.getChildAt(i) instanceof ToggleButton && buttons.getChildAt(i).isShown() && buttons.getChildAt(i).isEnabled())
				ids.add(buttons.getChildAt(i).getId());
		return ids;
	}

	/** The shown submenu's list; null when none is shown. */
	private static ListView popup() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() && dialog.getClass().getName().endsWith("PopupDialog")
				? find(dialog.getWindow().getDecorView(), ListView.class) : null;
	}

	/**
	 * Taps every button of the toolbar that the screen shows and every enabled item of its submenus
	 * (each submenu from its last item up, so that each item changes what the one before chose).
	 */
	private static int sweepToolbar(FileBrowser browser, Runnable reset) {
		int taps = 0;
		for (int id : toolbarButtons(browser)) {
			// Find asks the system for the search screen, which no part of this build has
			if (id == R.id.menu_find)
				continue;
			String name = browser.getResources().getResourceEntryName(id);
			Object[] before = before(browser);
			browser.findViewById(id).performClick();
			settle(browser);
			ListView items = popup();
			if (items == null) {
				assertDidSomething(browser, name, before);
				taps++;
			} else {
				int count = items.getCount();
				ShadowDialog.getLatestDialog().dismiss();
				settle(browser);
				for (int i = count - 1; i >= 0; i--) {
					final int position = i;
					browser.findViewById(id).performClick();
					settle(browser);
					ListView list = popup();
					if (!list.getAdapter().isEnabled(position)) {
						ShadowDialog.getLatestDialog().dismiss();
						settle(browser);
						continue;
					}
					assertDoesSomething(browser, name + " > " + list.getItemAtPosition(position),
							() -> list.performItemClick(list.getAdapter().getView(position, null, list), position, position));
					reset.run();
					taps++;
				}
			}
			reset.run();
		}
		return taps;
	}

	@Test
	public void everyMenuItemAndToolbarButtonDoesItsJob() throws Exception {
		FileBrowser browser = browse(folder("Sweep", "a.docx", "b.xlsx", "c.pptx", "d.pdf", "e.txt", "f.bin", "Sub/"));
		android.view.Menu menu = OptionsPanel.open(browser);
		int items = 0;
		for (int i = 0; i < menu.size(); i++) {
			android.view.MenuItem item = menu.getItem(i);
			if (item.isVisible() && item.isEnabled()) {
				assertDoesSomething(browser, item.getTitle().toString(), () -> menu.performIdentifierAction(item.getItemId(), 0));
				items++;
			}
		}
		// New folder, Settings, Register e-mail, Check for updates, Support, Help, About; Recover documents too
		// when an earlier document left recovery data
		assertTrue("the options menu's items: " + items, items >= 7);
		// the folder's toolbar; then the selection's, for a checked file
		// New (3), New folder, Edit > Select all, Sort (4), Filter (6), Switch view
		assertEquals(16, sweepToolbar(browser, browser::clearSelection));
		BrowserTestSupport.check(browser, "a.docx");
		// Select all, Deselect all, Cut, Copy, Delete, Send > Send, Send as zip, Send over Wi-Fi Direct
		assertEquals(8, sweepToolbar(browser, () -> {
			if (browser.checkedCount == 0)
				BrowserTestSupport.check(browser, "a.docx");
		}));

		// the long-press menu of a file
		List<String> context = BrowserTestSupport.longPressMenu(browser, "b.xlsx");
		assertTrue(context.size() >= 4);
		for (String item : context)
			assertDoesSomething(browser, item, () -> BrowserTestSupport.longPress(browser, "b.xlsx", item));

		// the save page's Up goes back to the folder it came from
		File dir = folder("SaveUp", "Sub/");
		FileBrowser page = start(new Intent().putExtra("com.fenlerel.office.fb.controler_type", 1)
				.putExtra("name", "letter").putExtra("extension", "docx").putExtra("path", Uri.fromFile(dir).toString()));
		BrowserTestSupport.click(page, "Sub");
		assertTrue(OptionsPanel.open(page).performIdentifierAction(R.id.menu_up, 0));
		settle(page);
		assertEquals(dir.getPath(), page.currentUri.getPath());
	}
}
