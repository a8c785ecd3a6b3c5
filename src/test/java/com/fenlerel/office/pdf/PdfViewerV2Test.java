package com.fenlerel.office.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import android.view.Menu;
import android.view.MenuItem;
import com.fenlerel.adobepdfview.PdfPage;
import com.fenlerel.office.R;
import com.fenlerel.office.exceptions.ErrorActivity;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.pageview.DocumentState;
import com.fenlerel.office.OptionsPanel;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * S16, the PDF viewer as a user drives it on the stand-in engine (the native engine library is
 * missing here, as on a device without it, and the viewer goes on without it): every item of its options menu does its job without an error; go to page, contents and
 * find reach their pages; after a zoom the viewer closes at once on Back.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfViewerV2Test {

	@After
	public void exitAgain() {
		DebugFlags.noExit = false;
	}

	/** Pages reading "Page 1", "Page 2"..., with a contents entry for the first and the last. */
	private static File writePdf(String name, int pages) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (PDDocument doc = new PDDocument()) {
			for (int i = 0; i < pages; i++) {
				PDPage page = new PDPage();
				doc.addPage(page);
				try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
					content.beginText();
					content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 24);
					content.newLineAtOffset(72, 700);
					content.showText("Page " + (i + 1));
					content.endText();
				}
			}
			PDDocumentOutline outline = new PDDocumentOutline();
			doc.getDocumentCatalog().setDocumentOutline(outline);
			for (int i : new int[] { 0, pages - 1 }) {
				PDPageFitDestination dest = new PDPageFitDestination();
				dest.setPage(doc.getPage(i));
				PDOutlineItem item = new PDOutlineItem();
				item.setTitle("Chapter " + (i + 1));
				item.setDestination(dest);
				outline.addLast(item);
			}
			doc.save(file);
		}
		return file;
	}

	/**
	 * Runs the main looper as a device does, frame by frame: the clock moves on 16 ms a frame, so
	 * the page view's animations (which post themselves again until their time is up) end.
	 */
	private static void frames(int count) throws Exception {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (int i = 0; i < count; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			for (int n = 0; n < 200 && !looper.isIdle(); n++)
				looper.runOneTask();
			Thread.sleep(5);
		}
	}

	private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			frames(1);
			if (condition.call())
				return;
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** The viewer as the PDF launcher starts it for a file, with the document shown. */
	private static ActivityController<PdfViewerV2> open(File pdf) throws Exception {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(pdf), RuntimeEnvironment.getApplication(), PdfViewerV2.class);
		ActivityController<PdfViewerV2> controller = Robolectric.buildActivity(PdfViewerV2.class, intent).setup();
		final PdfViewerV2 viewer = controller.get();
		waitFor("the document", () -> viewer.pdfDocument != null && viewer.pdfDocument.getState() == DocumentState.LOADED);
		waitFor("the first page drawn", () -> viewer.pdfDocument.getContent(0).isRendered());
		return controller;
	}

	/** The window's options menu (the one its action bar shows), prepared as the user opens it. */
	private static Menu menu(PdfViewerV2 viewer) {
		return OptionsPanel.open(viewer);
	}

	private static MenuItem shown(PdfViewerV2 viewer, int id) {
		MenuItem item = menu(viewer).findItem(id);
		assertTrue(item.getTitle() + " is shown", item.isVisible() && item.isEnabled());
		return item;
	}

	/** What a user sees of the viewer: the title, the window's flags and its views. */
	private static String screen(PdfViewerV2 viewer) {
		StringBuilder text = new StringBuilder(String.valueOf(viewer.getTitle()));
		text.append(' ').append(viewer.getWindow().getAttributes().flags);
		describe(viewer.getWindow().getDecorView(), text);
		return text.toString();
	}

	private static void describe(View view, StringBuilder text) {
		text.append(' ').append(view.getClass().getSimpleName()).append(view.getVisibility());
		if (view instanceof TextView)
			text.append('"').append(((TextView) view).getText()).append('"');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				describe(((ViewGroup) view).getChildAt(i), text);
	}

	/**
	 * Taps the item; it must open a dialog, start a screen or change the viewer, and show no error
	 * (no error dialog or report, no "not supported" notice). Returns the dialog it opened.
	 */
	private static Dialog tap(PdfViewerV2 viewer, MenuItem item) throws Exception {
		String what = String.valueOf(item.getTitle());
		Dialog before = ShadowDialog.getLatestDialog();
		int shownBefore = ShadowDialog.getShownDialogs().size();
		String screenBefore = screen(viewer);
		ShadowToast.reset();
		menu(viewer).performIdentifierAction(item.getItemId(), 0);
		frames(5);
		assertEquals(what + " shows no notice", null, ShadowToast.getTextOfLatestToast());
		Intent started = shadowOf(viewer).getNextStartedActivity();
		if (started != null)
			assertFalse(what + " reports an error",
					started.getComponent() != null && ErrorActivity.class.getName().equals(started.getComponent().getClassName()));
		// each dialog that it showed (the error report among them, if a later one covers it)
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (Dialog each : shown.subList(shownBefore, shown.size()))
			if (each instanceof AlertDialog)
				assertFalse(what + " shows the error report",
						viewer.getString(R.string.error_title).equals(String.valueOf(shadowOf((AlertDialog) each).getTitle())));
		Dialog after = ShadowDialog.getLatestDialog();
		boolean dialog = after != null && after != before && after.isShowing();
		assertTrue(what + " does nothing", dialog || started != null || !screenBefore.equals(screen(viewer)));
		return dialog ? after : null;
	}

	@Test
	public void everyMenuItemDoesItsJob() throws Exception {
		PdfViewerV2 viewer = open(writePdf("sweep.pdf", 3)).get();
		waitFor("the contents", () -> viewer.pdfDocument.getTOC() != null);
		Set<Integer> tapped = new HashSet<Integer>();
		// each item the menu shows, as it shows them after the one before (full screen gives way
		// to its exit)
		for (boolean more = true; more;) {
			more = false;
			Menu menu = menu(viewer);
			for (int i = 0; i < menu.size(); i++) {
				MenuItem item = menu.getItem(i);
				if (!item.isVisible() || !item.isEnabled() || !tapped.add(item.getItemId()))
					continue;
				Dialog dialog = tap(viewer, item);
				if (actionMode(viewer) != null)
					actionMode(viewer).finish();
				if (dialog != null)
					dialog.dismiss();
				frames(2);
				more = true;
				break;
			}
		}
		// Go to page, Find, Zoom, Full screen, Exit full screen, Print, Contents, Help, Settings
		assertEquals(9, tapped.size());
	}

	@Test
	public void pagesContentsAndFindFromTheMenu() throws Exception {
		PdfViewerV2 viewer = open(writePdf("jobs.pdf", 3)).get();
		// Go to page: type 3, tap Go
		AlertDialog go = (AlertDialog) tap(viewer, shown(viewer, R.id.pdf_options_menu_goto_page));
		((EditText) go.findViewById(R.id.page_number_edit)).setText("3");
		go.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("page 3", () -> viewer.pdfDocument.getCurrentPage() == 2);
		waitFor("page 3 drawn", () -> viewer.pdfDocument.getContent(2).isRendered());

		// Contents: the first chapter
		waitFor("the contents", () -> viewer.pdfDocument.getTOC() != null);
		AlertDialog contents = (AlertDialog) tap(viewer, shown(viewer, R.id.pdf_options_menu_toc_goto));
		ListView chapters = (ListView) contents.findViewById(R.id.toc_list);
		assertEquals(2, chapters.getCount());
		assertEquals("Chapter 3", ((com.fenlerel.msrmsdk.TOCItem) chapters.getItemAtPosition(1)).getTitle());
		chapters.performItemClick(chapters.getAdapter().getView(0, null, chapters), 0, 0);
		waitFor("page 1", () -> viewer.pdfDocument.getCurrentPage() == 0);
		assertFalse(contents.isShowing());

		// Find: type a word, tap Find in the search bar
		tap(viewer, shown(viewer, R.id.pdf_options_menu_thumbnail));
		ActionMode search = actionMode(viewer);
		((EditText) search.getCustomView().findViewById(R.id.search_text)).setText("Page 3");
		assertTrue(search.getMenu().findItem(R.id.search_find).isVisible());
		search.getMenu().performIdentifierAction(R.id.search_find, 0);
		// the search starts from the page shown (1) and selects the match on page 3
		waitFor("the match on page 3", () -> viewer.pdfDocument.getSelectionStart() != null
				&& (int) viewer.pdfDocument.getSelectionStart().asDouble() == 2);
		waitFor("the match boxes", () -> ((PdfPage) viewer.pdfDocument.getContent(2)).getBounds() != null);
		assertTrue(((PdfPage) viewer.pdfDocument.getContent(2)).getBounds().width() > 0);
	}

	/** The action mode the viewer's window shows (the search bar), or null. */
	private static ActionMode actionMode(PdfViewerV2 viewer) {
		return ReflectionHelpers.getField(viewer.getWindow().getDecorView(), "mPrimaryActionMode");
	}

	private static void chooseZoom(AlertDialog dialog, int option) {
		ListView list = dialog.getListView();
		String text = RuntimeEnvironment.getApplication().getString(option);
		for (int i = 0; i < list.getCount(); i++)
			if (text.equals(list.getItemAtPosition(i))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		throw new AssertionError("the zoom choices hold no " + text);
	}

	/** The zoom list's Fit width fills the view's width with a tall page; its Fit page shows the whole page again. */
	@Test
	public void fitWidthAndFitPageFromTheZoomList() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tall.pdf");
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage(new PDRectangle(200, 800)));
			doc.save(file);
		}
		ActivityController<PdfViewerV2> controller = open(file);
		PdfViewerV2 viewer = controller.get();
		chooseZoom((AlertDialog) tap(viewer, shown(viewer, R.id.pdf_options_menu_zoom)), R.string.zoom_fit_width);
		frames(30);
		assertTrue("zoomed to " + zoom(controller), zoom(controller) > 1.5f);
		chooseZoom((AlertDialog) tap(viewer, shown(viewer, R.id.pdf_options_menu_zoom)), R.string.zoom_fit_page);
		frames(30);
		assertEquals(1f, zoom(controller), 0f);
	}

	/** The zoom that the viewer keeps when the system saves its state (as when the user leaves it). */
	private static float zoom(ActivityController<PdfViewerV2> controller) {
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		return state.getFloat("currentZoom", -1);
	}

	@Test
	public void zoomThenBackLeavesAtOnce() throws Exception {
		// the viewer is the program's last screen here: closing it would end the process
		DebugFlags.noExit = true;
		ActivityController<PdfViewerV2> controller = open(writePdf("zoom.pdf", 2));
		PdfViewerV2 viewer = controller.get();
		for (int option : new int[] { R.string.pdfViewer_zoom25, R.string.pdfViewer_zoom50, R.string.pdfViewer_zoom75,
				R.string.pdfViewer_zoom100 }) {
			chooseZoom((AlertDialog) tap(viewer, shown(viewer, R.id.pdf_options_menu_zoom)), option);
			frames(30);
		}
		// the tiles of the zoomed page are drawn, and the engine is free again
		waitFor("the zoomed tiles", () -> !viewer.pdfDocument.getCachedTilesFor(viewer.pdfDocument.getContent(0)).isEmpty()
				&& !viewer.pdfDocument.isTileCacheBusy());

		long start = System.currentTimeMillis();
		viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(viewer.isFinishing());
		controller.pause().stop().destroy();
		long took = System.currentTimeMillis() - start;
		assertTrue("leaving took " + took + " ms", took < 3000);
		assertEquals(null, viewer.pdfDocument);
	}
}
