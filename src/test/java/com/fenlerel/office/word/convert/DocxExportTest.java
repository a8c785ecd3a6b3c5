package com.fenlerel.office.word.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fenlerel.office.word.WordEditor;
import com.fenlerel.office.word.WordEditorScreen;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

/**
 * W7: a document opened from an .rtf made here and saved as .docx through the editor's Save as
 * holds its text and its bold run in word/document.xml as other programs read them; that .docx
 * opened and saved again keeps the parts it came with (its settings).
 */
@RunWith(RobolectricTestRunner.class)
public class DocxExportTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";

    private static String entry(ZipFile zip, String name) throws Exception
    {
        assertNotNull(name + " missing", zip.getEntry(name));
        return new String(zip.getInputStream(zip.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void savedDocxHoldsTheBoldRunAndSavedAgainKeepsItsSettings() throws Exception
    {
        File rtf = tmp.newFile("in.rtf");
        Files.write(rtf.toPath(), ("{\\rtf1\\ansi{\\fonttbl{\\f0 Arial;}}\\pard\\qc\\b Bold words\\b0  then plain\\par"
            + "\\pard Caf\\'e9 \\u8364?\\par}").getBytes(StandardCharsets.US_ASCII));
        WordEditor editor = WordEditorScreen.open(rtf, "text/rtf");
        String text = WordEditorScreen.text(editor);
        File saved = WordEditorScreen.saveAs(editor, 0, new File(tmp.getRoot(), "saved.docx"));

        try (ZipFile zip = new ZipFile(saved))
        {
            assertTrue(entry(zip, "[Content_Types].xml").contains("/word/document.xml"));
            assertTrue(entry(zip, "_rels/.rels").contains("word/document.xml"));
            String document = entry(zip, "word/document.xml");
            assertTrue(document, document.contains("Caf\u00e9 \u20ac"));
            // the run holding "Bold words" carries bold, the run after it does not
            Matcher bold = Pattern.compile("<w:r><w:rPr>((?:(?!</w:rPr>).)*)</w:rPr><w:t[^>]*>Bold words</w:t></w:r>")
                .matcher(document);
            assertTrue(document, bold.find());
            assertTrue(bold.group(1), bold.group(1).matches(".*<w:b( w:val=\"(true|1|on)\")?/>.*"));
            Matcher plain = Pattern.compile("<w:r>(<w:rPr>((?:(?!</w:rPr>).)*)</w:rPr>)?<w:t[^>]*> then plain</w:t>")
                .matcher(document);
            assertTrue(document, plain.find());
            assertTrue(plain.group(0), plain.group(2) == null || !plain.group(2).matches(".*<w:b( w:val=\"(true|1|on)\")?/>.*"));
        }

        // a copy: the launcher hands the file that an editor holds back to that editor
        File copy = new File(tmp.getRoot(), "copy.docx");
        Files.copy(saved.toPath(), copy.toPath());
        File again = WordEditorScreen.saveAs(WordEditorScreen.open(copy, DOCX), 0, new File(tmp.getRoot(), "again.docx"));
        try (ZipFile zip = new ZipFile(again))
        {
            assertTrue(entry(zip, "word/settings.xml").contains("defaultTabStop"));
        }
        File last = new File(tmp.getRoot(), "last.docx");
        Files.copy(again.toPath(), last.toPath());
        assertEquals(text, WordEditorScreen.text(WordEditorScreen.open(last, DOCX)));
    }
}
