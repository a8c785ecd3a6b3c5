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
