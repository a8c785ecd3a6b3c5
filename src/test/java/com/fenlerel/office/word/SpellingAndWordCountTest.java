package com.fenlerel.office.word;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenlerel.office.word.convert.txt.TxtImporter;
import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.RecoveryListener;
import com.fenlerel.office.word.documentModel.implementation.DocumentModelImpl;
import com.fenlerel.office.word.documentModel.properties.elementsTree.ElementsTree;
import com.fenlerel.office.word.documentModel.properties.elementsTree.ElementsTreeIterator;
import com.fenlerel.tempFiles.TempFileManager;
import com.fenlerel.view.textservice.SentenceSuggestionsInfo;
import com.fenlerel.view.textservice.SettingsInfo;
import com.fenlerel.view.textservice.SpellChecker;
import com.fenlerel.view.textservice.SuggestionsInfo;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * W7 on a document opened from a .txt: the word count of a selection, and the spell check, which
 * runs in the background against the spell checker app (played here by its bound service, as in
 * S29): the misspelled words are marked at their positions, suggestions are asked for one of
 * them, and an edit rechecks the changed text while the marks after it move along. This drives
 * BackgroundTextScanner as WordEditor.showWordStatistics does and SpellCheckController2 as
 * SpellCheckController.attach does.
 */
@RunWith(RobolectricTestRunner.class)
public class SpellingAndWordCountTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SpellCheckController2 checker;

    /** Opens a .txt the way WordEditor does for text files. */
    private DocumentModelImpl openText(String text) throws Exception
    {
        File file = tmp.newFile("letter.txt");
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        TempFileManager tempFiles = new TempFileManager(tmp.newFolder());
        DocumentModelImpl document = new DocumentModelImpl(tempFiles, name -> {
            throw new FileNotFoundException(name);
        }, true);
        TxtImporter importer = new TxtImporter("UTF-8");
        document.setConverter(importer);
        final CountDownLatch done = new CountDownLatch(1);
        final Throwable[] error = new Throwable[1];
        importer.detectFormat(file);
        importer.startImport(tempFiles, document.getHelper(), new RecoveryListener()
        {
            public String requestPassword() { return null; }
            public void onProgressChanged(int progress) { }
            public void onDocumentReady() { done.countDown(); }
            public void onDocumentLoadCancelled() { done.countDown(); }
            public void onLoadError(Throwable e) { error[0] = e; done.countDown(); }
        });
        assertTrue("import timed out", done.await(30, TimeUnit.SECONDS));
        if (error[0] != null)
            throw new AssertionError(error[0]);
        return document;
    }

    /** The marks of the misspelled words, position to word, read under the checker's lock. */
    private static Map<Integer, String> marks(SpellCheckController2 checker, ElementRangeSink text)
    {
        Map<Integer, String> marks = new TreeMap<Integer, String>();
        checker.getLock().lock();
        try
        {
            ElementsTreeIterator<Integer> it = checker.getElementsTree().listIterator(0);
            while (it.hasNext())
            {
                int pos = it.nextPosition();
                int length = it.next();
                marks.put(pos, text.getText(pos, length).toString());
            }
        }
        finally
        {
            checker.getLock().unlock();
        }
        return marks;
    }

    /** Lets the main thread (the app's service, the binding) and the clock run until a pass ends. */
    private static void awaitPass(BlockingQueue<Object> passes) throws Exception
    {
        // the checker starts one second after the last change
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        for (int i = 0; i < 1000; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (passes.poll(10, TimeUnit.MILLISECONDS) != null)
                return;
        }
        throw new AssertionError("no spell check pass ended");
    }

    @After
    public void stopChecker()
    {
        if (checker != null)
            checker.stop();
    }

    @Test
    public void selectionScannerCountsWordsAndCharacters() throws Exception
    {
        DocumentModelImpl document = openText("The quick brwn fox\nIt is wrogn here.\n");
        // the selection's scanner, as WordEditor.showWordStatistics starts it
        BackgroundTextScanner scanner = new BackgroundTextScanner(document.getTextDocument(), null, 0,
            document.getTextDocument().getLength());
        final CountDownLatch finished = new CountDownLatch(1);
        scanner.setListener(new BackgroundTextScanner.ScanListener()
        {
            public void onScanProgress(WordCounter sink, BackgroundTextScanner source)
            {
                // told when the scan starts (all zero) and when it has ended
                if (sink.getWordStarts() > 0)
                    finished.countDown();
            }
        });
        scanner.start();
        assertTrue("the count did not end", finished.await(10, TimeUnit.SECONDS));
        WordCounter counts = scanner.getSink();
        synchronized (counts)
        {
            assertEquals(8, counts.getWordStarts());
            // characters without spaces, and with them
            assertEquals(29, counts.getWordCount());
            assertEquals(35, counts.getTotalCount());
        }
        scanner.stop();
    }

    @Test
    public void misspelledWordsAreMarkedSuggestedAndRecheckedAfterAnEdit() throws Exception
    {
        SpellCheckerApp app = new SpellCheckerApp();
        DocumentModelImpl document = openText("The quick brwn fox\nIt is wrogn here.\n");
        final ElementRangeSink text = document.getTextDocument();

        final BlockingQueue<Object> passes = new LinkedBlockingQueue<Object>();
        checker = new SpellCheckController2(text, new SpellCheckController2.TreeUpdateListener()
        {
            public void onTreeChanged(ElementsTree<Integer> misspelledTree)
            {
                passes.add(misspelledTree);
            }
        });
        final List<String> suggestions = new ArrayList<String>();
        SpellChecker.SpellCheckerListener suggestionListener = new SpellChecker.SpellCheckerListener()
        {
            public void onSuggestions(SuggestionsInfo[] results) { }
            public void onSentenceSuggestions(SentenceSuggestionsInfo[] results)
            {
                SuggestionsInfo info = results[0].getSuggestionsInfo(0);
                for (int i = 0; i < info.getSuggestionsCount(); i++)
                    suggestions.add(info.getSuggestionAt(i));
            }
            public void onInstalledDictionaries(String[] dictionaries) { }
            public void onSettings(SettingsInfo settings) { }
        };
        checker.startSession(RuntimeEnvironment.getApplication(), suggestionListener);
        // the session binds to the app's service
        for (int i = 0; i < 500 && checker.currentSession.isSessionDisconnected(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse("the spell checker service was not bound", checker.currentSession.isSessionDisconnected());

        awaitPass(passes);
        Map<Integer, String> expected = new TreeMap<Integer, String>();
        expected.put(10, "brwn");
        expected.put(25, "wrogn");
        assertEquals(expected, marks(checker, text));
        assertTrue(app.asked.toString(), app.asked.containsAll(Arrays.asList("The", "quick", "brwn", "fox", "wrogn", "here")));

        // the suggestions for the marked word, as the spelling bar asks for them
        checker.suggestWord(RuntimeEnvironment.getApplication(), "wrogn", 25, 10, suggestionListener);
        for (int i = 0; i < 500 && suggestions.isEmpty(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(Arrays.asList("wrong", "wrung"), suggestions);

        // typing a misspelled word at the start: it is checked, the earlier marks move with the text
        app.asked.clear();
        document.beginUndoGroup();
        text.insertTextAt(0, "Nwe ");
        document.endCommand();
        awaitPass(passes);
        expected.clear();
        expected.put(0, "Nwe");
        expected.put(14, "brwn");
        expected.put(29, "wrogn");
        assertEquals(expected, marks(checker, text));
        assertTrue(app.asked.toString(), app.asked.contains("Nwe"));
    }
}
