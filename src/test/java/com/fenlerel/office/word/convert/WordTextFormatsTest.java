package com.fenlerel.office.word.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.fenlerel.office.image.BitmapLoader;
import com.fenlerel.office.word.convert.doc.DocExporter;
import com.fenlerel.office.word.convert.doc.DocImporter;
import com.fenlerel.office.word.convert.rtf.RtfImporter;
import com.fenlerel.office.word.convert.rtf.RtfWriter;
import com.fenlerel.office.word.convert.txt.PlainTextExporter;
import com.fenlerel.office.word.convert.txt.TxtImporter;
import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.RecoveryListener;
import com.fenlerel.office.word.documentModel.implementation.DocumentModelImpl;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.tempFiles.TempFileManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * W1/W7: a .txt and an .rtf made here open into the document model with their text (and the
 * RTF's character formatting), and a document saved as .rtf, .txt and .doc by the exporters
 * WordEditor uses opens again with the same text.
 */
@RunWith(RobolectricTestRunner.class)
public class WordTextFormatsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Waits for the end of an import or export and keeps what ended it. */
    static class Waiter implements RecoveryListener
    {
        final CountDownLatch done = new CountDownLatch(1);
        Throwable error;
        boolean canceled;

        public String requestPassword() { return null; }
        public void onProgressChanged(int progress) { }
        public void onDocumentReady() { done.countDown(); }
        public void onDocumentLoadCancelled() { canceled = true; done.countDown(); }
        public void onLoadError(Throwable e) { error = e; done.countDown(); }

        void await() throws Exception
        {
            assertTrue("timed out", done.await(30, TimeUnit.SECONDS));
            if (error != null)
                throw new AssertionError(error);
            assertFalse("canceled", canceled);
        }
    }

    private TempFileManager tempFiles;

    private DocumentModelImpl open(ImporterBase importer, File file) throws Exception
    {
        tempFiles = new TempFileManager(tmp.newFolder());
        DocumentModelImpl document = new DocumentModelImpl(tempFiles, name -> {
            throw new FileNotFoundException(name);
        }, true);
        document.setConverter(importer);
        Waiter waiter = new Waiter();
        assertFalse(importer.detectFormat(file));
        importer.startImport(tempFiles, document.getHelper(), waiter);
        waiter.await();
        return document;
    }

    private static String text(DocumentModelImpl document)
    {
        ElementRangeSink text = document.getTextDocument();
        return text.getText(0, text.getLength()).toString();
    }

    private File write(String name, byte[] content) throws Exception
    {
        File file = tmp.newFile(name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(content);
        out.close();
        return file;
    }

    private File save(Exporter exporter, DocumentModelImpl document, String name) throws Exception
    {
        File file = new File(tmp.getRoot(), name);
        Waiter waiter = new Waiter();
        exporter.export(file, document, tempFiles, document.getConverter(), waiter);
        waiter.await();
        return file;
    }

    @Test
    public void textFileOpensOneParagraphPerLine() throws Exception
    {
        File file = write("notes.txt", "First line\r\nCaf\u00e9 \u20ac\nlast".getBytes("UTF-8"));
        DocumentModelImpl document = open(new TxtImporter("UTF-8"), file);
        String text = text(document);
        assertTrue(text, text.startsWith("First line\nCaf\u00e9 \u20ac\nlast"));
        assertEquals(3, text.split("\n").length);
    }

    @Test
    public void rtfOpensWithTextAndCharacterFormatting() throws Exception
    {
        String rtf = "{\\rtf1\\ansi\\ansicpg1252\\deff0{\\fonttbl{\\f0\\fswiss Arial;}}"
            + "{\\colortbl;\\red255\\green0\\blue0;}"
            + "{\\*\\generator test;}"
            + "\\pard\\qc\\b Bold\\b0  and {\\cf1 red} caf\\'e9\\par "
            + "\\pard Euro \\u8364?\\tab end\\par}";
        DocumentModelImpl document = open(new RtfImporter(), write("letter.rtf", rtf.getBytes("US-ASCII")));
        String text = text(document);
        assertTrue(text, text.startsWith("Bold and red caf\u00e9\nEuro \u20ac\tend\n"));
        ElementRangeSink body = document.getTextDocument();
        assertTrue(body.getProperties(0, ElementPropertiesType.spanProperties)
            .getBooleanProperty(SpanProperties.BOLD, false));
        assertFalse(body.getProperties(text.indexOf("and"), ElementPropertiesType.spanProperties)
            .getBooleanProperty(SpanProperties.BOLD, false));
        assertEquals(1, body.getProperties(0, ElementPropertiesType.paragraphProperties).getIntProperty(208, 0));
    }

    @Test
    public void savedAsRtfAndTextOpensWithTheSameText() throws Exception
    {
        String rtf = "{\\rtf1\\ansi{\\fonttbl{\\f0 Arial;}}\\pard\\b One\\b0\\par\\pard Two \\u8364?\\par}";
        DocumentModelImpl document = open(new RtfImporter(), write("in.rtf", rtf.getBytes("US-ASCII")));
        String original = text(document);

        File rtfCopy = save(new RtfWriter(), document, "copy.rtf");
        DocumentModelImpl reopened = open(new RtfImporter(), rtfCopy);
        assertEquals(original, text(reopened));
        assertTrue(reopened.getTextDocument().getProperties(0, ElementPropertiesType.spanProperties)
            .getBooleanProperty(SpanProperties.BOLD, false));

        File txtCopy = save(new PlainTextExporter("UTF-8"), document, "copy.txt");
        DocumentModelImpl fromText = open(new TxtImporter("UTF-8"), txtCopy);
        assertEquals(original, text(fromText));
    }

    @Test
    public void savedAsDocOpensWithTheSameText() throws Exception
    {
        String rtf = "{\\rtf1\\ansi{\\fonttbl{\\f0 Arial;}}\\pard\\b One\\b0\\par\\pard Two \\u8364?\\par}";
        DocumentModelImpl document = open(new RtfImporter(), write("in.rtf", rtf.getBytes("US-ASCII")));
        String original = text(document);

        BitmapLoader images = new BitmapLoader(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888),
            RuntimeEnvironment.getApplication());
        File docCopy = save(new DocExporter(images), document, "copy.doc");
        DocumentModelImpl reopened = open(new DocImporter(), docCopy);
        assertEquals(original, text(reopened));
        assertTrue(reopened.getTextDocument().getProperties(0, ElementPropertiesType.spanProperties)
            .getBooleanProperty(SpanProperties.BOLD, false));
    }

    @Test
    public void fileThatIsNotRtfIsRefused() throws Exception
    {
        tempFiles = new TempFileManager(tmp.newFolder());
        DocumentModelImpl document = new DocumentModelImpl(tempFiles, name -> {
            throw new FileNotFoundException(name);
        }, true);
        RtfImporter importer = new RtfImporter();
        importer.detectFormat(write("fake.rtf", "plain words".getBytes("US-ASCII")));
        Waiter waiter = new Waiter();
        importer.startImport(tempFiles, document.getHelper(), waiter);
        assertTrue(waiter.done.await(30, TimeUnit.SECONDS));
        assertTrue("a file that is not RTF opened", waiter.error != null);
    }
}
