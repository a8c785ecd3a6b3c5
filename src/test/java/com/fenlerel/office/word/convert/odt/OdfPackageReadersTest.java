package com.fenlerel.office.word.convert.odt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenlerel.office.odf.crypto.ManifestReader;
import com.fenlerel.office.odf.crypto.OdfManifestFileRegistry;
import com.fenlerel.office.odf.meta.MetaData;
import com.fenlerel.office.odf.meta.MetaReader;
import com.fenlerel.office.util.UnitConverter;
import com.fenlerel.office.word.convert.Recognizer;
import com.fenlerel.office.word.documentModel.properties.PropertyMappings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * The package-level readers the ODT import starts with, on a small .odt made here: format
 * recognition, the manifest (plain and encrypted), meta.xml, ODF lengths and language tags.
 */
@RunWith(RobolectricTestRunner.class)
public class OdfPackageReadersTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String MANIFEST_NS = "urn:oasis:names:tc:opendocument:xmlns:manifest:1.0";

    private File makeOdt(String name, boolean encrypted) throws Exception
    {
        File file = tmp.newFile(name);
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        put(zip, "mimetype", "application/vnd.oasis.opendocument.text");
        String contentEntry = encrypted
            ? "  <manifest:file-entry manifest:full-path=\"content.xml\" manifest:media-type=\"text/xml\" manifest:size=\"1234\">\n"
              + "   <manifest:encryption-data manifest:checksum-type=\"SHA1/1K\" manifest:checksum=\"AAAA\">\n"
              + "    <manifest:algorithm manifest:algorithm-name=\"Blowfish CFB\" manifest:initialisation-vector=\"AAAAAAAAAAA=\"/>\n"
              + "    <manifest:key-derivation manifest:key-derivation-name=\"PBKDF2\" manifest:iteration-count=\"1024\" manifest:salt=\"AAAAAAAAAAAAAAAAAAAAAA==\"/>\n"
              + "   </manifest:encryption-data>\n"
              + "  </manifest:file-entry>\n"
            : "  <manifest:file-entry manifest:full-path=\"content.xml\" manifest:media-type=\"text/xml\"/>\n";
        put(zip, "META-INF/manifest.xml",
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<manifest:manifest xmlns:manifest=\"" + MANIFEST_NS + "\" manifest:version=\"1.2\">\n"
            + "  <manifest:file-entry manifest:full-path=\"/\" manifest:media-type=\"application/vnd.oasis.opendocument.text\"/>\n"
            + contentEntry
            + "  <manifest:file-entry manifest:full-path=\"meta.xml\" manifest:media-type=\"text/xml\"/>\n"
            + "</manifest:manifest>\n");
        put(zip, "meta.xml",
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<office:document-meta xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
            + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
            + " xmlns:meta=\"urn:oasis:names:tc:opendocument:xmlns:meta:1.0\">"
            + "<office:meta><dc:title>Quarterly report</dc:title>"
            + "<meta:initial-creator>Ann Author</meta:initial-creator>"
            + "<dc:subject>Sales</dc:subject></office:meta></office:document-meta>");
        put(zip, "content.xml",
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<office:document-content xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
            + " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\">"
            + "<office:body><office:text><text:p>Hello ODT</text:p></office:text></office:body>"
            + "</office:document-content>");
        zip.close();
        return file;
    }

    private static void put(ZipOutputStream zip, String name, String text) throws Exception
    {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes("UTF-8"));
        zip.closeEntry();
    }

    @Test
    public void recognizesOdtAndPlainText() throws Exception
    {
        File odt = makeOdt("a.odt", false);
        assertEquals(Recognizer.Format.ODT, Recognizer.detectFileFormat(odt));
        assertEquals(Recognizer.Format.ODT, Recognizer.recognize(".odt", odt.getPath()));

        File txt = tmp.newFile("notes.txt");
        FileOutputStream out = new FileOutputStream(txt);
        out.write("just some words".getBytes("UTF-8"));
        out.close();
        assertEquals(Recognizer.Format.PLAIN_TEXT, Recognizer.recognize(".txt", txt.getPath()));
        assertEquals(Recognizer.Format.UNKNOWN, Recognizer.recognize(".dat", txt.getPath()));
    }

    @Test
    public void manifestOfPlainPackage() throws Exception
    {
        ZipFile zip = new ZipFile(makeOdt("plain.odt", false));
        OdfManifestFileRegistry registry = new OdfManifestFileRegistry();
        new ManifestReader(zip, registry).load("META-INF/manifest.xml", null);
        zip.close();
        assertFalse(registry.isEncrypted());
        assertTrue(registry.hasFile("content.xml"));
        assertTrue(registry.hasFile("meta.xml"));
        assertFalse(registry.hasFile("styles.xml"));
    }

    @Test
    public void manifestOfEncryptedPackage() throws Exception
    {
        ZipFile zip = new ZipFile(makeOdt("secret.odt", true));
        OdfManifestFileRegistry registry = new OdfManifestFileRegistry();
        new ManifestReader(zip, registry).load("META-INF/manifest.xml", null);
        zip.close();
        assertTrue(registry.isEncrypted());
        assertEquals(1234L, registry.getSizeOrDefault("content.xml", -1));
        // meta.xml has no encryption data, so its stream is passed through unchanged.
        assertEquals(7L, registry.getSizeOrDefault("missing.xml", 7));
    }

    @Test
    public void metaData() throws Exception
    {
        ZipFile zip = new ZipFile(makeOdt("meta.odt", false));
        OdfManifestFileRegistry registry = new OdfManifestFileRegistry();
        new ManifestReader(zip, registry).load("META-INF/manifest.xml", null);
        MetaReader reader = new MetaReader(zip, registry);
        reader.parse("meta.xml", null);
        zip.close();
        MetaData meta = reader.getMetadata();
        assertEquals("Quarterly report", meta.getTitle());
        assertEquals("Sales", meta.getSubject());
        // No dc:creator, so the initial creator is the author.
        assertEquals("Ann Author", meta.getAuthor());
        assertNull(meta.getDescription());
    }

    @Test
    public void odfLengthsInEmu()
    {
        assertEquals(914400, UnitConverter.parseLength("1in"));
        assertEquals(914400, UnitConverter.parseLength("2.54cm"));
        assertEquals(360000, UnitConverter.parseLength("10mm"));
        assertEquals(152400, UnitConverter.parseLength("12pt"));
        assertEquals(0, UnitConverter.parseLength(null));
        assertEquals(0, UnitConverter.parseLength("wide"));
        // Shape units are 576 per inch.
        assertEquals(576, UnitConverter.toShapeUnits(914400));
        assertEquals(914400, UnitConverter.fromShapeUnits(576));
        assertEquals(914400, UnitConverter.fromTwips(1440));
    }

    @Test
    public void languageTags()
    {
        assertEquals(Integer.valueOf(0x0409), PropertyMappings.getLanguageId("en-US"));
        assertEquals(Integer.valueOf(0x0407), PropertyMappings.getLanguageId("de_DE"));
        assertEquals(Integer.valueOf(0x040C), PropertyMappings.getLanguageId("fr-fr"));
        assertNull(PropertyMappings.getLanguageId("xx-YY"));
        assertEquals("en-GB", PropertyMappings.LANGUAGE_TAGS.get(0x0809));
    }
}
