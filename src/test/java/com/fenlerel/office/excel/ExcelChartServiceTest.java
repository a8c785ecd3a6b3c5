package com.fenlerel.office.excel;

import static com.fenlerel.office.excel.ExcelTestSupport.idle;
import static com.fenlerel.office.excel.ExcelTestSupport.latestDialog;
import static com.fenlerel.office.excel.ExcelTestSupport.openCsv;
import static com.fenlerel.office.excel.ExcelTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.fenlerel.office.ExcelChartIntentManager;
import com.fenlerel.office.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Chart drawing for other apps: a chart sent to the spreadsheet's draw services (a chart sheet of
 * an .xls; a chart part with the .xlsx workbook that holds its data) is drawn into the picture whose name the answer
 * broadcast carries.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExcelChartServiceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A workbook with a chart sheet over its numbers, made in the viewer and saved as the type. */
	private File workbookWithChart(int type, String name) throws Exception {
		ExcelViewer viewer = openCsv(tmp.getRoot(), "data.csv", "Name,Value\nA,2\nB,3\nC,5\n");
		viewer.getTableView().selectAndNotify(0, 0);
		viewer.getTableView().getSelection().setRange(0, 0, 3, 1, 0, 0);
		tap(viewer, R.id.insert_chartsheet);
		((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		File target = new File(tmp.getRoot(), name);
		tap(viewer, R.id.save_as);
		shadowOf((AlertDialog) latestDialog()).clickOnItem(type);
		idle();
		Intent browser = shadowOf(viewer).getNextStartedActivity();
		shadowOf(viewer).receiveResult(browser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
		for (int i = 0; i < 50 && target.length() == 0; i++)
			idle();
		idle();
		assertTrue(target.length() > 0);
		return target;
	}

	/**
	 * Starts the draw service as another app does, runs the service it hands the request to, and
	 * returns the picture the answer names.
	 */
	private static Bitmap draw(Class<? extends Service> service, Intent request) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		request.setClass(app, service);
		while (shadowOf(app).getNextStartedService() != null) {
			// the program's own earlier starts (recent files)
		}
		Robolectric.buildService(service, request).create().startCommand(0, 1);
		Intent forwarded = shadowOf(app).getNextStartedService();
		assertNotNull("the request is handed on", forwarded);
		@SuppressWarnings("unchecked")
		Class<? extends IntentService> drawer = (Class<? extends IntentService>) Class
				.forName(forwarded.getComponent().getClassName());
		// started as the system starts it: its worker thread handles the request
		Robolectric.buildIntentService(drawer, forwarded).create().startCommand(0, 2);
		Intent answer = null;
		for (int i = 0; i < 50 && answer == null; i++) {
			idle();
			List<Intent> sent = shadowOf(app).getBroadcastIntents();
			for (Intent intent : sent)
				if (ExcelChartIntentManager.getResponseAction(app).equals(intent.getAction()))
					answer = intent;
		}
		assertNotNull("the service answers", answer);
		assertTrue("a picture is drawn", answer.getBooleanExtra("BoolResultString", false));
		Bitmap picture = BitmapFactory.decodeFile(answer.getStringExtra("FileResultString"));
		assertNotNull(picture);
		return picture;
	}

	/**
	 * The chart as the caller shows it: bars of the numbers' series (red) for 2, 3 and 5, left to
	 * right, their heights in step with the values (the depth of their tops cancels out).
	 */
	private static void assertBars(Bitmap picture) {
		List<Integer> bars = new ArrayList<>();
		int bar = 0;
		for (int x = 0; x < picture.getWidth(); x++) {
			int red = 0;
			for (int y = 0; y < picture.getHeight(); y++) {
				int c = picture.getPixel(x, y);
				if (Color.red(c) > 150 && Color.green(c) < 120 && Color.blue(c) < 120)
					red++;
			}
			// a bar's column; the legend's box and a bar of 0 are lower than 10 pixels
			if (red >= 10)
				bar = Math.max(bar, red);
			else if (bar > 0) {
				bars.add(bar);
				bar = 0;
			}
		}
		assertEquals("three bars: " + bars, 3, bars.size());
		assertEquals("bars " + bars, 2.0, (bars.get(2) - bars.get(1)) / (double) (bars.get(1) - bars.get(0)), 0.3);
	}

	@Test
	public void theChartSheetOfAnXlsIsDrawnForTheCaller() throws Exception {
		File xls = workbookWithChart(1, "chart.xls");
		Intent request = new Intent().putExtra("DataXls", xls.getPath()).putExtra("rct_width", 300)
				.putExtra("rct_height", 200);
		Bitmap picture = draw(DrawXlsChartService.class, request);
		assertEquals(300, picture.getWidth());
		assertEquals(200, picture.getHeight());
		assertBars(picture);
		// the legend's names at the right, inside the chart's border: ink in the text colour that
		// the .xls keeps, on the chart's white area darker than the legend's grey frame
		int text = 0;
		for (int x = picture.getWidth() * 2 / 3; x < picture.getWidth() - 2; x++)
			for (int y = 2; y < picture.getHeight() - 2; y++) {
				int c = picture.getPixel(x, y);
				if (Color.alpha(c) > 64 && Color.red(c) < 150 && Color.green(c) < 150 && Color.blue(c) < 150)
					text++;
			}
		assertTrue(text + " pixels of the legend's names", text > 20);
	}

	private static File part(ZipFile zip, String name, File dir) throws Exception {
		ZipEntry entry = zip.getEntry(name);
		assertNotNull(name, entry);
		File file = new File(dir, name.replace('/', '_'));
		try (InputStream in = zip.getInputStream(entry); FileOutputStream out = new FileOutputStream(file)) {
			in.transferTo(out);
		}
		return file;
	}

	@Test
	public void theChartOfAnXlsxIsDrawnForTheCaller() throws Exception {
		File xlsx = workbookWithChart(0, "chart.xlsx");
		File dir = tmp.newFolder("parts");
		// a document that embeds a chart keeps its data in a workbook and the chart in a part of its
		// own: the caller sends both
		File chart;
		try (ZipFile zip = new ZipFile(xlsx)) {
			chart = part(zip, "xl/charts/chart1.xml", dir);
		}
		Intent request = new Intent().putExtra("SheetXlsx", xlsx.getPath()).putExtra("ChartXML", chart.getPath())
				.putExtra("rct_width", 300).putExtra("rct_height", 200);
		assertBars(draw(DrawChartService.class, request));
	}
}
