package com.fenlerel.office.word;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.fenlerel.office.R;
import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.view.View;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The word processor from its launch path: a .txt or .rtf that the test makes is sent to the
 * launcher as the file browser sends it, and the editor's document then holds its text; Find and
 * Replace through the dialog that the menu's Find opens.
 */
@RunWith(RobolectricTestRunner.class)
public class WordEditorTest {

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

	private static boolean bold(WordEditor editor, int position) {
		return editor.document.getTextDocument().getProperties(position, ElementPropertiesType.spanProperties)
				.getBooleanProperty(SpanProperties.BOLD, false);
	}

	private File file(String name, String content) throws Exception {
		File file = tmp.newFile(name);
		Files.write(file.toPath(), content.getBytes(StandardCharsets.US_ASCII));
		return file;
	}

	/** The editor that the launcher starts for the file, its text loaded. */
	private WordEditor open(File file, String mime) throws Exception {
		return open(file, mime, null);
	}

	/** As open, with that encoding chosen in the list of the dialog that asks for it (null: the one offered). */
	private WordEditor open(File file, String mime, String encoding) throws Exception {
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), mime);
		view.setClass(RuntimeEnvironment.getApplication(), WordEditorLauncher.class);
		WordEditorLauncher launcher = Robolectric.buildActivity(WordEditorLauncher.class, view).setup().get();
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertNotNull("the launcher starts the editor", started);
		WordEditor editor = Robolectric.buildActivity(WordEditor.class, started).setup().get();
		for (int i = 0; i < 100 && (editor.document == null || editor.document.isStateLoading()); i++) {
			idle();
			// A text file asks for its encoding first: the detected one is taken.
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog instanceof AlertDialog && dialog.isShowing()) {
				Spinner list = dialog.findViewById(R.id.encodingView);
				for (int p = 0; encoding != null && p < list.getCount(); p++)
					if (list.getItemAtPosition(p).toString().endsWith("(" + encoding + ")")) {
						WordEditorScreen.choose(list, p);
						encoding = null;
					}
				((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			}
		}
		assertNotNull("the editor has a document", editor.document);
		idle();
		return editor;
	}

	@Test
	public void anRtfOpensWithItsTextAndCharacterFormatting() throws Exception {
		File rtf = file("letter.rtf", "{\\rtf1\\ansi\\ansicpg1252\\deff0{\\fonttbl{\\f0\\fswiss Arial;}}"
				+ "{\\colortbl;\\red255\\green0\\blue0;}{\\*\\generator test;}"
				+ "\\pard\\qc\\b Bold\\b0  and {\\cf1 red} caf\\'e9\\par \\pard Euro \\u8364?\\tab end\\par}");
		WordEditor editor = open(rtf, "text/rtf");
		String text = text(editor);
		assertTrue(text, text.startsWith("Bold and red caf\u00e9\nEuro \u20ac\tend\n"));
		assertTrue("Bold is bold", bold(editor, 0));
		assertTrue("and is not", !bold(editor, text.indexOf("and")));
		assertEquals("the first paragraph is centred", 1, editor.document.getTextDocument()
				.getProperties(0, ElementPropertiesType.paragraphProperties).getIntProperty(208, 0));
	}

	/** A UTF-16 text file with its byte order mark (little-endian), opened with UTF-16 chosen in the list. */
	@Test
	public void aLittleEndianTextFileOpensWithUtf16Chosen() throws Exception {
		File txt = tmp.newFile("unicode.txt");
		Files.write(txt.toPath(), "\uFEFFCaf\u00e9 \u20ac\n".getBytes(StandardCharsets.UTF_16LE));
		String text = text(open(txt, "text/plain", "UTF-16"));
		assertTrue(text, text.startsWith("Caf\u00e9 \u20ac\n"));
	}

	/** The Find dialog that the menu's Find opens, with the text to find and to put in its place typed in. */
	private static FindReplaceDialog find(WordEditor editor, String find, String replace) throws Exception {
		WordEditorScreen.menu(editor, R.id.menu_search);
		Dialog dialog = WordEditorScreen.latestDialog();
		assertTrue("Find opens its dialog: " + dialog, dialog instanceof FindReplaceDialog);
		((EditText) dialog.findViewById(R.id.findTextField)).setText(find);
		((EditText) dialog.findViewById(R.id.replaceTextField)).setText(replace);
		return (FindReplaceDialog) dialog;
	}

	@Test
	public void findSelectsAMatchAndReplaceAllReplacesEveryOne() throws Exception {
		WordEditor editor = open(file("find.txt", "one two one three one\n"), "text/plain");
		View view = editor.getEditorView().wordView;
		find(editor, "three", "").findViewById(R.id.findButton).performClick();
		idle();
		assertEquals(12, view.getSelectionStart());
		assertEquals(17, view.getSelectionEnd());
		// "two" lies before the cursor: found only with the box, Wrap around, checked
		find(editor, "two", "").findViewById(R.id.findButton).performClick();
		idle();
		assertEquals("no wrapping", 12, view.getSelectionStart());
		FindReplaceDialog dialog = find(editor, "two", "");
		CheckBox wrap = dialog.findViewById(R.id.findOptionCheckBox);
		assertEquals("Wrap around", wrap.getText().toString());
		wrap.performClick();
		dialog.findViewById(R.id.findButton).performClick();
		idle();
		assertEquals(4, view.getSelectionStart());

		// Replace: the dialog's count of the matches after the cursor, Yes, those from the start, Yes
		find(editor, "one", "1").findViewById(R.id.replaceButton).performClick();
		idle();
		for (int i = 0; i < 3 && WordEditorScreen.latestDialog() instanceof AlertDialog; i++) {
			((AlertDialog) WordEditorScreen.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
		}
		assertTrue(text(editor), text(editor).startsWith("1 two 1 three 1"));
		assertEquals("3 replacements made", ShadowToast.getTextOfLatestToast());
	}
}
