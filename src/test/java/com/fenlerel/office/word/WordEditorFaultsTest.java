package com.fenlerel.office.word;

import static com.fenlerel.office.word.WordEditorScreen.idle;
import static com.fenlerel.office.word.WordEditorScreen.latestDialog;
import static com.fenlerel.office.word.WordEditorScreen.menu;
import static com.fenlerel.office.word.WordEditorScreen.text;
import static com.fenlerel.office.word.WordEditorScreen.toolbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenlerel.office.R;
import com.fenlerel.office.ui.InsertShapePreview;
import com.fenlerel.office.word.documentModel.graphics.Shape;
import com.fenlerel.office.word.documentModel.graphics.VectorGraphic;
import com.fenlerel.office.word.documentModel.properties.ArrayProperty;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.PathCommand;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Word editor jobs that failed from the start, each from the toolbar button, menu item or dialog
 * button that the user taps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WordEditorFaultsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** An .rtf of two paragraphs in the font its font table names, with bold and italic runs. */
	private WordEditor openMemo() throws Exception {
		File file = tmp.newFile("memo.rtf");
		Files.write(file.toPath(), ("{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 Times New Roman;}}"
				+ "Plain {\\b bold} text.\\par Second {\\i italic} line.\\par}").getBytes(StandardCharsets.US_ASCII));
		WordEditor editor = WordEditorScreen.open(file, "text/rtf");
		menu(editor, R.id.menu_zoom_100);
		return editor;
	}

	/** The pixels of the page, as the editor view draws it, that are neither white nor the grey around it. */
	private static int inked(WordEditor editor) {
		return pixels(editor, false);
	}

	/** The page's pixels, as the editor view draws it, that are ink, or with blue only ink of a blue. */
	private static int pixels(WordEditor editor, boolean blue) {
		WordEditorView view = editor.getEditorView();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		int background = bitmap.getPixel(1, 1);
		int count = 0;
		for (int y = 0; y < bitmap.getHeight(); y++)
			for (int x = 0; x < bitmap.getWidth(); x++) {
				int c = bitmap.getPixel(x, y);
				if (c != background && c != Color.WHITE && (!blue || Color.blue(c) > 2 * Math.max(Color.red(c), Color.green(c)) + 40))
					count++;
			}
		return count;
	}

	/** Bullets, then Numbered list, on an opened .rtf: the paragraph takes each, and the number is drawn. */
	@Test
	public void bulletsAndNumberedListOnAnOpenedRtf() throws Exception {
		WordEditor editor = openMemo();
		int[] inked = new int[2];
		int[] buttons = {R.id.bullets, R.id.numbering};
		for (int i = 0; i < 2; i++) {
			toolbar(editor, buttons[i]);
			int list = editor.document.getTextDocument().getProperties(0, ElementPropertiesType.paragraphProperties)
					.getIntProperty(209, -1);
			assertTrue(WordEditorScreen.name(buttons[i]) + " puts the paragraph in a list", list >= 0);
			inked[i] = inked(editor);
		}
		assertTrue("\"1.\" is drawn where the bullet was: " + inked[0] + " -> " + inked[1], inked[1] > inked[0]);
	}

	/** A star chosen in the Insert shape gallery is inserted with the star's outline and drawn. */
	@Test
	public void aStarChosenInTheShapeGalleryIsTheStar() throws Exception {
		WordEditor editor = openMemo();
		int plain = inked(editor);
		assertTrue(menu(editor, R.id.menu_insert_shape));
		ViewGroup groups = (ViewGroup) latestDialog().findViewById(R.id.groupsContainer);
		boolean chosen = false;
		for (int g = 0; !chosen && g < groups.getChildCount(); g++) {
			if (!(groups.getChildAt(g) instanceof GridView))
				continue;
			GridView grid = (GridView) groups.getChildAt(g);
			for (int i = 0; !chosen && i < grid.getAdapter().getCount(); i++) {
				InsertShapePreview cell = (InsertShapePreview) grid.getAdapter().getView(i, null, grid);
				if (((InsertShapeIconDrawer.IconSpec) cell.getShapeData())._shapeId == 12)
					chosen = grid.performItemClick(cell, i, grid.getItemIdAtPosition(i));
			}
		}
		assertTrue("the gallery offers the star", chosen);
		idle();
		Shape shape = ((VectorGraphic) editor.document.getGraphic(0)).getShape();
		@SuppressWarnings("unchecked")
		ArrayProperty<PathCommand> path = (ArrayProperty<PathCommand>) shape.getProperty(GraphicsProperties.pathList);
		assertNotNull("the star has the preset's outline", path);
		int corners = 0;
		for (int i = 0; i < path.size(); i++)
			if (path.getElement(i).getInstruction() <= 1)
				corners++;
		assertEquals("ten corners", 10, corners);
		assertTrue("the star is drawn", inked(editor) > plain + 100);
		// text typed after it is text, not more of the star
		editor.getEditorView().onCreateInputConnection(new EditorInfo()).commitText("Typed", 1);
		idle();
		assertEquals(-1, editor.document.getTextDocument().getProperties(2, ElementPropertiesType.spanProperties)
				.getIntProperty(SpanProperties.GRAPHIC_ID, -1));
	}

	/** Select all then Cut empties the document; Select all, Copy, Go to bottom, Paste draws the copy. */
	@Test
	public void selectAllThenCutOrCopyAndPaste() throws Exception {
		WordEditor editor = openMemo();
		String memo = text(editor);
		int once = inked(editor);
		menu(editor, R.id.menu_select_all);
		menu(editor, R.id.menu_copy);
		menu(editor, R.id.menu_goto_bottom);
		menu(editor, R.id.menu_paste);
		menu(editor, R.id.menu_goto_top);
		assertTrue(text(editor).startsWith(memo.substring(0, memo.length() - 1) + memo));
		assertTrue("the copy is drawn: " + once + " -> " + inked(editor), inked(editor) > once * 3 / 2);

		menu(editor, R.id.menu_select_all);
		menu(editor, R.id.menu_cut);
		assertEquals("\n", text(editor));
	}

	/** Insert > Table, OK: the 2 x 2 table is drawn with its grid where the cursor was. */
	@Test
	public void anInsertedTableIsDrawnWithItsGrid() throws Exception {
		WordEditor editor = openMemo();
		int plain = inked(editor);
		assertTrue(menu(editor, R.id.menu_insert_table));
		Dialog size = latestDialog();
		((android.app.AlertDialog) size).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		menu(editor, R.id.menu_goto_top);
		assertTrue("the table is drawn: " + plain + " -> " + inked(editor), inked(editor) > plain + 200);
	}

	/** Insert > Link, a text and an address, OK: the link's text is drawn. */
	@Test
	public void anInsertedLinkIsDrawn() throws Exception {
		WordEditor editor = openMemo();
		assertTrue(menu(editor, R.id.menu_insert_link));
		Dialog link = latestDialog();
		((android.widget.EditText) link.findViewById(R.id.display_text)).setText("Example link");
		((android.widget.EditText) link.findViewById(R.id.link_address)).setText("http://example.com");
		((android.app.AlertDialog) link).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(text(editor), text(editor).startsWith("Example linkPlain"));
		assertTrue("the link is drawn in the link style's blue", pixels(editor, true) > 100);
	}

	/**
	 * Format > Font on text that takes its font from the document's defaults: the font box names
	 * that font; All caps ticked, OK, draws the text in capitals.
	 */
	@Test
	public void theFontDialogShowsTheDefaultFontAndSetsAllCaps() throws Exception {
		WordEditor editor = openMemo();
		menu(editor, R.id.menu_select_all);
		int selected = inked(editor);
		menu(editor, R.id.menu_font);
		Dialog font = latestDialog();
		assertEquals("Times New Roman", ((Spinner) font.findViewById(R.id.font_name)).getSelectedItem());
		assertTrue(font.findViewById(R.id.hidden_second).performClick()); // All caps
		((android.app.AlertDialog) font).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(editor.document.getTextDocument().getProperties(0, ElementPropertiesType.spanProperties)
				.getBooleanProperty(SpanProperties.ALL_CAPS, false));
		assertTrue("capitals are drawn: " + selected + " -> " + inked(editor), inked(editor) > selected + 100);
	}

	/** The words the shown views under the view say, and the shown buttons among them. */
	private static void words(android.view.View view, java.util.List<String> words, java.util.List<String> buttons) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			words.add(((TextView) view).getText().toString());
			if (view instanceof Button && !(view instanceof CompoundButton))
				buttons.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				words(((ViewGroup) view).getChildAt(i), words, buttons);
	}

	/**
	 * Format > Font and Paragraph, Insert > Table, Link and Comment, and Find: each dialog says
	 * what its boxes are and shows its own views only.
	 */
	@Test
	public void eachDialogShowsItsOwnViewsWithTheirWords() throws Exception {
		WordEditor editor = openMemo();
		int[] items = {R.id.menu_font, R.id.menu_paragraph, R.id.menu_insert_table, R.id.menu_insert_link,
				R.id.insert_comment, R.id.menu_search};
		String[][] said = {{"Font", "Strikethrough", "Text colour", "Superscript", "Small caps"},
				{"Alignment", "Left indent", "Line spacing", "Widow/Orphan control"}, {"Columns", "Rows"},
				{"Text to display", "Address"}, {"Comment 1"}, {"Find", "Replace"}};
		for (int i = 0; i < items.length; i++) {
			menu(editor, items[i]);
			Dialog dialog = latestDialog();
			java.util.List<String> words = new java.util.ArrayList<>();
			words(dialog.getWindow().getDecorView(), words, new java.util.ArrayList<String>());
			for (String word : said[i])
				assertTrue(WordEditorScreen.name(items[i]) + " says " + word + ": " + words, words.contains(word));
			dialog.dismiss();
			idle();
		}
		menu(editor, R.id.menu_search);
		assertNull("Find shows no spreadsheet fields", latestDialog().findViewById(R.id.find_text));
	}

	/** Back on a changed document: the dialog asks its question, with the editor's three buttons. */
	@Test
	public void theSaveChangesDialogAsksWithItsThreeButtons() throws Exception {
		WordEditor editor = openMemo();
		toolbar(editor, R.id.bullets);
		editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		java.util.List<String> words = new java.util.ArrayList<>();
		java.util.List<String> buttons = new java.util.ArrayList<>();
		words(latestDialog().getWindow().getDecorView(), words, buttons);
		assertTrue(words.toString(), words.contains(editor.getString(R.string.save_changes_title)));
		assertEquals(java.util.Arrays.asList("Save", "Don't save", "Cancel"), buttons);
	}
}
