/*
 * Each test writes a two-paragraph RTF into a temporary folder, sends it to WordEditorLauncher,
 * builds the editor activity that the launcher starts and polls the main looper until the document
 * has loaded. It then runs options-menu commands through WordEditorScreen.menu, or dispatches
 * touch events. The editor view is drawn into a bitmap, and its pixels are counted as light, dark
 * or red to check what the page shows.
 */
package com.fenlerel.office.word;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.fenlerel.office.R;
import com.fenlerel.office.word.view.FlowView;
import com.fenlerel.office.word.view.pageView.PageView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * What the word editor shows: an .rtf sent to the launcher as the file browser sends it is drawn
 * on its page with its formatting, and the editor's commands switch to the flow view, zoom and
 * go full screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WordEditorViewTest {

	/**
	 * \fs28 is in half-points, so the text is 14-point Arial; colour table entry 1 is pure red,
	 * which \cf1 applies to "red words", and "bold text" is set bold.
	 */
	private static final String RTF = "{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 Arial;}}{\\colortbl;\\red255\\green0\\blue0;}"
			+ "\\f0\\fs28 Hello {\\b bold text} and {\\cf1 red words} here.\\par Plain line.\\par}";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each call advances the main looper by 5 × 200 ms, sleeping 20 ms of real time after each
	 * step.
	 */
	private static void idle() throws InterruptedException {
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Thread.sleep(20);
		}
	}

	private WordEditor open() throws Exception {
		File rtf = tmp.newFile("shown.rtf");
		Files.write(rtf.toPath(), RTF.getBytes(StandardCharsets.US_ASCII));
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(rtf), "text/rtf");
		view.setClass(RuntimeEnvironment.getApplication(), WordEditorLauncher.class);
		WordEditorLauncher launcher = Robolectric.buildActivity(WordEditorLauncher.class, view).setup().get();
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertNotNull("the launcher starts the editor", started);
		WordEditor editor = Robolectric.buildActivity(WordEditor.class, started).setup().get();
		// This polls for at most 100 idle() rounds and stops once a document exists and is no
		// longer loading; no dialog is answered here.
		for (int i = 0; i < 100 && (editor.document == null || editor.document.isStateLoading()); i++)
			idle();
		assertNotNull("the editor has a document", editor.document);
		idle();
		return editor;
	}

	/** A command of the editor's options menu, tapped as the window shows it. */
	private static void command(WordEditor editor, int id) throws InterruptedException {
		WordEditorScreen.menu(editor, id);
		idle();
	}

	/** Pixels of the editor view: {light, dark, red}; the grey around the pages is none of them. */
	private static int[] pixels(WordEditorView view) {
		// The bitmap has the view's laid-out size, so the view must already be measured; native
		// graphics mode lets the canvas paint real pixels.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		int[] counts = new int[3];
		for (int y = 0; y < bitmap.getHeight(); y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				int c = bitmap.getPixel(x, y);
				int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
				// The branches are exclusive, so each pixel counts at most once. Pure red (255, 0,
				// 0) fails the dark test because r is not below 128, and falls to the red bucket.
				// Exactly 0xff666666 is excluded from dark as the grey around the pages.
				if (Color.alpha(c) == 255 && r > 230 && g > 230 && b > 230)
					counts[0]++;
				else if (Color.alpha(c) == 255 && r < 128 && g < 128 && b < 128 && c != 0xff666666)
					counts[1]++;
				else if (Color.alpha(c) == 255 && r > 180 && g < 128 && b < 128)
					counts[2]++;
			}
		}
		return counts;
	}

	@Test
	public void anRtfIsDrawnOnItsPageWithItsColours() throws Exception {
		WordEditorView view = open().getEditorView();
		assertTrue(view.isPageView());
		int[] counts = pixels(view);
		int area = view.getWidth() * view.getHeight();
		// For a 480 × 800 view the area is 384000, so more than 288000 pixels must be light, and
		// between 21 and 19199 must be dark.
		assertTrue("the white page fills the view from its top left: " + counts[0], counts[0] > area * 3 / 4);
		assertTrue("dark text on the page: " + counts[1], counts[1] > 20 && counts[1] < area / 20);
		assertTrue("the red words: " + counts[2], counts[2] > 5);
	}

	@Test
	public void flowViewZoomAndFullScreenThroughTheEditorsCommands() throws Exception {
		WordEditor editor = open();
		WordEditorView view = editor.getEditorView();
		// web_view switches wordView to a FlowView; the later page_view command switches it back
		// to a PageView.
		command(editor, R.id.web_view);
		assertTrue(view.wordView instanceof FlowView);
		int[] flow = pixels(view);
		assertTrue("the flow view shows the text on white: " + flow[1], flow[0] > flow[1] && flow[1] > 20 && flow[2] > 5);
		command(editor, R.id.menu_zoom_100);
		assertEquals(1f, view.getZoomFactor(), 0.001f);
		// Zooming to 100 % must make the dark count grow by more than half: from 100 dark pixels
		// it must exceed 150.
		assertTrue("the text is drawn larger", pixels(view)[1] > flow[1] * 3 / 2);
		command(editor, R.id.page_view);
		assertTrue(view.wordView instanceof PageView);
		command(editor, R.id.menu_zoom_50);
		assertEquals(0.5f, view.getZoomFactor(), 0.001f);
		// The height is taken before full screen, so the check below can compare it with the
		// height afterwards.
		int height = view.getHeight();
		command(editor, R.id.menu_fullscreen);
		assertTrue(editor.isFullscreen());
		assertTrue((editor.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue("the page gets the action bar's room", view.getHeight() > height);
		command(editor, R.id.menu_normalscreen);
		assertFalse(editor.isFullscreen());
	}

	@Test
	public void theFlowViewOfATextThatFitsIsAnnouncedAtZeroPercent() throws Exception {
		WordEditor editor = open();
		command(editor, R.id.web_view);
		WordEditorView view = editor.getEditorView();
		// A maximum scroll of 0 means nothing can scroll, which is the case that formatPageInfo
		// announces as 0 percent.
		assertEquals("the text fits the screen", 0, view.wordView.getMaxScrollY());
		assertEquals("Scrolled to 0 percent", view.formatPageInfo());
	}

	@Test
	public void aDragScrollsTheZoomedPageAndShowsItsPageToast() throws Exception {
		WordEditor editor = open();
		command(editor, R.id.menu_zoom_100);
		WordEditorView view = editor.getEditorView();
		long now = SystemClock.uptimeMillis();
		// The drag starts at y = 250. Ten moves, 16 ms apart, each go 15 px higher, to y = 100,
		// and the finger lifts 176 ms after it touched down, a 150 px upward drag in all.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 150, 250, 0));
		for (int i = 1; i <= 10; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(now, now + 16 * i, MotionEvent.ACTION_MOVE, 150, 250 - 15 * i, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 176, MotionEvent.ACTION_UP, 150, 100, 0));
		idle();
		assertTrue("the page scrolled: " + view.wordView.getScrollY(), view.wordView.getScrollY() > 0);
		// The document fits on one page, so the page toast reads "1 / 1".
		assertEquals("1 / 1", ShadowToast.getTextOfLatestToast());
	}
}
