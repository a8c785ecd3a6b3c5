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
		Bitmap bitmap = page(editor);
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

	/** The editor view as it draws itself. */
	private static Bitmap page(WordEditor editor) {
		WordEditorView view = editor.getEditorView();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** An underlined word of an opened .rtf is drawn with a line under it. */
	@Test
	public void anUnderlinedWordIsDrawnWithALineUnderIt() throws Exception {
		File file = tmp.newFile("under.rtf");
		Files.write(file.toPath(), "{\\rtf1\\ansi Plain {\\ul under} text.\\par}".getBytes(StandardCharsets.US_ASCII));
		WordEditor editor = WordEditorScreen.open(file, "text/rtf");
		menu(editor, R.id.menu_zoom_100);
		Bitmap page = page(editor);
		int white = Color.WHITE, grey = page.getPixel(1, 1), line = 0, left = 0, longest = 0;
		for (int y = 0; y < page.getHeight(); y++)
			for (int x = 0, run = 0; x < page.getWidth(); x++) {
				int c = page.getPixel(x, y);
				run = c != white && c != grey ? run + 1 : 0;
				if (run > longest) { longest = run; line = y; left = x - run + 1; }
			}
		assertTrue("a line as long as the word is drawn: " + longest, longest > 40);
		int above = 0, below = 0;
		for (int d = 3; d < 12; d++)
			for (int x = left; x < left + longest; x++) {
				above += page.getPixel(x, line - d) != white ? 1 : 0;
				below += page.getPixel(x, line + d) != white ? 1 : 0;
			}
		assertTrue("under the word, not through it: " + above + " above, " + below + " below", above > 50 && below == 0);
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

	/**
	 * Insert shape (W5) opens the shape gallery with its six groups, each a label and a grid; a star
	 * chosen there is inserted with the star's outline and drawn, and Undo takes it away again.
	 */
	@Test
	public void aStarChosenInTheShapeGalleryIsTheStar() throws Exception {
		WordEditor editor = openMemo();
		int plain = inked(editor);
		assertTrue(menu(editor, R.id.menu_insert_shape));
		Dialog gallery = latestDialog();
		assertTrue("shape gallery: " + gallery, gallery instanceof ShapeGalleryDialog);
		ViewGroup groups = (ViewGroup) gallery.findViewById(R.id.groupsContainer);
		assertEquals(12, groups.getChildCount());
		assertEquals("the basic shapes", 32, ((GridView) groups.getChildAt(3)).getAdapter().getCount());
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
		assertTrue("the gallery closes", !gallery.isShowing());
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
		toolbar(editor, R.id.undo_button);
		toolbar(editor, R.id.undo_button);
		assertTrue("undone: " + text(editor), text(editor).startsWith("Plain bold text."));
		assertEquals("undone, the page is as before", plain, inked(editor), plain / 20);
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

	/** Whether the page's pixel is dark, other than the grey around the page. */
	private static boolean ink(Bitmap page, int x, int y) {
		int c = page.getPixel(x, y);
		return Color.red(c) < 128 && c != page.getPixel(1, 1);
	}

	/** The rows [top, bottom) of each line of dark ink on the page, in order. */
	private static java.util.List<int[]> lines(Bitmap page) {
		java.util.List<int[]> lines = new java.util.ArrayList<>();
		for (int y = 0, top = -1; y <= page.getHeight(); y++) {
			boolean ink = false;
			for (int x = 0; y < page.getHeight() && x < page.getWidth() && !ink; x++)
				ink = ink(page, x, y);
			if (ink && top < 0)
				top = y;
			else if (!ink && top >= 0) {
				lines.add(new int[] {top, y});
				top = -1;
			}
		}
		return lines;
	}

	/**
	 * The ink boxes {left, top, right, bottom} of the line's label (the ink before the first gap
	 * of five columns) and of the whole line.
	 */
	private static int[][] labelAndLine(Bitmap page, int[] line) {
		int[][] boxes = {{-1, page.getHeight(), 0, 0}, {-1, page.getHeight(), 0, 0}};
		for (int x = 0, gap = 0, box = 0; x < page.getWidth(); x++) {
			boolean ink = false;
			for (int y = line[0]; y < line[1]; y++)
				if (ink(page, x, y)) {
					ink = true;
					for (int b = box; b < 2; b++) {
						boxes[b][1] = Math.min(boxes[b][1], y);
						boxes[b][3] = Math.max(boxes[b][3], y + 1);
					}
				}
			if (ink) {
				for (int b = box; b < 2; b++) {
					boxes[b][0] = boxes[b][0] < 0 ? x : boxes[b][0];
					boxes[b][2] = x + 1;
				}
				gap = 0;
			} else if (boxes[0][0] >= 0 && ++gap == 5)
				box = 1;
		}
		return boxes;
	}

	/**
	 * Bullet list, then a tap on the second paragraph and Numbered list: the bullet and the "1."
	 * are drawn at the text's size, and the paragraph tapped is the one numbered.
	 */
	@Test
	public void listLabelsAreDrawnAtTheTextsSizeAndNumberedListNumbersTheParagraphTapped() throws Exception {
		WordEditor editor = openMemo();
		toolbar(editor, R.id.bullets);
		Bitmap page = page(editor);
		java.util.List<int[]> lines = lines(page);
		int[][] bullet = labelAndLine(page, lines.get(0));
		// the text's height: the ink of the first line, "Plain bold text." (no descender)
		int h = bullet[1][3] - bullet[1][1];
		int bulletArea = (bullet[0][2] - bullet[0][0]) * (bullet[0][3] - bullet[0][1]);
		assertTrue("the bullet is drawn at the text's size: " + bulletArea + " pixels, text " + h + " high",
				bulletArea * 32 >= h * h);
		int[] second = lines.get(1);
		int[][] boxes = labelAndLine(page, second);
		WordEditorView view = editor.getEditorView();
		int x = (boxes[1][0] + boxes[1][2]) / 2, y = (second[0] + second[1]) / 2;
		long now = android.os.SystemClock.uptimeMillis();
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
		idle();
		toolbar(editor, R.id.numbering);
		int paragraph = text(editor).indexOf("Second");
		int first = editor.document.getTextDocument().getProperties(0, ElementPropertiesType.paragraphProperties).getIntProperty(209, -1);
		int numbered = editor.document.getTextDocument().getProperties(paragraph, ElementPropertiesType.paragraphProperties).getIntProperty(209, -1);
		assertTrue("the second paragraph is numbered, the first keeps its bullet: " + first + ", " + numbered,
				numbered >= 0 && first >= 0 && numbered != first);
		page = page(editor);
		// the lines whose label stands where the bullet stands: the bullet's, then the number's
		java.util.List<int[][]> labelled = new java.util.ArrayList<>();
		for (int[] line : lines(page))
			if (Math.abs(labelAndLine(page, line)[0][0] - bullet[0][0]) <= 3)
				labelled.add(labelAndLine(page, line));
		assertEquals("two lines with labels", 2, labelled.size());
		int[][] number = labelled.get(1);
		assertTrue("\"1.\" is drawn at the text's size: " + (number[0][3] - number[0][1]) + " high, text " + h,
				(number[0][3] - number[0][1]) * 4 >= h * 3);
	}

	/**
	 * A .doc from another program (LibreOffice) with a bulleted and a numbered list: it opens with
	 * its labels drawn before the items, three bullets (dots, not a missing glyph's box), then the
	 * numbers 1. 2. 3.
	 */
	@Test
	public void aDocsListsAreDrawnWithTheirBulletsAndNumbers() throws Exception {
		File file = tmp.newFile("lists.doc");
		Files.copy(getClass().getResourceAsStream("/word/lists.doc"), file.toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		WordEditor editor = WordEditorScreen.open(file, "application/msword");
		menu(editor, R.id.menu_zoom_75);
		Bitmap page = page(editor);
		java.util.List<int[]> lines = lines(page);
		// the items: the lines whose ink starts right of where the first line ("Bullets:") starts
		int left = labelAndLine(page, lines.get(0))[1][0];
		java.util.List<int[][]> items = new java.util.ArrayList<>();
		for (int[] line : lines)
			if (labelAndLine(page, line)[1][0] > left + 10)
				items.add(labelAndLine(page, line));
		assertEquals("six items with labels", 6, items.size());
		for (int i = 0; i < 6; i++) {
			int[][] item = items.get(i);
			int label = item[0][3] - item[0][1], text = item[1][3] - item[1][1];
			assertTrue("item " + i + "'s label stands before its text", item[0][2] + 10 < item[1][2]);
			if (i < 3)
				assertTrue("a bullet, " + label + " high, a dot by the text " + text + " high", label * 2 <= text);
			else
				assertTrue("a number, " + label + " high by the text " + text + " high", label * 2 > text);
		}
	}
}
