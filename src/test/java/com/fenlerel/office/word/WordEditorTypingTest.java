package com.fenlerel.office.word;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.fenlerel.office.R;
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
 * Typing into the word editor as a keyboard does (W4, W6): through the editor view's input
 * connection, text is committed and composed, the cursor moved, more text typed; the model holds
 * it, the page shows it, and undo takes it back one step at a time.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WordEditorTypingTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void idle() throws InterruptedException {
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Thread.sleep(20);
		}
	}

	private static String text(WordEditor editor) {
		ElementRangeSink doc = editor.document.getTextDocument();
		return doc.getText(0, doc.getLength()).toString();
	}

	/** Dark pixels (text) that the editor view draws. */
	private static int dark(WordEditorView view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		int count = 0;
		for (int y = 0; y < bitmap.getHeight(); y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				int c = bitmap.getPixel(x, y);
				if (Color.alpha(c) == 255 && Color.red(c) < 128 && Color.green(c) < 128 && Color.blue(c) < 128
						&& c != 0xff666666)
					count++;
			}
		}
		return count;
	}

	@Test
	public void textTypedThroughTheInputConnectionIsShownAndUndone() throws Exception {
		File file = tmp.newFile("typed.rtf");
		Files.write(file.toPath(), "{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 Arial;}}\\f0\\fs28 Plain line.\\par}"
				.getBytes(StandardCharsets.US_ASCII));
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/rtf");
		view.setClass(RuntimeEnvironment.getApplication(), WordEditorLauncher.class);
		WordEditorLauncher launcher = Robolectric.buildActivity(WordEditorLauncher.class, view).setup().get();
		WordEditor editor = Robolectric.buildActivity(WordEditor.class, shadowOf(launcher).getNextStartedActivity())
				.setup().get();
		for (int i = 0; i < 100 && (editor.document == null || editor.document.isStateLoading()); i++) {
			idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog instanceof AlertDialog && dialog.isShowing())
				((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		idle();
		assertTrue(text(editor), text(editor).startsWith("Plain line."));
		WordEditorView editorView = editor.getEditorView();
		InputConnection input = editorView.onCreateInputConnection(new EditorInfo());
		assertNotNull("the editor takes keyboard input", input);
		int shown = dark(editorView);

		// a word committed, one composed letter by letter, then the cursor moves back to the start
		input.setSelection(0, 0);
		input.commitText("Typed ", 1);
		input.setComposingText("wor", 1);
		input.setComposingText("words", 1);
		input.finishComposingText();
		input.commitText(" ", 1);
		input.setSelection(0, 0);
		input.commitText("More ", 1);
		idle();
		assertTrue(text(editor), text(editor).startsWith("More Typed words Plain line."));
		assertTrue("the typed text is laid out and drawn", dark(editorView) > shown * 3 / 2);

		WordEditorScreen.toolbar(editor, R.id.undo_button);
		assertTrue(text(editor), text(editor).startsWith("Typed words Plain line."));
		// each commit and each composition is one step
		for (int i = 0; i < 3; i++)
			WordEditorScreen.toolbar(editor, R.id.undo_button);
		assertTrue(text(editor), text(editor).startsWith("Plain line."));
		idle();
		assertEquals("the page shows the text as it was", shown, dark(editorView), shown / 10);

		// typed where a tap on the line (the last paragraph) puts the cursor, and undone
		long now = SystemClock.uptimeMillis();
		editorView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 60, 40, 0));
		editorView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 60, 40, 0));
		idle();
		WordEditorScreen.type(editorView, "Hello");
		assertTrue(text(editor), text(editor).startsWith("PlainHello line."));
		WordEditorScreen.toolbar(editor, R.id.undo_button);
		assertTrue(text(editor), text(editor).startsWith("Plain line."));
		// the cursor is back where the undone text was typed
		WordEditorScreen.type(editorView, "X");
		assertTrue(text(editor), text(editor).startsWith("PlainX line."));
		// and after a redo, after the redone text, as after the typing
		WordEditorScreen.toolbar(editor, R.id.undo_button);
		WordEditorScreen.toolbar(editor, R.id.redo_button);
		WordEditorScreen.type(editorView, "Y");
		assertTrue(text(editor), text(editor).startsWith("PlainXY line."));
		// and after typing that a tap on the page (the line's start) ended, after the redone text
		WordEditorScreen.type(editorView, "Hi");
		now = SystemClock.uptimeMillis();
		editorView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 40, 0));
		editorView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 40, 0));
		idle();
		WordEditorScreen.type(editorView, "Z");
		assertTrue(text(editor), text(editor).startsWith("ZPlainXYHi line."));
		WordEditorScreen.toolbar(editor, R.id.undo_button);
		WordEditorScreen.toolbar(editor, R.id.undo_button);
		WordEditorScreen.toolbar(editor, R.id.redo_button);
		WordEditorScreen.type(editorView, "W");
		assertTrue(text(editor), text(editor).startsWith("PlainXYHiW line."));
	}
}
