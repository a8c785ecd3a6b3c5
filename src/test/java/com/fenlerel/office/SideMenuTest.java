/*
 * Opens the browser on a folder, taps the side bar toggle and lets the browser settle, then checks
 * that the list shows inside a panel with a fully opaque ColorDrawable background. It then clicks
 * the view that holds that panel and checks that the list is hidden.
 */
package com.fenlerel.office;

import static com.fenlerel.office.BrowserTestSupport.browse;
import static com.fenlerel.office.BrowserTestSupport.folder;
import static com.fenlerel.office.BrowserTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The side menu: the toggle opens it as an opaque panel over the page, and a tap beside the
 * panel closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {

	@Test
	public void theToggleOpensAnOpaquePanelAndATapBesideItClosesIt() throws Exception {
		FileBrowser browser = browse(folder("Side", "notes.txt"));
		browser.findViewById(R.id.sideBarToggle).performClick();
		settle(browser);

		ListView list = (ListView) browser.findViewById(R.id.sideBarList);
		assertTrue("the menu shows", list.isShown());
		// The panel is taken to be the list's direct parent, so the background checks below apply
		// to that one view.
		View panel = (View) list.getParent();
		Drawable background = panel.getBackground();
		assertTrue("the panel has a solid background", background instanceof ColorDrawable);
		// An alpha of 255 is fully opaque, so the page under the panel cannot show through it.
		assertEquals("the panel is opaque", 255, ((ColorDrawable) background).getAlpha());

		((View) panel.getParent()).performClick();
		settle(browser);
		assertFalse("a tap beside the panel closes the menu", list.isShown());
	}
}
