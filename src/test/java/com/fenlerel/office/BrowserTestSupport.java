package com.fenlerel.office;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;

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
		for (int i = 0; i < 250; i++) {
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
}
