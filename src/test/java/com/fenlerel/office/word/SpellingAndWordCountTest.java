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
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlerel.office.OtherApps;
import com.fenlerel.office.R;
import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.properties.elementsTree.ElementsTreeIterator;
import com.fenlerel.office.word.documentModel.properties.elementsTree.IElementsTree;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
 * the selection; the spell check runs in the background against the spell checker app (its
 * stand-in installed), marks the misspelled words at their positions, offers the
 * app's suggestions on the spelling bar, and rechecks pasted text while the marks after it move.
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

    @Test
    public void misspelledWordsAreMarkedSuggestedAndRecheckedAfterTyping() throws Exception
    {
        OtherApps.install("com.fenlerel.spellchecker");
        WordEditor editor = open("The quick brwn fox\nIt is wrogn here.\n");
        assertEquals("{10=brwn, 25=wrogn}", awaitMarks(editor, "{10=brwn, 25=wrogn}").toString());

        // the page draws the marked words with a red line under them, at 100%
        assertTrue(menu(editor, R.id.menu_zoom_100));
        WordEditorView page = editor.getEditorView();
        Bitmap drawn = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        page.draw(new Canvas(drawn));
        int red = 0;
        for (int y = 0; y < drawn.getHeight(); y++)
            for (int x = 0; x < drawn.getWidth(); x++)
                red += drawn.getPixel(x, y) == Color.RED ? 1 : 0;
        assertTrue("red lines drawn: " + red, red > 20);

        // the spelling bar offers the app's suggestions for the marked word at the cursor
        editor.getEditorView().wordView.setSelection(26, 26);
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
        assertEquals("wrong brown wrung ", offered.toString());
        // a tap on the first suggestion puts it in the word's place
        for (int j = 0; j < bar.getChildCount(); j++)
            if (bar.getChildAt(j) instanceof CheckedTextView && "wrong".equals(((CheckedTextView) bar.getChildAt(j)).getText().toString()))
                bar.getChildAt(j).performClick();
        idle();
        String text = WordEditorScreen.text(editor);
        assertTrue(text, text.contains("It is wrong here."));

        // a misspelled word pasted at the start (copied in another app) is checked; the earlier
        // marks move with the text
        ((ClipboardManager) editor.getSystemService(Context.CLIPBOARD_SERVICE))
            .setPrimaryClip(ClipData.newPlainText("", "Nwe "));
        editor.getEditorView().wordView.setSelection(0, 0);
        assertTrue(menu(editor, R.id.menu_paste));
        assertEquals("{0=Nwe, 14=brwn}", awaitMarks(editor, "{0=Nwe, 14=brwn}").toString());
    }
}
