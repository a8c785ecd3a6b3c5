package com.fenlerel.office.word.convert.docx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.Namespace;
import com.fenlerel.office.OOXML.NamespaceMapping;
import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.theme.BoxHost;
import com.fenlerel.office.OOXML.theme.ThemeBase;
import com.fenlerel.office.word.convert.docx.elements.PageSizeHandler;
import com.fenlerel.office.word.convert.docx.elements.ParagraphPropertiesHandler;
import com.fenlerel.office.word.convert.docx.rels.DocxStreamNames;
import com.fenlerel.office.word.documentModel.properties.ParagraphProperties;
import com.fenlerel.office.word.documentModel.properties.SectionProperties;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * W1: opening a .docx starts from its relationships: the package rels name the main part, the
 * main part's rels name the styles and keep the other targets (a hyperlink) in the importer's
 * storage; the parts are then read by the OOXML element handlers, which find attributes through
 * the prefix the file gives the WordprocessingML namespace, paragraph properties included (style,
 * alignment, spacing, indent, list level and numbering as the file's ids map into the document).
 */
@RunWith(RobolectricTestRunner.class)
public class DocxPackageTest {

	private static final String W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
	private static final String R = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void put(ZipOutputStream zip, String name, String xml) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(xml.getBytes("UTF-8"));
		zip.closeEntry();
	}

	@Test
	public void partsAreFoundThroughTheRelationships() throws Exception {
		File file = tmp.newFile("rels.docx");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		put(zip, "_rels/.rels", "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
				+ "<Relationship Id=\"rId1\" Type=\"" + R + "/officeDocument\" Target=\"word/document.xml\"/>"
				+ "</Relationships>");
		put(zip, "word/_rels/document.xml.rels", "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
				+ "<Relationship Id=\"rId1\" Type=\"" + R + "/styles\" Target=\"styles.xml\"/>"
				+ "<Relationship Id=\"rId2\" Type=\"" + R + "/hyperlink\" Target=\"http://example.com/\" TargetMode=\"External\"/>"
				+ "</Relationships>");
		put(zip, "word/document.xml", "<w:document xmlns:w=\"" + W + "\"><w:body/></w:document>");
		put(zip, "word/styles.xml", "<w:styles xmlns:w=\"" + W + "\"/>");
		zip.close();

		ZipFile zipFile = new ZipFile(file);
		RandomAccessFile storage = new RandomAccessFile(tmp.newFile("unknown.bin"), "rw");
		try {
			DocxStreamNames names = new DocxStreamNames(zipFile, storage);
			assertEquals("word/document.xml", names.getDocumentPath());
			assertEquals("word/styles.xml", names.getExistingStyles());
			assertNull(names.getExistingNumbering());
			assertEquals("http://example.com/", names.getTarget(null, "rId2"));
		} finally {
			storage.close();
			zipFile.close();
		}
	}

	@Test
	public void pageSizeIsReadUnderTheFilesOwnPrefix() throws Exception {
		final int[] size = new int[3];
		final PageSizeHandler pgSz = new PageSizeHandler(new PageSizeHandler.PageSizeListener() {
			public void setLandscape(boolean value) { size[2] = value ? 1 : 0; }
			public void setWidth(int width) { size[0] = width; }
			public void setHeight(int height) { size[1] = height; }
		});
		BaseOoxmlHandler parser = new BaseOoxmlHandler() {
			public Namespace createRootNamespace() { return findNamespaceById(-1); }
			public ParseState createRootState() { return pgSz; }
		};
		parser.setNamespaceMap(new NamespaceMapping[] { new NamespaceMapping(W, -1), new NamespaceMapping(null, 0) });
		parser.parse(new ByteArrayInputStream(("<x:pgSz xmlns:x=\"" + W + "\" x:w=\"16838\" x:h=\"11906\" x:orient=\"landscape\"/>")
				.getBytes("UTF-8")), null);

		assertEquals(16838, size[0]);
		assertEquals(11906, size[1]);
		assertEquals(1, size[2]);
	}

	private static void parse(final ParseState root, String xml) throws Exception {
		BaseOoxmlHandler parser = new BaseOoxmlHandler() {
			public Namespace createRootNamespace() { return findNamespaceById(-1); }
			public ParseState createRootState() { return root; }
		};
		parser.setNamespaceMap(new NamespaceMapping[] { new NamespaceMapping(W, -1), new NamespaceMapping(null, 0) });
		parser.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), null);
	}

	@Test
	public void paragraphPropertiesAreRead() throws Exception {
		final ThemeBase theme = new ThemeBase();
		DocxIdResolver ids = new DocxIdResolver() {
			public BoxHost getHost() { return theme; }
			public int getStyleId(String name) { return "Heading1".equals(name) ? 5 : -1; }
			public int getNumIdByName(String name) { return -1; }
			public int getBookmarkId(String name) { return -1; }
			public int toTwips(int numId) { return numId == 3 ? 12 : -1; }
			public int getRelId(int type, String id) { return -1; }
			public int getImageRelId(int type, String id) { return -1; }
		};
		final ParagraphProperties[] read = new ParagraphProperties[1];
		ParagraphPropertiesHandler pPr = new ParagraphPropertiesHandler(new ParagraphPropertiesHandler.ParagraphPropertiesListener() {
			public void applyProperties(ParagraphProperties pP, SpanProperties spanProps, SectionProperties secP) { read[0] = pP; }
		}, ids);
		parse(pPr, "<w:pPr xmlns:w=\"" + W + "\"><w:pStyle w:val=\"Heading1\"/><w:keepNext/>"
				+ "<w:numPr><w:ilvl w:val=\"1\"/><w:numId w:val=\"3\"/></w:numPr>"
				+ "<w:spacing w:before=\"240\" w:after=\"120\"/><w:ind w:left=\"720\"/><w:jc w:val=\"center\"/></w:pPr>");

		ParagraphProperties p = read[0];
		assertEquals(5, p.getIntProperty(0, -1));
		assertEquals(true, p.getBooleanProperty(222, false));
		assertEquals(1, p.getIntProperty(210, -1));
		assertEquals(12, p.getIntProperty(209, -1));
		assertEquals(240, p.getIntProperty(203, -1));
		assertEquals(120, p.getIntProperty(204, -1));
		assertEquals(720, p.getIntProperty(200, -1));
		assertEquals(1, p.getIntProperty(208, -1));
	}
}
