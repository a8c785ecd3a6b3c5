package com.fenlerel.office.word.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fenlerel.office.word.convert.docx.DocxExporter;
import com.fenlerel.office.word.convert.docx.DocxImporter;
import com.fenlerel.office.word.convert.rtf.RtfImporter;
import com.fenlerel.office.word.documentModel.ElementRangeSink;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * W7: a document opened from an .rtf made here and saved as .docx by the exporter WordEditor uses
 * for .docx holds its text and its bold run in word/document.xml, and opens again through the
 * .docx importer with the same text, bold run and paragraph alignment.
 */
@RunWith(RobolectricTestRunner.class)
public class DocxExportTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DocumentModelImpl open(ImporterBase importer, File file) throws Exception
    {
        TempFileManager tempFiles = new TempFileManager(tmp.newFolder());
        // the bundled parts (default styles) come from the application's assets, as for WordEditor
        DocumentModelImpl document = new DocumentModelImpl(tempFiles,
            name -> RuntimeEnvironment.getApplication().getAssets().open(name), true);
        document.setConverter(importer);
        WordTextFormatsTest.Waiter waiter = new WordTextFormatsTest.Waiter();
        importer.detectFormat(file);
        importer.startImport(tempFiles, document.getHelper(), waiter);
        waiter.await();
        return document;
    }

    private static String text(DocumentModelImpl document)
    {
        ElementRangeSink text = document.getTextDocument();
        return text.getText(0, text.getLength()).toString();
    }

    /** Saves as WordEditor.openFileInEditor does for ".docx" (its image cache is not read). */
    private File saveAsDocx(DocumentModelImpl document) throws Exception
    {
        File file = tmp.newFile();
        WordTextFormatsTest.Waiter waiter = new WordTextFormatsTest.Waiter();
        new DocxExporter(null).export(file, document, document.getTempFiles(), document.getConverter(), waiter);
        waiter.await();
        return file;
    }

    private static String entry(ZipFile zip, String name) throws Exception
    {
        ZipEntry entry = zip.getEntry(name);
        assertNotNull(name + " missing", entry);
        InputStream in = zip.getInputStream(entry);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        in.close();
        return out.toString("UTF-8");
    }

    private DocumentModelImpl openRtf() throws Exception
    {
        String rtf = "{\\rtf1\\ansi{\\fonttbl{\\f0 Arial;}}\\pard\\qc\\b Bold words\\b0  then plain\\par"
            + "\\pard Caf\\'e9 \\u8364?\\par}";
        File file = tmp.newFile("in.rtf");
        FileOutputStream out = new FileOutputStream(file);
        out.write(rtf.getBytes("US-ASCII"));
        out.close();
        return open(new RtfImporter(), file);
    }

    @Test
    public void savedDocxHoldsTextAndBoldRun() throws Exception
    {
        File saved = saveAsDocx(openRtf());

        ZipFile zip = new ZipFile(saved);
        try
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
        finally
        {
            zip.close();
        }
    }

    @Test
    public void savedDocxOpensWithTheSameText() throws Exception
    {
        DocumentModelImpl document = openRtf();
        String original = text(document);

        DocumentModelImpl reopened = open(new DocxImporter(), saveAsDocx(document));
        assertEquals(original, text(reopened));
        ElementRangeSink body = reopened.getTextDocument();
        assertTrue(body.getProperties(0, ElementPropertiesType.spanProperties)
            .getBooleanProperty(SpanProperties.BOLD, false));
        assertFalse(body.getProperties(original.indexOf("then"), ElementPropertiesType.spanProperties)
            .getBooleanProperty(SpanProperties.BOLD, false));
        // the first paragraph stays centred (its pPr), the second is not
        assertEquals(1, body.getProperties(0, ElementPropertiesType.paragraphProperties).getIntProperty(208, 0));
        assertEquals(0, body.getProperties(original.indexOf("Caf"), ElementPropertiesType.paragraphProperties).getIntProperty(208, 0));
    }

    /** A .docx saved again from the .docx it came from (its source parts and settings carried over). */
    @Test
    public void docxSavedAgainKeepsItsTextAndSettings() throws Exception
    {
        DocumentModelImpl document = openRtf();
        DocumentModelImpl fromDocx = open(new DocxImporter(), saveAsDocx(document));
        File again = saveAsDocx(fromDocx);

        ZipFile zip = new ZipFile(again);
        try
        {
            assertTrue(entry(zip, "word/settings.xml").contains("defaultTabStop"));
        }
        finally
        {
            zip.close();
        }
        assertEquals(text(document), text(open(new DocxImporter(), again)));
    }

    /** W9: a document with a password is saved encrypted and opens again with that password. */
    @Test
    public void docxSavedWithPasswordOpensWithIt() throws Exception
    {
        DocumentModelImpl document = openRtf();
        document.setPassword("s3cret");
        File saved = saveAsDocx(document);

        TempFileManager tempFiles = new TempFileManager(tmp.newFolder());
        DocumentModelImpl reopened = new DocumentModelImpl(tempFiles,
            name -> RuntimeEnvironment.getApplication().getAssets().open(name), true);
        DocxImporter importer = new DocxImporter();
        reopened.setConverter(importer);
        WordTextFormatsTest.Waiter waiter = new WordTextFormatsTest.Waiter()
        {
            @Override
            public String requestPassword() { return "s3cret"; }
        };
        // true: the package is encrypted and needs the password
        assertTrue(importer.detectFormat(saved));
        importer.startImport(tempFiles, reopened.getHelper(), waiter);
        waiter.await();
        assertEquals(text(document), text(reopened));
    }
}
