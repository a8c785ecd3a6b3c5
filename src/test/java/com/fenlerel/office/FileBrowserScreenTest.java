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
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.android.ui.menu.ContextMenuImpl;
import com.fenlerel.office.mailRegister.MailRegisterActivity;
import com.fenlerel.office.onlineDocs.ActionChoiceDialog;

import java.io.File;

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
		ContextMenuImpl menu = new ContextMenuImpl(browser);
		browser.onCreateContextMenu(menu, browser.currentListView(),
				new AdapterView.AdapterContextMenuInfo(null, names(browser).indexOf("old.txt"), 0));
		MenuItem delete = menu.findItem(2);
		assertEquals(browser.getString(R.string.delete), delete.getTitle().toString());
		browser.onContextItemSelected(delete);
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
		assertFalse(optionsMenu(home).findItem(R.id.menu_new_folder).isVisible());
		FileBrowser docs = browse(folder("Plain"));
		assertTrue(optionsMenu(docs).findItem(R.id.menu_new_folder).isVisible());
	}

	/** The options menu as the browser builds and prepares it. */
	private static com.actionbarsherlock.view.Menu optionsMenu(FileBrowser browser) {
		com.actionbarsherlock.internal.view.menu.MenuBuilder menu = new com.actionbarsherlock.internal.view.menu.MenuBuilder(browser);
		assertTrue(browser.onCreateOptionsMenu(menu));
		browser.onPrepareOptionsMenu(menu);
		return menu;
	}
}
