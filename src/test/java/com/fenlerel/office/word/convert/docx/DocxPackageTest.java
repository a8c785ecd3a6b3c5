package com.fenlerel.office.word.convert.docx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.Namespace;
import com.fenlerel.office.OOXML.NamespaceMapping;
import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.word.convert.docx.elements.PageSizeHandler;
import com.fenlerel.office.word.convert.docx.rels.DocxStreamNames;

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
 * the prefix the file gives the WordprocessingML namespace.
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
}
