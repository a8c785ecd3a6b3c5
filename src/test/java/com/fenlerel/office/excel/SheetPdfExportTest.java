package com.fenlerel.office.excel;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.fenlerel.office.excel.pdfExport.PdfCanvas;
import com.fenlerel.office.excel.pdfExport.PdfExportTask;
import com.fenlerel.office.excel.pdfExport.PdfTableView;
import com.fenlerel.office.pdfExport.PdfWriter;
import com.fenlerel.tempFiles.TempFileManager;

import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.f;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterOutputStream;

/**
 * X7: a sheet exported to PDF the way the viewer's exportPdf does it (PdfTableView tiles over a
 * PdfCanvas) gives a page for the cells in use, with the sheet's grid drawn on it.
 */
@RunWith(RobolectricTestRunner.class)
public class SheetPdfExportTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void sheetWithValuesBecomesAPageWithItsGrid() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		an wb = new an(new TempFileManager(tmp.newFolder("temp")), false);
		aj sheet = wb.nd("Data");
		sheet.FG(0).fH(0, f.CELL_TYPE_NUMERIC).ab(2);
		sheet.FG(1).fH(0, f.CELL_TYPE_BLANK).mQ("A1*3");
		wb.bmu();

		File pdf = new File(tmp.getRoot(), "sheet.pdf");
		PdfWriter writer = new PdfWriter(pdf);
		PdfCanvas canvas = new PdfCanvas(writer);
		writer.beginDocument();
		PdfTableView view = new PdfTableView(context);
		view.setGridlinesEnabled(true);
		view.setCanvas(canvas);
		view.layout(20, 20, 600, 800);
		canvas.translate(20, 20);
		view.setZoom(100);
		view.showSheet(0, wb);
		view.exportTiles(context, 620, 820, new PdfExportTask(null, Uri.fromFile(pdf), null), 0, 2, 20, "Data");
		writer.endDocument();
		writer.close();

		String text = new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1");
		assertTrue(text, text.contains("/Type /Page ") && text.contains("/Count 1"));
		Matcher stream = Pattern.compile("stream\\r?\\n(.*?)\\r?\\nendstream", Pattern.DOTALL).matcher(text);
		assertTrue(stream.find());
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		InflaterOutputStream inflater = new InflaterOutputStream(content);
		inflater.write(stream.group(1).getBytes("ISO-8859-1"));
		inflater.close();
		// the grid: a stroked line below each row
		String ops = content.toString("ISO-8859-1");
		assertTrue(ops, ops.contains("2 28 m\n580 28 l"));
	}
}
