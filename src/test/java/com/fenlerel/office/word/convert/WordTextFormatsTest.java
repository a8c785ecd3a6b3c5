package com.fenlerel.office.word.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenlerel.office.word.WordEditor;
import com.fenlerel.office.word.WordEditorScreen;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * W1: a .txt and a file named .rtf that holds no RTF, sent to the editor as the file browser
 * sends them, open with their text (an .rtf with its formatting: WordEditorTest).
 */
@RunWith(RobolectricTestRunner.class)
public class WordTextFormatsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(String name, byte[] content) throws Exception
    {
        File file = tmp.newFile(name);
        Files.write(file.toPath(), content);
        return file;
    }

    @Test
    public void textFileOpensOneParagraphPerLine() throws Exception
    {
        File file = write("notes.txt", "First line\r\nCaf\u00e9 \u20ac\nlast".getBytes("UTF-8"));
        String text = WordEditorScreen.text(WordEditorScreen.open(file, "text/plain"));
        assertTrue(text, text.startsWith("First line\nCaf\u00e9 \u20ac\nlast"));
        assertEquals(3, text.trim().split("\n").length);
    }

    /** The content decides, not the name: a .rtf that holds no RTF opens as plain text. */
    @Test
    public void fileNamedRtfThatHoldsNoRtfOpensAsText() throws Exception
    {
        WordEditor editor = WordEditorScreen.open(write("fake.rtf", "plain words".getBytes("US-ASCII")), "text/rtf");
        assertFalse("the editor stays open", editor.isFinishing());
        assertTrue(WordEditorScreen.text(editor), WordEditorScreen.text(editor).startsWith("plain words"));
    }
}
