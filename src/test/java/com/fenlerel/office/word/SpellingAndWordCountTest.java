package com.fenlerel.office.word;

import static com.fenlerel.office.word.WordEditorScreen.idle;
import static com.fenlerel.office.word.WordEditorScreen.latestDialog;
import static com.fenlerel.office.word.WordEditorScreen.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlerel.office.OtherApps;
import com.fenlerel.office.R;
import com.fenlerel.office.util.IntRef;
import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.properties.elementsTree.ElementsTreeIterator;
import com.fenlerel.office.word.documentModel.properties.elementsTree.IElementsTree;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * W7 in WordEditor, opened from its launcher: Word count from the menu counts the document and
 * the selection; the spell check of a .docx runs in the background against the spell checker app
 * (its stand-in installed), marks the misspelled words at their positions, which the screen shows
 * with a red line under each, offers the app's suggestions on the spelling bar, and rechecks
 * pasted text while the marks after it move.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpellingAndWordCountTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private WordEditor open(String text) throws Exception
    {
        File file = tmp.newFile("letter.txt");
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return WordEditorScreen.open(file, "text/plain");
    }

    private static String text(Dialog dialog, int id)
    {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void wordCountCountsTheDocumentAndTheSelection() throws Exception
    {
        WordEditor editor = open("The quick brwn fox\nIt is wrogn here.\n");
        com.fenlerel.office.word.view.View view = editor.getEditorView().wordView;
        view.setSelection(0, "The quick brwn fox".length());
        assertTrue(menu(editor, R.id.menu_word_count));
        Dialog dialog = latestDialog();
        assertTrue("word count: " + dialog, dialog instanceof WordStatisticsDialog);
        assertEquals("the selection's column is shown", View.VISIBLE,
            dialog.findViewById(R.id.secondaryStatistics).getVisibility());
        for (int i = 0; i < 50 && !("8".equals(text(dialog, R.id.wordStartsPrimary))
            && "4".equals(text(dialog, R.id.wordStartsSecondary))); i++)
            idle();
        // words, characters without spaces and with them, paragraphs
        assertEquals("8", text(dialog, R.id.wordStartsPrimary));
        assertEquals("29", text(dialog, R.id.wordCountPrimary));
        assertEquals("35", text(dialog, R.id.totalCountPrimary));
        assertEquals("2", text(dialog, R.id.paragraphCountPrimary));
        assertEquals("4", text(dialog, R.id.wordStartsSecondary));
        assertEquals("15", text(dialog, R.id.wordCountSecondary));
        assertEquals("18", text(dialog, R.id.totalCountSecondary));
    }

    /** The marks of the misspelled words, position to word, read under the painter's lock. */
    private static Map<Integer, String> marks(WordEditor editor)
    {
        com.fenlerel.office.word.view.View view = editor.getEditorView().wordView;
        ElementRangeSink text = editor.document.getTextDocument();
        Map<Integer, String> marks = new TreeMap<Integer, String>();
        if (!view.isSpellCheckActive())
            return marks;
        view.getElementsTreeLock().lock();
        try
        {
            IElementsTree<Integer> tree = view.getMisspellings();
            ElementsTreeIterator<Integer> it = tree.listIterator(0);
            while (it.hasNext())
            {
                int pos = it.nextPosition();
                int length = it.next();
                marks.put(pos, text.getText(pos, length).toString());
            }
        }
        finally
        {
            view.getElementsTreeLock().unlock();
        }
        return marks;
    }

    private static Map<Integer, String> awaitMarks(WordEditor editor, String expected) throws Exception
    {
        Map<Integer, String> marks = marks(editor);
        for (int i = 0; i < 60 && !expected.equals(marks.toString()); i++)
        {
            idle();
            marks = marks(editor);
        }
        return marks;
    }

    /**
     * The window's pixels under the text from start to end: the cursor's x at each end, and the
     * lower half of its line to just under it (a tap put the cursor on the page).
     */
    private static Rect under(WordEditor editor, int start, int end) throws InterruptedException
    {
        com.fenlerel.office.word.view.View view = editor.getEditorView().wordView;
        int[] origin = new int[2];
        editor.getEditorView().getLocationInWindow(origin);
        IntRef x = new IntRef();
        IntRef y = new IntRef();
        view.setSelection(end, end);
        idle();
        view.getCursorScreenPos(x, y);
        int right = origin[0] + x._value;
        view.setSelection(start, start);
        idle();
        view.getCursorScreenPos(x, y);
        int height = view.scaleYToView(view.getCursorBox().getHeight());
        return new Rect(origin[0] + x._value, origin[1] + y._value + height / 2, right, origin[1] + y._value + height + 3);
    }

    private static int red(Bitmap screen, Rect area)
    {
        int red = 0;
        for (int y = area.top; y < area.bottom; y++)
            for (int x = area.left; x < area.right; x++)
            {
                int c = screen.getPixel(x, y);
                red += Color.red(c) > 200 && Color.green(c) < 60 && Color.blue(c) < 60 ? 1 : 0;
            }
        return red;
    }

    @Test
    public void misspelledWordsAreUnderlinedSuggestedAndRecheckedAfterPasting() throws Exception
    {
        OtherApps.install("com.fenlerel.spellchecker");
        File file = tmp.newFile("typos.docx");
        Files.copy(getClass().getResourceAsStream("/typos.docx"), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        WordEditor editor = WordEditorScreen.open(file, "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        assertEquals("{0=Thiss, 6=sentense, 19=errrors}", awaitMarks(editor, "{0=Thiss, 6=sentense, 19=errrors}").toString());

        // the screen shows a red line under each misspelled word ("Thiss sentense has errrors in
        // it."), none under "has"
        WordEditorView page = editor.getEditorView();
        long now = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 60, 50, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 60, 50, 0));
        idle();
        Rect[] words = {under(editor, 0, 5), under(editor, 6, 14), under(editor, 15, 18), under(editor, 19, 26)};
        View window = editor.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        for (int i : new int[] {0, 1, 3})
            assertTrue("red under misspelled word " + i, red(screen, words[i]) >= words[i].width() / 2);
        assertEquals("none under has", 0, red(screen, words[2]));

        // the spelling bar offers the app's suggestions for the marked word at the cursor
        editor.getEditorView().wordView.setSelection(0, 0);
        assertTrue(menu(editor, R.id.menu_spell));
        LinearLayout bar = editor.getNavigationContainer();
        StringBuilder offered = new StringBuilder();
        for (int i = 0; i < 50 && offered.length() == 0; i++)
        {
            idle();
            for (int j = 0; j < bar.getChildCount(); j++)
                if (bar.getChildAt(j) instanceof CheckedTextView)
                    offered.append(((CheckedTextView) bar.getChildAt(j)).getText()).append(' ');
        }
        assertEquals("This His These Thing Think ", offered.toString());
        // a tap on the first suggestion puts it in the word's place
        for (int j = 0; j < bar.getChildCount(); j++)
            if (bar.getChildAt(j) instanceof CheckedTextView && "This".equals(((CheckedTextView) bar.getChildAt(j)).getText().toString()))
                bar.getChildAt(j).performClick();
        idle();
        String text = WordEditorScreen.text(editor);
        assertTrue(text, text.startsWith("This sentense has errrors in it."));

        // a misspelled word pasted at the start (copied in another app) is checked; the earlier
        // marks move with the text
        ((ClipboardManager) editor.getSystemService(Context.CLIPBOARD_SERVICE))
            .setPrimaryClip(ClipData.newPlainText("", "Nwe "));
        editor.getEditorView().wordView.setSelection(0, 0);
        assertTrue(menu(editor, R.id.menu_paste));
        assertEquals("{0=Nwe, 9=sentense, 22=errrors}", awaitMarks(editor, "{0=Nwe, 9=sentense, 22=errrors}").toString());
    }
}
