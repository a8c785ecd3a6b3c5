/*
 * A Robolectric test that opens the bundled Blank.ppt template through PowerPointEditorLauncher
 * and checks that the viewer's options menu is rebuilt when it switches into the outline and back.
 * Each menu is built with OptionsPanel.open and reduced by offered to a four-character code, and
 * the items of successive menus are compared by identity.
 */
package com.fenlerel.office.powerpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.OptionsPanel;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The presentation's menu follows its state: into the outline and back, the viewer asks for its
 * options menu again (the Android 4.1 layer's invalidateOptionsMenu), the window rebuilds it, and
 * it offers the view that is not shown and the outline's own Insert slide there.
 */
@RunWith(RobolectricTestRunner.class)
public class PowerPointMenuStateTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each call runs five rounds of advancing the main looper by 200 ms and sleeping 20 ms of real
	 * time, which gives both posted main-thread work and other threads time: about 1 s of looper
	 * time in all.
	 */
	private static void idle() throws InterruptedException {
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Thread.sleep(20);
		}
	}

	/** The window's options menu, prepared as the user opens it. */
	private static Menu createMenu(PowerPointViewer viewer) {
		return OptionsPanel.open(viewer);
	}

	private static void tap(PowerPointViewer viewer, Menu menu, int id) throws InterruptedException {
		MenuItem item = menu.findItem(id);
		// The item must be visible and enabled before it runs, so a tap on an item the menu hides
		// fails instead of running anyway.
		assertTrue(item.getTitle() + " is shown", item.isVisible() && item.isEnabled());
		menu.performIdentifierAction(id, 0);
		idle();
	}

	/** Which of Outline, Slide view, Insert slide and the outline's Insert slide the menu shows. */
	private static String offered(Menu menu) {
		// Visible items of visible submenus count as shown, and so do the visible top-level items.
		java.util.Set<Integer> shown = new java.util.HashSet<>();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			for (int j = 0; item.isVisible() && item.hasSubMenu() && j < item.getSubMenu().size(); j++)
				if (item.getSubMenu().getItem(j).isVisible())
					shown.add(item.getSubMenu().getItem(j).getItemId());
			if (item.isVisible())
				shown.add(item.getItemId());
		}
		// The code has one character per item, + when shown and - when not, in the order Outline,
		// Slide view, Insert slide and the outline's Insert slide; "+-+-" means Outline and Insert
		// slide.
		StringBuilder offered = new StringBuilder();
		for (int id : new int[] { AppResources.id.menu_outline_view, AppResources.id.menu_slide_view,
				AppResources.id.menu_insert_slide, AppResources.id.menu_insert_slide_outline })
			offered.append(shown.contains(id) ? "+" : "-");
		return offered.toString();
	}

	@Test
	public void outlineAndBackRebuildTheMenu() throws Exception {
		File file = tmp.newFile("blank.ppt");
		try (InputStream blank = RuntimeEnvironment.getApplication().getAssets().open("templates/Blank.ppt")) {
			Files.copy(blank, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/vnd.ms-powerpoint");
		// The launcher gets a VIEW intent for the copied file, and the viewer is built from the
		// intent that the launcher started.
		intent.setClass(RuntimeEnvironment.getApplication(), PowerPointEditorLauncher.class);
		PowerPointEditorLauncher launcher = Robolectric.buildActivity(PowerPointEditorLauncher.class, intent).setup().get();
		PowerPointViewer viewer = Robolectric.buildActivity(PowerPointViewer.class, shadowOf(launcher).getNextStartedActivity())
				.setup().get();
		// This polls for up to 100 idle calls until _slideShow is set, because the presentation is
		// not loaded yet when setup returns.
		for (int i = 0; i < 100 && viewer._slideShow == null; i++)
			idle();
		assertNotNull("the presentation loads", viewer._slideShow);
		idle();

		// a menu built again holds new items
		Menu first = createMenu(viewer);
		assertEquals("Outline and Insert slide", "+-+-", offered(first));
		MenuItem before = first.findItem(AppResources.id.menu_outline_view);
		tap(viewer, first, AppResources.id.menu_outline_view);
		Menu second = createMenu(viewer);
		// assertNotSame compares object identity, so a fresh item shows that the menu was built
		// again rather than only changed in place.
		assertNotSame("into the outline, the menu is built again", before, second.findItem(AppResources.id.menu_outline_view));
		assertEquals("in the outline: Slide view and its Insert slide", "-+-+", offered(second));

		MenuItem outline = second.findItem(AppResources.id.menu_slide_view);
		tap(viewer, second, AppResources.id.menu_slide_view);
		Menu third = createMenu(viewer);
		assertNotSame("back to the slides, it is built again", outline, third.findItem(AppResources.id.menu_slide_view));
		assertEquals("back to the slides: Outline and Insert slide", "+-+-", offered(third));
	}
}
