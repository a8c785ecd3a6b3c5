package com.fenlerel.office.word.convert.docx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenlerel.office.word.WordEditorScreen;
import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * W1: a .docx whose parts give the WordprocessingML namespace a prefix of their own ("x"), sent
 * to the editor as the file browser sends it: the page size (landscape) and the paragraph
 * properties (keep with next, numbering and its level, spacing, indent, alignment) are read
 * through that prefix.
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
	public void pageSizeAndParagraphPropertiesAreReadUnderTheFilesOwnPrefix() throws Exception {
		File file = tmp.newFile("prefix.docx");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			put(zip, "_rels/.rels", "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
					+ "<Relationship Id=\"rId1\" Type=\"" + R + "/officeDocument\" Target=\"word/document.xml\"/>"
					+ "</Relationships>");
			put(zip, "word/_rels/document.xml.rels", "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
					+ "<Relationship Id=\"rId1\" Type=\"" + R + "/numbering\" Target=\"numbering.xml\"/></Relationships>");
			put(zip, "word/numbering.xml", "<x:numbering xmlns:x=\"" + W + "\"><x:abstractNum x:abstractNumId=\"0\">"
					+ "<x:lvl x:ilvl=\"1\"><x:start x:val=\"1\"/><x:numFmt x:val=\"decimal\"/><x:lvlText x:val=\"%2.\"/></x:lvl>"
					+ "</x:abstractNum><x:num x:numId=\"3\"><x:abstractNumId x:val=\"0\"/></x:num></x:numbering>");
			put(zip, "word/document.xml", "<x:document xmlns:x=\"" + W + "\"><x:body>"
					+ "<x:p><x:r><x:t>Plain</x:t></x:r></x:p>"
					+ "<x:p><x:pPr><x:keepNext/><x:numPr><x:ilvl x:val=\"1\"/><x:numId x:val=\"3\"/></x:numPr>"
					+ "<x:spacing x:before=\"240\" x:after=\"120\"/><x:ind x:left=\"720\"/><x:jc x:val=\"center\"/></x:pPr>"
					+ "<x:r><x:t>Item</x:t></x:r></x:p>"
					+ "<x:sectPr><x:pgSz x:w=\"16838\" x:h=\"11906\" x:orient=\"landscape\"/></x:sectPr></x:body></x:document>");
		}
		ElementRangeSink body = WordEditorScreen.document(WordEditorScreen.open(file,
				"application/vnd.openxmlformats-officedocument.wordprocessingml.document")).getTextDocument();
		String text = body.getText(0, body.getLength()).toString();
		assertTrue(text, text.startsWith("Plain\nItem"));

		ElementProperties section = body.getProperties(0, ElementPropertiesType.sectionProperties);
		assertEquals(16838, section.getIntProperty(303, -1));
		assertEquals(11906, section.getIntProperty(302, -1));
		assertEquals("landscape", 1, section.getIntProperty(301, -1));

		ElementProperties p = body.getProperties(text.indexOf("Item"), ElementPropertiesType.paragraphProperties);
		assertEquals(true, p.getBooleanProperty(222, false));
		assertEquals(1, p.getIntProperty(210, -1));
		assertTrue("in a list", p.getIntProperty(209, -1) >= 0);
		assertEquals(240, p.getIntProperty(203, -1));
		assertEquals(120, p.getIntProperty(204, -1));
		assertEquals(720, p.getIntProperty(200, -1));
		assertEquals(1, p.getIntProperty(208, -1));
		assertEquals("the plain paragraph is in no list", -1, body.getProperties(0, ElementPropertiesType.paragraphProperties)
				.getIntProperty(209, -1));
	}
}
