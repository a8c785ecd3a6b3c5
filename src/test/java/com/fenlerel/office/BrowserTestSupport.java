package com.fenlerel.office;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Permission;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the file browser the way the program does and waits for its background listings; makes
 * the small folders the shell tests browse.
 */
final class BrowserTestSupport {
	static {
		// Android's SecurityManager allows every check (the browser asks checkDelete before a
		// rename); the JVM under Robolectric would refuse without a policy that grants all.
		Policy.setPolicy(new Policy() {
			@Override
			public boolean implies(ProtectionDomain domain, Permission permission) {
				return true;
			}
		});
	}

	private BrowserTestSupport() {
	}

	/** A folder on the external storage holding the named files ("name/" makes a subfolder). */
	static File folder(String name, String... entries) throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(Environment.getExternalStorageDirectory(), name);
		dir.mkdirs();
		for (String entry : entries) {
			if (entry.endsWith("/")) {
				new File(dir, entry).mkdirs();
			} else {
				try (FileOutputStream out = new FileOutputStream(new File(dir, entry))) {
					out.write(("content of " + entry).getBytes("UTF-8"));
				}
			}
		}
		return dir;
	}

	static FileBrowser browse(File dir) {
		return start(new Intent(Intent.ACTION_MAIN, Uri.fromFile(dir)));
	}

	static FileBrowser start(Intent intent) {
		intent.setClass(RuntimeEnvironment.getApplication(), FileBrowser.class);
		FileBrowser browser = Robolectric.buildActivity(FileBrowser.class, intent).setup().get();
		settle(browser);
		// The first-start screens (registration, recovery list) are ShellStartTest's business
		while (shadowOf(browser).getNextStartedActivity() != null) {
		}
		return browser;
	}

	/** Runs the main looper until the browser's listing has come back from its worker thread. */
	static void settle(FileBrowser browser) {
		for (int i = 0; i < 1500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (browser.loadTask == null && i > 5) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Taps the listed item of that name, as the list view reports a tap. */
	static void click(FileBrowser browser, String name) {
		AbsListView list = browser.currentListView();
		int position = names(browser).indexOf(name);
		View view = list.getAdapter().getView(position, null, list);
		browser.onItemClick(list, view, position, position);
		settle(browser);
	}

	/** Ticks the check box of the listed item of that name, as a user does. */
	static void check(FileBrowser browser, String name) {
		AbsListView list = browser.currentListView();
		int position = names(browser).indexOf(name);
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		if (row == null) {
			row = list.getAdapter().getView(position, null, list);
		}
		View box = find(row, android.widget.CompoundButton.class);
		if (box == null || !box.isEnabled()) {
			throw new AssertionError("the row of " + name + " shows no check box");
		}
		box.performClick();
		settle(browser);
	}

	/** Taps the toolbar button of that menu item, which the screen must show. */
	static void tapToolbar(FileBrowser browser, int itemId) {
		View button = browser.findViewById(R.id.toolbar).findViewById(itemId);
		if (button == null || !button.isShown() || !button.isEnabled()) {
			throw new AssertionError("the toolbar shows no button " + browser.getResources().getResourceEntryName(itemId));
		}
		button.performClick();
		settle(browser);
	}

	/** Taps the toolbar button that opens a submenu, then the submenu's item that reads title. */
	static void tapToolbar(FileBrowser browser, int itemId, String title) {
		tapToolbar(browser, itemId);
		android.app.Dialog popup = ShadowDialog.getLatestDialog();
		android.widget.ListView items = popup == null || !popup.isShowing() ? null
				: find(popup.getWindow().getDecorView(), android.widget.ListView.class);
		if (items == null) {
			throw new AssertionError("no submenu is shown");
		}
		for (int i = 0; i < items.getCount(); i++) {
			View item = items.getAdapter().getView(i, null, items);
			android.widget.TextView text = item.findViewById(R.id.popup_item_text);
			if (title.contentEquals(text.getText())) {
				if (!items.getAdapter().isEnabled(i)) {
					throw new AssertionError(title + " is shown disabled");
				}
				items.performItemClick(item, i, i);
				settle(browser);
				return;
			}
		}
		throw new AssertionError("the submenu shows no " + title);
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return (T) view;
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static List<String> names(FileBrowser browser) {
		List<String> names = new ArrayList<>();
		if (browser.itemArray != null) {
			for (FileBrowser.FileItem item : browser.itemArray) {
				names.add(item.file.getFileName());
			}
		}
		return names;
	}

	/** Opens the place of that name in the side menu (Remote files, Recent files...). */
	static void sideMenu(FileBrowser browser, String name) {
		browser.findViewById(R.id.sideBarToggle).performClick();
		ListView side = (ListView) browser.findViewById(R.id.sideBarList);
		for (int i = 0; i < side.getAdapter().getCount(); i++) {
			if (name.equals(((FileBrowser.FileItem) side.getAdapter().getItem(i)).file.getFileName())) {
				side.performItemClick(side.getAdapter().getView(i, null, side), i, i);
				settle(browser);
				return;
			}
		}
		throw new AssertionError(name + " is not in the side menu");
	}

	/** The row that the list shows for the named entry. */
	static View row(FileBrowser browser, String name) {
		AbsListView list = browser.currentListView();
		shadowOf(Looper.getMainLooper()).idle();
		int position = names(browser).indexOf(name);
		if (position < 0) {
			throw new AssertionError(name + " is not listed: " + names(browser));
		}
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Taps the check box of the named row. */
	static void checkRow(FileBrowser browser, String name) {
		row(browser, name).findViewById(R.id.item_checkbox).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the toolbar button of that menu item; false when the toolbar shows it disabled or not at all. */
	static boolean toolbar(FileBrowser browser, int id) {
		View button = browser.findViewById(id);
		if (button == null || !button.isShown() || !button.isEnabled()) {
			return false;
		}
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return true;
	}

	/** Taps the toolbar button that opens a submenu, then the submenu's item of that title. */
	static void toolbar(FileBrowser browser, int id, String item) {
		if (!toolbar(browser, id)) {
			throw new AssertionError("the toolbar shows no enabled button " + id);
		}
		tapListItem(ShadowDialog.getLatestDialog(), item);
	}

	/** Long-presses the named row and taps the item of that title in its context menu. */
	static void longPress(FileBrowser browser, String name, String item) {
		row(browser, name).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		tapListItem(ShadowDialog.getLatestDialog(), item);
	}

	/** The titles that the long-press menu of the named row shows; the menu is closed again. */
	static List<String> longPressMenu(FileBrowser browser, String name) {
		row(browser, name).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog menu = ShadowDialog.getLatestDialog();
		AbsListView list = findList(menu.getWindow().getDecorView());
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add(String.valueOf(((android.view.MenuItem) list.getAdapter().getItem(i)).getTitle()));
		}
		menu.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		return titles;
	}

	private static void tapListItem(Dialog dialog, String title) {
		AbsListView list = findList(dialog.getWindow().getDecorView());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View item = list.getAdapter().getView(i, null, list);
			if (shows(item, title)) {
				list.performItemClick(item, i, list.getAdapter().getItemId(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError(title + " is not in the menu shown");
	}

	private static AbsListView findList(View view) {
		if (view instanceof AbsListView) {
			return (AbsListView) view;
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				AbsListView found = findList(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static boolean shows(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return true;
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (shows(group.getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Taps the positive button of the dialog shown. */
	static void confirm() {
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the browser that a tap on a folder or account row has asked for. */
	static FileBrowser follow(FileBrowser browser) {
		Intent next = shadowOf(browser).getNextStartedActivity();
		if (next == null) {
			throw new AssertionError("the browser started nothing");
		}
		return start(next);
	}
}
