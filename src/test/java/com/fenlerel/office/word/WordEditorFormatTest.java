/*
 * Checks that an RTF file with no font size opens in the word editor and its text is drawn. The
 * test writes a one-paragraph RTF and opens it through the launcher. It waits for loading,
 * confirming any dialogs that appear, then reads the document text. Last, it renders the editor
 * view to a bitmap and counts pixels that are neither background nor white.
 */
package com.fenlerel.office.word;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.fenlerel.office.word.documentModel.ElementRangeSink;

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
import org.robolectric.shadows.ShadowDialog;

/**
 * The word editor's page (W4): an .rtf that sizes no text is drawn. (W5, a shape chosen in the
 * gallery: WordEditorFaultsTest.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WordEditorFormatTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each of the five rounds advances the main looper by 200 ms of simulated time; the short real
	 * sleeps give work on other threads time to run.
	 */
	private static void idle() throws InterruptedException {
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Thread.sleep(20);
		}
	}

	/**
	 * The launcher gets the VIEW intent, and the intent it starts next is what builds the
	 * WordEditor, so the editor opens as a user would open it.
	 */
	private static WordEditor open(File file) throws InterruptedException {
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/rtf");
		view.setClass(RuntimeEnvironment.getApplication(), WordEditorLauncher.class);
		WordEditorLauncher launcher = Robolectric.buildActivity(WordEditorLauncher.class, view).setup().get();
		WordEditor editor = Robolectric.buildActivity(WordEditor.class, shadowOf(launcher).getNextStartedActivity())
				.setup().get();
		// At most 100 rounds of about one simulated second each; a confirmation dialog shown
		// during loading is answered with its positive button so loading can go on.
		for (int i = 0; i < 100 && (editor.document == null || editor.document.isStateLoading()); i++) {
			idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog instanceof AlertDialog && dialog.isShowing())
				((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		idle();
		return editor;
	}

	/**
	 * An .rtf that sizes no text (no \\fs): its runs take the size of the built-in defaults, so
	 * the file opens and its text is drawn.
	 */
	@Test
	public void anRtfWithoutAFontSizeShowsItsText() throws Exception {
		File file = tmp.newFile("unsized.rtf");
		// The font table names Arial, but no \fs appears, so no run gets an explicit size.
		Files.write(file.toPath(), "{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 Arial;}}\\f0 Plain words without a size.\\par}"
				.getBytes(StandardCharsets.US_ASCII));
		WordEditor editor = open(file);
		assertTrue("the editor stays open", !editor.isFinishing());
		ElementRangeSink doc = editor.document.getTextDocument();
		assertTrue(doc.getText(0, doc.getLength()).toString().startsWith("Plain words without a size."));
		int dark = inked(editor.getEditorView());
		assertTrue("the text is drawn: " + dark, dark > 100);
	}

	/** Pixels of the editor view that are not page white or the grey around the page. */
	private static int inked(WordEditorView view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// The corner pixel stands for the grey around the page, so a pixel counts only if it
		// differs from both that grey and page white.
		int background = bitmap.getPixel(1, 1);
		int count = 0;
		for (int y = 0; y < bitmap.getHeight(); y++)
			for (int x = 0; x < bitmap.getWidth(); x++) {
				int c = bitmap.getPixel(x, y);
				if (c != background && c != Color.WHITE)
					count++;
			}
		return count;
	}
}
