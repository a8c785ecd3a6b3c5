package com.fenlerel.office.excel;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenlerel.office.excel.chart3.ArchiveExporter;
import com.fenlerel.office.excel.export.ExportJob;
import com.fenlerel.tempFiles.TempFileManager;

import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.f;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * X8: saving as .xlsx (ArchiveExporter) writes a whole package: content types, relationships,
 * workbook, styles, theme and the sheet with its values, formula and cached result.
 */
@RunWith(RobolectricTestRunner.class)
public class XlsxSaveTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void savedXlsxHoldsTheSheet() throws Exception {
		an wb = new an(new TempFileManager(tmp.newFolder("temp")), false);
		aj sheet = wb.nd("Data");
		sheet.FG(0).fH(0, f.CELL_TYPE_NUMERIC).ab(2);
		sheet.FG(1).fH(0, f.CELL_TYPE_BLANK).mQ("A1*3");
		wb.bmu();

		File file = new File(tmp.getRoot(), "book.xlsx");
		final Throwable[] error = new Throwable[1];
		ArchiveExporter.create(new ExportJob.ExportListener() {
			@Override public void onStartBusy() {}
			@Override public void onEndBusy() {}
			@Override public void onPageProgress(int percent) {}
			@Override public void onError(Throwable e) { error[0] = e; }
		}, wb, null, 1).exportFile(file);
		assertNull(String.valueOf(error[0]), error[0]);

		Map<String, String> parts = new HashMap<String, String>();
		ZipInputStream zip = new ZipInputStream(new FileInputStream(file));
		try {
			ZipEntry entry;
			byte[] buf = new byte[4096];
			while ((entry = zip.getNextEntry()) != null) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				for (int n; (n = zip.read(buf)) > 0;)
					out.write(buf, 0, n);
				parts.put(entry.getName(), out.toString("UTF-8"));
			}
		} finally {
			zip.close();
		}
		for (String name : new String[] { "[Content_Types].xml", "_rels/.rels", "xl/workbook.xml",
				"xl/_rels/workbook.xml.rels", "xl/styles.xml", "xl/theme/theme1.xml" })
			assertTrue(name, parts.containsKey(name));
		assertTrue(parts.get("xl/workbook.xml"), parts.get("xl/workbook.xml").contains("<sheet name=\"Data\""));
		assertTrue(parts.get("xl/theme/theme1.xml"), parts.get("xl/theme/theme1.xml").contains("<a:clrScheme"));
		String data = parts.get("xl/worksheets/sheet1.xml");
		assertTrue(String.valueOf(data), data.contains("<c r=\"A1\" ><v>2.0</v></c>"));
		assertTrue(data, data.contains("<f >A1*3</f><v>6.0</v>"));
	}
}
