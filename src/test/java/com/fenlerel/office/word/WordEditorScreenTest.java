/*
 * Robolectric tests that open a plain-text file in the word editor, drive it the way a user does
 * (toolbar buttons, menu items, dialogs, touches, Ctrl shortcuts) and then check both the document
 * model and the pixels the editor view draws. The private helpers read span and paragraph
 * properties of the model at a character position. They also render the view into a bitmap and
 * count its dark or coloured pixels, so a test can compare a count taken before an action with one
 * taken after it. After each action the test calls idle so that work queued on the main looper
 * runs before anything is checked. Native graphics mode is needed so that drawing produces real
 * pixels to count.
 */
package com.fenlerel.office.word;

import static com.fenlerel.office.word.WordEditorScreen.idle;
import static com.fenlerel.office.word.WordEditorScreen.latestDialog;
import static com.fenlerel.office.word.WordEditorScreen.menu;
import static com.fenlerel.office.word.WordEditorScreen.text;
import static com.fenlerel.office.word.WordEditorScreen.toolbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.customUi.SimpleColorPickerExDialog;
import com.fenlerel.customUi.SimpleColorPickerViewEx;
import com.fenlerel.office.OtherApps;
import com.fenlerel.office.R;
import com.fenlerel.office.StartProgram;
import com.fenlerel.office.util.IntRef;
import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The word editor's own buttons and menu items: the formatting toolbar, Copy/Paste from the menu,
 * Special symbols, the text colour picker, a picture from the camera, Select all, the popup bar of
 * a double tap, the popup of a long press by the word and its dictionary lookup, the ranges
 * (bookmarks) list, and the Ctrl
 * shortcuts of a hardware keyboard (Table design: WordTableStylesTest; Word count:
 * SpellingAndWordCountTest).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WordEditorScreenTest {

	/**
	 * Each test gets a fresh directory. Because open always names its file "screen.txt", and
	 * TemporaryFolder.newFile throws if that name already exists, open can be called only once per
	 * test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The content is encoded as US-ASCII, so any character outside ASCII would be written as '?'.
	 * The file is then opened as text/plain through WordEditorScreen.open.
	 */
	private WordEditor open(String content) throws Exception {
		File file = tmp.newFile("screen.txt");
		Files.write(file.toPath(), content.getBytes(StandardCharsets.US_ASCII));
		return WordEditorScreen.open(file, "text/plain");
	}

	private static ElementRangeSink doc(WordEditor editor) {
		return editor.document.getTextDocument();
	}

	/**
	 * Reads the character-level (span) properties in force at that character position of the
	 * model.
	 */
	private static ElementProperties span(WordEditor editor, int position) {
		return doc(editor).getProperties(position, ElementPropertiesType.spanProperties);
	}

	/**
	 * Reads integer paragraph property 209 at the position, or -1 when it is absent. The tests
	 * take any value of 0 or more to mean that the paragraph is in a list, and -1 to mean that it
	 * is not.
	 */
	private static int listId(WordEditor editor, int position) {
		return doc(editor).getProperties(position, ElementPropertiesType.paragraphProperties).getIntProperty(209, -1);
	}

	/**
	 * Draws the view at its current size into an ARGB bitmap. The view must already be laid out,
	 * because Bitmap.createBitmap rejects a width or height of zero.
	 */
	private static Bitmap page(WordEditor editor) {
		WordEditorView view = editor.getEditorView();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Dark (text) pixels of the page. */
	private static int dark(Bitmap bitmap) {
		int count = 0;
		for (int y = 0; y < bitmap.getHeight(); y++)
			for (int x = 0; x < bitmap.getWidth(); x++) {
				int c = bitmap.getPixel(x, y);
				// A pixel counts as dark only when all three channels are below 100. For example,
				// black text (0,0,0) counts, while mid grey (128,128,128) does not.
				if (Color.red(c) < 100 && Color.green(c) < 100 && Color.blue(c) < 100)
					count++;
			}
		return count;
	}

	/** Pixels of the page that are neither white, grey nor black: a highlight or coloured text. */
	private static int tinted(Bitmap bitmap) {
		int count = 0;
		for (int y = 0; y < bitmap.getHeight(); y++)
			for (int x = 0; x < bitmap.getWidth(); x++) {
				int c = bitmap.getPixel(x, y);
				int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
				// The pixel is counted when its largest channel exceeds its smallest by more than
				// 40. Pure blue (0,0,255) has a spread of 255 and counts; light grey (200,200,200)
				// has a spread of 0 and does not; (100,120,140) has a spread of exactly 40 and
				// does not.
				if (Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) > 40)
					count++;
			}
		return count;
	}

	private static void tapListItem(Dialog dialog, int position) throws InterruptedException {
		ListView list = ((AlertDialog) dialog).getListView();
		// Clicking with a view built by the adapter sends the event through the list's item-click
		// listener, as a real tap would. The dialog must be an AlertDialog with a list.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
		idle();
	}

	@Test
	public void toolbarBoldBulletsAndUndoChangeThePage() throws Exception {
		WordEditor editor = open("Alpha beta gamma.\nSecond paragraph.\n");
		com.fenlerel.office.word.view.View view = editor.getEditorView().wordView;
		// This is the count of dark pixels before any formatting, which later assertions compare
		// against.
		int plain = dark(page(editor));
		view.setSelection(0, 5);

		toolbar(editor, R.id.bold);
		assertTrue("Alpha is bold", span(editor, 2).getBooleanProperty(SpanProperties.BOLD, false));
		// The selection is collapsed before each render, so the count reflects the text itself and
		// not a selection drawn over it.
		view.setSelection(0, 0);
		assertTrue("drawn heavier", dark(page(editor)) > plain);
		view.setSelection(0, 5);

		toolbar(editor, R.id.bullets);
		assertTrue("the first paragraph is a list", listId(editor, 2) >= 0);
		// "Alpha beta gamma.\n" takes positions 0 to 17, so position 20 falls on the "c" of
		// "Second paragraph.".
		assertEquals("the second is not", -1, listId(editor, 20));

		// Undo reverses the steps newest first: the first undo removes the list and the second
		// removes the bold.
		toolbar(editor, R.id.undo_button);
		assertEquals("undo takes the list away", -1, listId(editor, 2));
		toolbar(editor, R.id.undo_button);
		assertTrue("and then the bold", !span(editor, 2).getBooleanProperty(SpanProperties.BOLD, false));
		view.setSelection(0, 0);
		// The count only has to come back within plain/50, which is 2% of the original dark
		// pixels.
		assertEquals("the page is plain again", plain, dark(page(editor)), plain / 50);
	}

	@Test
	public void copyThenPasteFromTheMenuDuplicatesTheSelection() throws Exception {
		WordEditor editor = open("Copy me. Rest\n");
		com.fenlerel.office.word.view.View view = editor.getEditorView().wordView;
		// Positions 0 to 8 cover exactly "Copy me." (8 characters).
		view.setSelection(0, 8);
		assertTrue(menu(editor, R.id.menu_copy));
		ClipboardManager clipboard = (ClipboardManager) editor.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Copy me.", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		// indexOf("Rest") is 9, so end is 13, just after "Rest" and before the paragraph mark.
		int end = text(editor).indexOf("Rest") + 4;
		view.setSelection(end, end);
		assertTrue(menu(editor, R.id.menu_paste));
		// The paste may finish asynchronously, so the loop allows up to 50 rounds of idle before
		// the assertion.
		for (int i = 0; i < 50 && !text(editor).startsWith("Copy me. RestCopy me."); i++)
			idle();
		assertTrue(text(editor), text(editor).startsWith("Copy me. RestCopy me."));
	}

	@Test
	public void specialSymbolsInsertsTheChosenSymbol() throws Exception {
		WordEditor editor = open("Year\n");
		// With the cursor at position 0, the symbol goes in front of "Year".
		editor.getEditorView().wordView.setSelection(0, 0);
		assertTrue(menu(editor, R.id.menu_special_symbols));
		Dialog dialog = latestDialog();
		assertTrue("its own dialog, not the breaks: " + dialog, dialog instanceof AlertDialog
				&& !(dialog instanceof TableSizeDialog));
		// The first entry of the symbol list must be "©", which is the entry tapped next.
		assertEquals("©", ((AlertDialog) dialog).getListView().getAdapter().getItem(0).toString());
		tapListItem(dialog, 0);
		assertTrue(text(editor), text(editor).startsWith("©Year"));
	}

	@Test
	public void textColourArrowPicksTheColourOfTheSelection() throws Exception {
		WordEditor editor = open("Colour words\n");
		int before = tinted(page(editor));
		editor.getEditorView().wordView.setSelection(0, 6);
		toolbar(editor, R.id.toolbar_text_color_arrow);
		Dialog dialog = latestDialog();
		assertTrue("colour picker: " + dialog, dialog instanceof SimpleColorPickerExDialog);
		SimpleColorPickerViewEx palette = (SimpleColorPickerViewEx) dialog.findViewById(R.id.simple_color_picker_ex);
		// a tap on the fifth swatch of the fourth row (full blue)
		float x = palette.getWidth() * 4.5f / 6, y = palette.getHeight() * 2.5f / 6;
		// A down event and an up event 50 ms later at the same point make one tap on the swatch.
		long now = SystemClock.uptimeMillis();
		palette.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		palette.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling after OK lets the chosen colour be applied to the selection.
		idle();
		// The test checks only that position 2 has some TEXT_COLOR property, not which colour it
		// is.
		ColorProperty colour = (ColorProperty) span(editor, 2).getProperty(SpanProperties.TEXT_COLOR);
		assertNotNull("the selection has a colour", colour);
		// Collapsing the selection means the coloured pixels come from the text and not from a
		// selection highlight.
		editor.getEditorView().wordView.setSelection(0, 0);
		idle();
		assertTrue("drawn in colour", tinted(page(editor)) > before);
	}

	/** The system's media store: a file the camera is to write is scanned into a content uri. */
	public static class MediaStoreProvider extends android.content.ContentProvider {
		static String scanned;

		@Override
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			// Every call, whatever its method, records arg and answers with the same fixed content
			// uri under EXTRA_STREAM.
			scanned = arg;
			android.os.Bundle out = new android.os.Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		@Override
		public boolean onCreate() {
			// Returning true reports the provider as loaded. The remaining operations are stubs:
			// query and insert return null, and delete and update report 0 rows.
			return true;
		}

		@Override
		public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, android.content.ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * An activity must declare CATEGORY_DEFAULT as well as the action to be found for an implicit
	 * startActivity.
	 */
	private static IntentFilter cameraFilter() {
		IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}

	@Test
	public void pictureFromTheCameraIsInsertedWhenTheCameraReturnsNoExtras() throws Exception {
		// a camera application
		ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
		// Registering the activity together with its capture filter lets the editor's
		// ACTION_IMAGE_CAPTURE intent resolve to a camera.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addIntentFilterForActivity(camera, cameraFilter());
		// The stub is installed under the media store's authority, so the editor's calls there
		// reach MediaStoreProvider.
		org.robolectric.Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		WordEditor editor = open("Photo\n");
		editor.getEditorView().wordView.setSelection(5, 5);
		assertTrue(menu(editor, R.id.menu_insert_picture_camera));
		Intent capture = shadowOf(editor).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// the camera writes the picture where it was asked (the media store's file) and answers
		// with no extras
		assertNotNull("a place for the picture", capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// An 8×6 black JPEG is written at the path the provider received. This happens before the
		// result is delivered, so the file is there when the editor reads the result.
		ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", new File(MediaStoreProvider.scanned));
		// The result intent is empty, so the editor has to rely on the output location it asked
		// for.
		shadowOf(editor).receiveResult(capture, Activity.RESULT_OK, new Intent());
		idle();
		boolean found = false;
		// Every position is scanned for a GRAPHIC_ID of 0 or more, so the test does not depend on
		// exactly where the picture lands.
		for (int i = 0; i < doc(editor).getLength(); i++)
			found |= span(editor, i).getIntProperty(SpanProperties.GRAPHIC_ID, -1) >= 0;
		assertTrue("the picture is in the text: " + text(editor), found);
	}

	@Test
	public void selectAllDrawsItsHighlight() throws Exception {
		WordEditor editor = open("Everything here is selected.\nAnd this line.\n");
		editor.getEditorView().wordView.setSelection(0, 0);
		// The selection is collapsed and the looper idled before the baseline, so the baseline has
		// no highlight in it.
		idle();
		int before = tinted(page(editor));
		assertTrue(menu(editor, R.id.menu_select_all));
		com.fenlerel.office.word.view.View view = editor.getEditorView().wordView;
		assertEquals(0, view.getSelectionStart());
		// up to the last paragraph mark, which the text never hands out
		assertEquals(doc(editor).getLength() - 1, view.getSelectionEnd());
		// The highlight has to add more than 500 coloured pixels to the baseline.
		assertTrue("the selection is drawn: " + before + " -> " + tinted(page(editor)),
				tinted(page(editor)) > before + 500);
	}

	/** Whether the column x of the page is dark from y for the height h (the cursor's bar). */
	private static boolean bar(Bitmap bitmap, int x, int y, int h) {
		// Walks h pixels down column x from row y and fails on the first pixel whose red channel
		// is above 100. If y + h runs past the bitmap's height, getPixel throws.
		for (int i = 0; i < h; i++)
			if (Color.red(bitmap.getPixel(x, y + i)) > 100)
				return false;
		return true;
	}

	@Test
	public void aTapOnThePageDrawsTheCursorThereAndTypingMovesIt() throws Exception {
		WordEditor editor = open("Some words on the first line.\nA second line.\n");
		WordEditorView view = editor.getEditorView();
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 95, 50, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 95, 50, 0));
		idle();
		// getCursorScreenPos fills these holders with the cursor's coordinates in view pixels.
		IntRef x = new IntRef();
		IntRef y = new IntRef();
		view.wordView.getCursorScreenPos(x, y);
		// The cursor box's height is scaled into view pixels, so it can be compared with the tap's
		// y.
		int h = view.wordView.scaleYToView(view.wordView.getCursorBox().getHeight());
		// x must be within 5 pixels of 95, and the rows from y up to y + h must contain 50.
		assertTrue("the cursor stands where the tap was: " + x._value + "," + y._value + "+" + h,
				Math.abs(x._value - 95) < 6 && y._value <= 50 && 50 < y._value + h);
		assertTrue("the cursor is drawn at " + x._value + "," + y._value, bar(page(editor), x._value, y._value, h));
		int before = x._value;
		WordEditorScreen.type(view, "XYZ");
		view.wordView.getCursorScreenPos(x, y);
		assertTrue("typing moves it right: " + before + " -> " + x._value, x._value > before);
		assertTrue("drawn there", bar(page(editor), x._value, y._value, h));
	}

	@Test
	public void ctrlAThenCtrlCPutsTheDocumentOnTheClipboard() throws Exception {
		WordEditor editor = open("All of this text.\nAnd more.\n");
		WordEditorView view = editor.getEditorView();
		// the user taps the page, which takes the keyboard's focus
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, 50, 0));
		idle();
		// Key shortcuts reach the page only once it holds focus, which the tap gives it.
		assertTrue("the page has the focus", view.hasFocus());
		// a Ctrl combination goes to the window's shortcut dispatch, as the platform's input
		// stage sends it
		for (int key : new int[] {KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_C}) {
			KeyEvent down = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, key, 0,
					KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON);
			// A return value of true means the window consumed the shortcut. A is sent first so
			// that C copies the whole selection.
			assertTrue(editor.getWindow().getDecorView().dispatchKeyShortcutEvent(down));
			idle();
		}
		ClipboardManager clipboard = (ClipboardManager) editor.getSystemService(Context.CLIPBOARD_SERVICE);
		// trim drops trailing whitespace such as a line break before the clip's text is compared.
		assertEquals("All of this text.\nAnd more.", clipboard.getPrimaryClip().getItemAt(0).getText().toString().trim());
	}

	@Test
	public void aDoubleTapOnThePageShowsThePopupBarByTheWordWhosePastePastes() throws Exception {
		WordEditor editor = open("Some words here.\n");
		ClipboardManager clipboard = (ClipboardManager) editor.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clipboard is filled in advance so that the bar's Paste has something to insert.
		clipboard.setPrimaryClip(android.content.ClipData.newPlainText("text", "Pasted "));
		// The fixed touch coordinates below assume the page is at 100% zoom.
		assertTrue(menu(editor, R.id.menu_zoom_100));
		// a double tap on "words"
		WordEditorView view = editor.getEditorView();
		for (int tap = 0; tap < 2; tap++) {
			long now = SystemClock.uptimeMillis();
			view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 230, 154, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 230, 154, 0));
			// Advancing the looper only 100 ms between taps keeps the second tap within the
			// double-tap timeout.
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		}
		idle();
		android.widget.PopupWindow bar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue("the popup bar is shown", bar != null && bar.isShowing());
		// its window over the word, its bottom edge within a line of the tap, and the two handles
		// drawn under the word's highlight
		android.view.WindowManager.LayoutParams at = (android.view.WindowManager.LayoutParams) bar.getContentView()
				.getRootView().getLayoutParams();
		// The view's offset in its window turns the tap point into the window coordinates that the
		// popup's layout params use.
		int[] origin = new int[2];
		view.getLocationInWindow(origin);
		android.view.View content = bar.getContentView();
		// The bar must span the tap's x, and its bottom edge (at.y plus its height) must lie
		// within 26 pixels of the tap's y.
		assertTrue("bar at " + at.x + "," + at.y, at.x <= origin[0] + 230 && origin[0] + 230 <= at.x + content.getWidth()
				&& Math.abs(at.y + content.getHeight() - origin[1] - 154) <= 26);
		// The crop is a 90×20 region starting at (190,192), below the word. More than 600 coloured
		// pixels there are taken as the two handles.
		assertTrue("handles under the word", tinted(Bitmap.createBitmap(page(editor), 190, 192, 90, 20)) > 600);
		android.view.View paste = bar.getContentView().findViewById(R.id.popup_paste);
		// A width of 0 would mean Paste is shown but squeezed off the bar.
		assertTrue("it offers Paste, with room on the bar: " + paste.getWidth(), paste.isShown() && paste.getWidth() > 0);
		paste.performClick();
		idle();
		assertTrue(text(editor), text(editor).contains("Pasted "));
	}

	@Test
	@Config(shadows = StartProgram.Keyboard.class)
	public void aLongPressOnAWordShowsThePopupByItWhoseDictionaryLooksTheWordUp() throws Exception {
		OtherApps.install("com.fenlerel.msdict.dictionaries");
		WordEditor editor = open("Thiss sentense has errrors in it.\n");
		assertTrue(menu(editor, R.id.menu_zoom_100));

		// a long press on "Thiss" (the keyboard, asked to show, stays hidden)
		WordEditorView page = editor.getEditorView();
		long now = SystemClock.uptimeMillis();
		page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 170, 154, 0));
		// Holding the press for 600 ms before the up event gives the long-press detection time to
		// fire.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
		page.dispatchTouchEvent(MotionEvent.obtain(now, now + 600, MotionEvent.ACTION_UP, 170, 154, 0));
		idle();
		android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue("the popup shows", popup != null && popup.isShowing());
		// its window is placed over the pressed point, its bottom edge within a line of it
		android.view.WindowManager.LayoutParams at = (android.view.WindowManager.LayoutParams) popup.getContentView()
				.getRootView().getLayoutParams();
		int[] origin = new int[2];
		page.getLocationInWindow(origin);
		// These are the pressed point's coordinates in the window.
		int x = origin[0] + 170;
		int y = origin[1] + 154;
		android.view.View content = popup.getContentView();
		assertTrue("popup at " + at.x + "," + at.y + " for " + x + "," + y, at.x <= x && x <= at.x + content.getWidth()
				&& Math.abs(at.y + content.getHeight() - y) <= 26);

		// Dictionary, then the dictionary chosen, asks the app for the word
		content.findViewById(R.id.lookup_dictionary_popup_option).performClick();
		idle();
		ListView dictionaries = (ListView) latestDialog().findViewById(R.id.list);
		int thesaurus = 0;
		// The loop looks for "Thesaurus" by its text. If the entry is missing, it runs past the
		// end of the adapter and throws.
		while (!dictionaries.getAdapter().getItem(thesaurus).toString().equals("Thesaurus"))
			thesaurus++;
		shadowOf(dictionaries).performItemClick(thesaurus);
		idle();
		// The dictionary choice is checked through the exact uri of the activity started, which
		// carries the pressed word "Thiss".
		assertEquals("msdict:en?variants&txt=Thiss", shadowOf(editor).getNextStartedActivity().getDataString());
	}

	@Test
	public void rangesListGoesToTheBookmarkChosen() throws Exception {
		WordEditor editor = open("First words and second words\n");
		com.fenlerel.office.word.view.View view = editor.getEditorView().wordView;
		// "First " and "words " take positions 0 to 11 and "and " takes 12 to 15, so 16 to 22
		// selects "second".
		view.setSelection(16, 22);
		view.addBookmark("Second");
		// The cursor is moved away from the bookmark first, so the jump back can be seen.
		view.setSelection(0, 0);
		assertTrue(menu(editor, R.id.menu_ranges));
		Dialog dialog = latestDialog();
		assertTrue("ranges list: " + dialog, dialog instanceof RangesListDialog);
		ListView list = (ListView) dialog.findViewById(R.id.list);
		assertEquals("Second", list.getAdapter().getItem(0).toString());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getItemIdAtPosition(0));
		idle();
		assertTrue("the list closes", !dialog.isShowing());
		// Choosing the bookmark restores exactly the range that was saved under it.
		assertEquals(16, view.getSelectionStart());
		assertEquals(22, view.getSelectionEnd());
	}
}
