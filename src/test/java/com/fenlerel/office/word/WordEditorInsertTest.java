package com.fenlerel.office.word;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.EditText;
import android.widget.Spinner;

import com.fenlerel.office.R;
import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.view.View;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * What a user does with the word editor's menus (W4-W6): font, paragraph, style and list; insert
 * a table, a picture, a link, a bookmark, a comment, a footnote and a break; copy and paste with
 * formatting. Each goes through WordEditor's own menu dispatch and dialogs, and the document model
 * is checked afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class WordEditorInsertTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void idle() throws InterruptedException {
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Thread.sleep(20);
		}
	}

	/** The editor that the launcher starts for a .txt the test makes, as WordEditorTest opens it. */
	private WordEditor open(String content) throws Exception {
		File file = tmp.newFile("doc.txt");
		Files.write(file.toPath(), content.getBytes(StandardCharsets.US_ASCII));
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/plain");
		view.setClass(RuntimeEnvironment.getApplication(), WordEditorLauncher.class);
		WordEditorLauncher launcher = Robolectric.buildActivity(WordEditorLauncher.class, view).setup().get();
		Intent started = shadowOf(launcher).getNextStartedActivity();
		WordEditor editor = Robolectric.buildActivity(WordEditor.class, started).setup().get();
		for (int i = 0; i < 100 && (editor.document == null || editor.document.isStateLoading()); i++) {
			idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog instanceof AlertDialog && dialog.isShowing())
				((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		assertNotNull("the editor has a document", editor.document);
		idle();
		return editor;
	}

	/** A menu command as the menu sends it. */
	private static Dialog menu(WordEditor editor, int id) throws InterruptedException {
		Dialog before = ShadowDialog.getLatestDialog();
		assertTrue("menu item " + id, WordEditorScreen.menu(editor, id));
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog == before ? null : dialog;
	}

	/** Picks the entry with that id (the dialogs hide their blank first entry when a value is known). */
	private static void select(Spinner spinner, long id) {
		for (int i = 0; i < spinner.getAdapter().getCount(); i++)
			if (spinner.getAdapter().getItemId(i) == id)
				spinner.setSelection(i);
		assertEquals(id, spinner.getSelectedItemId());
	}

	private static void ok(Dialog dialog) throws InterruptedException {
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static ElementRangeSink text(WordEditor editor) {
		return editor.document.getTextDocument();
	}

	private static String string(WordEditor editor) {
		ElementRangeSink doc = text(editor);
		return doc.getText(0, doc.getLength()).toString();
	}

	private static ElementProperties span(WordEditor editor, int position) {
		return text(editor).getProperties(position, ElementPropertiesType.spanProperties);
	}

	private static ElementProperties paragraph(WordEditor editor, int position) {
		return text(editor).getProperties(position, ElementPropertiesType.paragraphProperties);
	}

	@Test
	public void fontParagraphStyleAndListComeFromTheMenusAndToolbar() throws Exception {
		WordEditor editor = open("Alpha beta gamma.\nSecond paragraph.\n");
		View view = editor.getEditorView().wordView;

		view.setSelection(0, 5);
		Dialog font = menu(editor, R.id.menu_font);
		assertTrue("font dialog: " + font, font instanceof FontDialog);
		select((Spinner) font.findViewById(R.id.emphasis), 2); // bold
		ok(font);
		assertTrue("Alpha is bold", span(editor, 2).getBooleanProperty(SpanProperties.BOLD, false));
		assertTrue("beta is not", !span(editor, 7).getBooleanProperty(SpanProperties.BOLD, false));

		Dialog paragraph = menu(editor, R.id.menu_paragraph);
		assertTrue("paragraph dialog: " + paragraph, paragraph instanceof ParagraphSpacingDialog);
		select((Spinner) paragraph.findViewById(R.id.alignmentSpinner), 2); // centred
		ok(paragraph);
		assertEquals(1, paragraph(editor, 0).getIntProperty(208, -1));

		// the style list of the formatting bar (More > Formatting bar shows it): "heading 1" for the second paragraph
		view.setSelection(20, 20);
		WordEditorScreen.menu(editor, R.id.font_bar);
		Spinner styles = editor.getHeadingSpinner();
		int heading = -1;
		for (int i = 1; i < styles.getAdapter().getCount(); i++)
			if ("heading 1".equalsIgnoreCase(((WordEditor.StyleItem) styles.getAdapter().getItem(i))._style.getName()))
				heading = i;
		assertTrue("heading 1 is offered", heading > 0);
		long styleIndex = styles.getAdapter().getItemId(heading);
		WordEditorScreen.choose(styles, heading);
		assertEquals(styleIndex, paragraph(editor, 20).getIntProperty(0, -1));

		WordEditorScreen.toolbar(editor, R.id.bullets);
		idle();
		assertTrue("the paragraph is in a list", paragraph(editor, 20).getIntProperty(209, -1) >= 0);
		assertEquals(-1, paragraph(editor, 0).getIntProperty(209, -1));
	}

	@Test
	public void tablePictureLinkBookmarkCommentNoteAndBreakAreInserted() throws Exception {
		WordEditor editor = open("Intro text here.\nEnd.\n");
		View view = editor.getEditorView().wordView;

		// a link over "Intro"
		view.setSelection(0, 5);
		Dialog link = menu(editor, R.id.menu_insert_link);
		assertNotNull("link dialog", link);
		((EditText) link.findViewById(R.id.link_address)).setText("www.example.com");
		ok(link);
		String code = text(editor).getFieldsCursor(2).next().getStringProperty(700, "");
		assertTrue(code, code.contains("http://www.example.com"));

		// a bookmark over "text"
		view.setSelection(6, 10);
		Dialog bookmark = menu(editor, R.id.menu_insert_bookmark);
		assertNotNull("bookmark dialog", bookmark);
		((EditText) bookmark.findViewById(R.id.bookmark_name_edit)).setText("Start");
		ok(bookmark);
		view.setSelection(0, 0);
		view.goToBookmark("Start");
		assertEquals(6, view.getSelectionStart());
		assertEquals(10, view.getSelectionEnd());

		// a comment over "here"
		view.setSelection(11, 15);
		int comments = editor.document.getComments().getDocumentCount();
		Dialog comment = menu(editor, R.id.insert_comment);
		assertTrue("comment dialog: " + comment, comment instanceof TextBoxDialog);
		assertEquals(comments + 1, editor.document.getComments().getDocumentCount());
		assertTrue("here has a comment", text(editor).getCommentIndex(12) > 0);
		// the comment's text is typed in the dialog's own editor view
		WordEditorScreen.type(((TextBoxDialog) comment).editorView, "Check");
		ElementRangeSink commentText = editor.document.getComments().getSubDocument(comments);
		assertTrue(commentText.getText(0, commentText.getLength()).toString().startsWith("Check"));
		comment.dismiss();

		// a footnote at the end of the first paragraph
		view.setSelection(16, 16);
		Dialog note = menu(editor, R.id.insert_footnote);
		assertTrue("note dialog: " + note, note instanceof TextBoxDialog);
		assertTrue(span(editor, 16).getIntProperty(SpanProperties.footnoteReference, -1) >= 0);
		note.dismiss();

		// a 2 x 2 table at the start of "End."
		int end = string(editor).indexOf("End.");
		view.setSelection(end, end);
		Dialog table = menu(editor, R.id.menu_insert_table);
		assertTrue("table dialog: " + table, table instanceof TableSizeDialog);
		ok(table);
		assertTrue("a table before End.", text(editor).getTableLevel(string(editor).indexOf("End.") - 1) > 0);

		// a page break before "End."
		end = string(editor).indexOf("End.");
		view.setSelection(end, end);
		Dialog breaks = menu(editor, R.id.menu_insert_break);
		assertNotNull("break dialog", breaks);
		shadowOf((AlertDialog) breaks).clickOnItem(1);
		idle();
		assertEquals('\ue000', string(editor).charAt(end));

		// a picture chosen in a picker
		File png = tmp.newFile("picture.png");
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
		int at = view.getSelectionStart();
		menu(editor, R.id.menu_insert_picture);
		Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		idle();
		assertEquals('\ue005', string(editor).charAt(at));
		assertTrue("the picture is a graphic", span(editor, at).getIntProperty(SpanProperties.GRAPHIC_ID, -1) >= 0);
	}

	@Test
	public void copyAndPasteKeepTheFormatting() throws Exception {
		WordEditor editor = open("Bold and plain.\n");
		View view = editor.getEditorView().wordView;
		view.setSelection(0, 4);
		WordEditorScreen.toolbar(editor, R.id.bold);
		assertTrue(WordEditorScreen.menu(editor, R.id.menu_copy));
		idle(); // the copy runs on a thread of its own
		view.setSelection(15, 15);
		assertTrue(WordEditorScreen.menu(editor, R.id.menu_paste));
		for (int i = 0; i < 20 && !string(editor).startsWith("Bold and plain.Bold"); i++)
			idle();
		assertTrue(string(editor), string(editor).startsWith("Bold and plain.Bold\n"));
		assertTrue("the pasted word is bold", span(editor, 16).getBooleanProperty(SpanProperties.BOLD, false));

		// styled text from another application keeps its character formatting
		SpannableString styled = new SpannableString("New");
		styled.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		((android.content.ClipboardManager) editor.getSystemService(android.content.Context.CLIPBOARD_SERVICE))
				.setPrimaryClip(android.content.ClipData.newPlainText("text", styled));
		view.setSelection(0, 0);
		assertTrue(WordEditorScreen.menu(editor, R.id.menu_paste));
		// the paste thread inserts the text, then gives it its formatting
		for (int i = 0; i < 50 && !(string(editor).startsWith("New")
				&& span(editor, 1).getBooleanProperty(SpanProperties.ITALIC, false)); i++)
			idle();
		assertTrue(string(editor), string(editor).startsWith("NewBold"));
		assertTrue("the pasted text is italic", span(editor, 1).getBooleanProperty(SpanProperties.ITALIC, false));

		// cut takes the selection away; undo brings it back
		view.setSelection(0, 3);
		assertTrue(WordEditorScreen.menu(editor, R.id.menu_cut));
		for (int i = 0; i < 20 && string(editor).startsWith("New"); i++)
			idle();
		assertTrue(string(editor), string(editor).startsWith("Bold and"));
		assertTrue(WordEditorScreen.menu(editor, R.id.undo_menu_item));
		assertTrue(string(editor), string(editor).startsWith("NewBold"));
	}

	@Test
	public void copyAndPasteCarryAFootnoteAndEachCopyReplacesTheLast() throws Exception {
		WordEditor editor = open("Intro text here.\nEnd.\n");
		View view = editor.getEditorView().wordView;
		view.setSelection(16, 16);
		Dialog note = menu(editor, R.id.insert_footnote);
		WordEditorScreen.type(((TextBoxDialog) note).editorView, "Note");
		note.dismiss();
		int notes = editor.document.getFootnotes().getDocumentCount();

		// the first paragraph with its note mark, pasted at the end
		view.setSelection(0, 17);
		assertTrue(WordEditorScreen.menu(editor, R.id.menu_copy));
		int end = string(editor).length() - 1;
		view.setSelection(end, end);
		assertTrue(WordEditorScreen.menu(editor, R.id.menu_paste));
		for (int i = 0; i < 20 && string(editor).length() == end + 1; i++)
			idle();
		assertEquals("Intro text here.\u0002\nEnd.Intro text here.\u0002\n\n", string(editor));
		int copied = span(editor, end + 16).getIntProperty(SpanProperties.footnoteReference, -1);
		assertEquals("the pasted mark has a note of its own", notes, copied);
		ElementRangeSink copy = editor.document.getFootnotes().getSubDocument(copied);
		assertEquals("Note\n", copy.getText(0, copy.getLength()).toString());

		// a second copy holds only its own range, and its paste undone, redone and pasted again
		// leaves each paragraph ending at its own newline
		view.setSelection(18, 22);
		assertTrue(WordEditorScreen.menu(editor, R.id.menu_copy));
		view.setSelection(0, 0);
		assertTrue(WordEditorScreen.menu(editor, R.id.menu_paste));
		for (int i = 0; i < 20 && !string(editor).startsWith("End."); i++)
			idle();
		assertTrue(string(editor), string(editor).startsWith("End.Intro"));
		assertTrue(WordEditorScreen.menu(editor, R.id.undo_menu_item));
		assertTrue(WordEditorScreen.menu(editor, R.id.redo_menu_item));
		view.setSelection(0, 0);
		assertTrue(WordEditorScreen.menu(editor, R.id.menu_paste));
		for (int i = 0; i < 20 && !string(editor).startsWith("End.End."); i++)
			idle();
		String all = string(editor);
		assertTrue(all, all.startsWith("End.End.Intro"));
		for (int at = 0; at < all.length(); at = all.indexOf('\n', at) + 1)
			assertEquals("paragraph at " + at, at, text(editor).getParagraphStart(at, ElementPropertiesType.paragraphProperties));
	}

	@Test
	public void anUndonePasteOfANoteLeavesTheNotesOfAnOpenedFileWhole() throws Exception {
		// a note written and its paragraph copied, then the document saved and opened again
		WordEditor first = open("Intro text here.\nEnd.\n");
		View view = first.getEditorView().wordView;
		view.setSelection(16, 16);
		Dialog note = menu(first, R.id.insert_footnote);
		WordEditorScreen.type(((TextBoxDialog) note).editorView, "Note");
		note.dismiss();
		view.setSelection(0, 17);
		assertTrue(WordEditorScreen.menu(first, R.id.menu_copy));
		idle(); // the copy runs on a thread of its own
		File docx = WordEditorScreen.saveAs(first, 0, new File(tmp.getRoot(), "note.docx"));
		// a copy: the launcher hands a file that an editor holds to that editor
		File copy = new File(tmp.getRoot(), "copy.docx");
		Files.copy(docx.toPath(), copy.toPath());
		WordEditor editor = WordEditorScreen.open(copy,
				"application/vnd.openxmlformats-officedocument.wordprocessingml.document");
		view = editor.getEditorView().wordView;
		int notes = editor.document.getFootnotes().getDocumentCount();
		assertTrue("the opened file has its note", notes > 0);

		// the copy pasted at the end, the paste undone, and a letter typed in its place
		int end = string(editor).length() - 1;
		view.setSelection(end, end);
		assertTrue(WordEditorScreen.menu(editor, R.id.menu_paste));
		for (int i = 0; i < 20 && editor.document.getFootnotes().getDocumentCount() == notes; i++)
			idle();
		assertEquals(notes + 1, editor.document.getFootnotes().getDocumentCount());
		assertTrue(WordEditorScreen.menu(editor, R.id.undo_menu_item));
		view.setSelection(end, end);
		WordEditorScreen.type(editor.getEditorView(), "x");

		// the opened file's own note keeps its text
		assertEquals(notes, editor.document.getFootnotes().getDocumentCount());
		ElementRangeSink own = editor.document.getFootnotes().getSubDocument(notes - 1);
		String ownText = own.getText(0, own.getLength()).toString();
		assertTrue("the note reads: " + ownText, ownText.startsWith("Note"));
	}
}
