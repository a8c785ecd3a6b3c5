package com.fenlerel.office.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenlerel.office.excel.chart2.OleExporter;
import com.fenlerel.office.excel.commands.EditComment;
import com.fenlerel.office.excel.drawing.DrawingObject;
import com.fenlerel.office.excel.export.ExportJob;
import com.fenlerel.office.excel.loader.WorkbookLoader;
import com.fenlerel.office.exceptions.PasswordInvalidException;
import com.fenlerel.tempFiles.TempFileManager;

import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.af;
import org.apache.poi.hssf.usermodel.f;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * X5/X8/X9: a workbook saved as .xls by the program's writer (OleExporter over the compound file
 * writer) opens again through the program's loader with the same values and formula; a password
 * encrypts the saved stream (FILEPASS, RC4) so the right password opens it and a wrong one is
 * refused; a division by zero gives the #DIV/0! error; a comment keeps its text and the cells of
 * its box (the sheet's drawing records, written and read again).
 */
@RunWith(RobolectricTestRunner.class)
public class XlsSaveLoadTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static class Listener implements ExportJob.ExportListener, WorkbookLoader.LoaderListener {
		Throwable error;
		an loaded;

		@Override public void onStartBusy() {}
		@Override public void onEndBusy() {}
		@Override public void onPageProgress(int percent) {}
		@Override public void onProgress(int progress) {}
		@Override public void onLoaded(an workbook) { loaded = workbook; }
		@Override public void onError(Throwable e) { error = e; }
	}

	private TempFileManager temp(String name) throws Exception {
		return new TempFileManager(tmp.newFolder(name));
	}

	/** A workbook with 2, 3 and 5 in A1:A3, =SUM(A1:A3) in A4 and =A1/0 in A5, recalculated. */
	private an makeWorkbook(TempFileManager tempFiles) {
		an wb = new an(tempFiles, false);
		aj sheet = wb.nd("Data");
		double[] values = { 2, 3, 5 };
		for (int r = 0; r < values.length; r++)
			sheet.FG(r).fH(0, f.CELL_TYPE_NUMERIC).ab(values[r]);
		sheet.FG(3).fH(0, f.CELL_TYPE_BLANK).mQ("SUM(A1:A3)");
		sheet.FG(4).fH(0, f.CELL_TYPE_BLANK).mQ("A1/0");
		wb.bmu();
		return wb;
	}

	private File save(an wb, String password, TempFileManager tempFiles) throws Exception {
		if (password != null)
			wb.kv(password);
		File file = new File(tmp.getRoot(), password == null ? "plain.xls" : "locked.xls");
		Listener listener = new Listener();
		new OleExporter(listener, wb, null, 1, tempFiles).exportFile(file);
		assertNull(String.valueOf(listener.error), listener.error);
		assertTrue(file.length() > 512);
		return file;
	}

	private Listener load(File file, String password) throws Exception {
		Listener listener = new Listener();
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		try {
			WorkbookLoader loader = new WorkbookLoader(raf, password, listener, temp("load" + System.nanoTime()));
			loader.run();
		} finally {
			raf.close();
		}
		return listener;
	}

	private static void assertContent(an wb) {
		aj sheet = wb.FP(0);
		assertEquals(1, wb.bmh());
		assertEquals(5.0, sheet.FJ(2).FF(0).bil(), 0);
		f sum = sheet.FJ(3).FF(0);
		assertEquals(f.CELL_TYPE_FORMULA, sum.big());
		assertEquals("SUM(A1:A3)", sum.bik());
		assertEquals(10.0, sum.bil(), 0);
	}

	@Test
	public void savedXlsOpensWithValuesAndFormula() throws Exception {
		TempFileManager tempFiles = temp("save");
		File file = save(makeWorkbook(tempFiles), null, tempFiles);

		Listener result = load(file, null);
		assertNull(String.valueOf(result.error), result.error);
		assertNotNull(result.loaded);
		assertContent(result.loaded);

		// the formula is live after loading: a changed input gives a new sum
		af row = result.loaded.FP(0).FJ(0);
		row.FF(0).ab(20);
		result.loaded.bmu();
		assertEquals(28.0, result.loaded.FP(0).FJ(3).FF(0).bil(), 0);

		// saved again over the file it came from (its other streams are copied)
		File again = new File(tmp.getRoot(), "again.xls");
		Listener saved = new Listener();
		new OleExporter(saved, result.loaded, file.getPath(), 0, tempFiles).exportFile(again);
		assertNull(String.valueOf(saved.error), saved.error);
		Listener reopened = load(again, null);
		assertNull(String.valueOf(reopened.error), reopened.error);
		assertEquals(28.0, reopened.loaded.FP(0).FJ(3).FF(0).bil(), 0);
	}

	@Test
	public void passwordOpensAndWrongPasswordIsRefused() throws Exception {
		TempFileManager tempFiles = temp("locked");
		File file = save(makeWorkbook(tempFiles), "s3cret", tempFiles);

		Listener wrong = load(file, "guess");
		assertNull(wrong.loaded);
		assertTrue(String.valueOf(wrong.error), wrong.error instanceof PasswordInvalidException);

		Listener none = load(file, null);
		assertNull(none.loaded);
		assertTrue(String.valueOf(none.error), none.error instanceof PasswordInvalidException);

		Listener right = load(file, "s3cret");
		assertNull(String.valueOf(right.error), right.error);
		assertContent(right.loaded);
		assertEquals("s3cret", right.loaded.apz());
	}

	@Test
	public void divisionByZeroGivesDivZeroError() throws Exception {
		TempFileManager tempFiles = temp("div");
		an wb = makeWorkbook(tempFiles);
		f cell = wb.FP(0).FJ(4).FF(0);
		assertEquals(f.CELL_TYPE_ERROR, cell.bix());
		assertEquals(0x07, cell.bir());
		assertEquals("#DIV/0!", org.apache.poi.hssf.record.formula.eval.j.getText(cell.bir()));

		// the error is kept in the saved file
		Listener result = load(save(wb, null, tempFiles), null);
		assertNull(String.valueOf(result.error), result.error);
		assertEquals(0x07, result.loaded.FP(0).FJ(4).FF(0).bir());
	}

	@Test
	public void commentKeepsTextAndBoxCells() throws Exception {
		TempFileManager tempFiles = temp("comment");
		an wb = makeWorkbook(tempFiles);
		new EditComment().editComment(null, wb, wb.FP(0), 2, 5, "check F3");

		Listener result = load(save(wb, null, tempFiles), null);
		assertNull(String.valueOf(result.error), result.error);
		aj sheet = result.loaded.FP(0);
		assertNotNull(sheet.an(2, 5));
		assertEquals("check F3", sheet.an(2, 5).bma().getString());
		DrawingObject box = sheet.AN().getDrawingObject(0);
		assertEquals(5, box.getLeftCell());
		assertEquals(3, box.getTopCell());
		assertEquals(6, box.getRightCell());
		assertEquals(8, box.getBottomCell());
	}
}
